package com.dorrotec.khdays358;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_round = 0x7f020002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int setup_cancel = 0x7f030001;
        public static int setup_cancelled = 0x7f030002;
        public static int setup_controls_hint = 0x7f030003;
        public static int setup_failed = 0x7f030004;
        public static int setup_game_checking = 0x7f030005;
        public static int setup_game_choose = 0x7f030006;
        public static int setup_game_choose_other = 0x7f030007;
        public static int setup_game_decompressing = 0x7f030008;
        public static int setup_game_done = 0x7f030009;
        public static int setup_game_extracting = 0x7f03000a;
        public static int setup_game_heading = 0x7f03000b;
        public static int setup_game_help = 0x7f03000c;
        public static int setup_game_missing = 0x7f03000d;
        public static int setup_game_no_space = 0x7f03000e;
        public static int setup_game_ready = 0x7f03000f;
        public static int setup_hd_already = 0x7f030010;
        public static int setup_hd_choose = 0x7f030011;
        public static int setup_hd_copying = 0x7f030012;
        public static int setup_hd_delete_failed = 0x7f030013;
        public static int setup_hd_delete_source = 0x7f030014;
        public static int setup_hd_deleted = 0x7f030015;
        public static int setup_hd_done = 0x7f030016;
        public static int setup_hd_folder_choose = 0x7f030017;
        public static int setup_hd_folder_done = 0x7f030018;
        public static int setup_hd_folder_help = 0x7f030019;
        public static int setup_hd_folder_reset_done = 0x7f03001a;
        public static int setup_hd_found_mod = 0x7f03001b;
        public static int setup_hd_found_videos = 0x7f03001c;
        public static int setup_hd_heading = 0x7f03001d;
        public static int setup_hd_help_title = 0x7f03001e;
        public static int setup_hd_looking = 0x7f03001f;
        public static int setup_hd_menus_no = 0x7f030020;
        public static int setup_hd_menus_yes = 0x7f030021;
        public static int setup_hd_no_space = 0x7f030022;
        public static int setup_hd_none = 0x7f030023;
        public static int setup_hd_step1 = 0x7f030024;
        public static int setup_hd_step2 = 0x7f030025;
        public static int setup_hd_step3 = 0x7f030026;
        public static int setup_hd_step4 = 0x7f030027;
        public static int setup_hd_videos_no = 0x7f030028;
        public static int setup_hd_videos_yes = 0x7f030029;
        public static int setup_media_app = 0x7f03002a;
        public static int setup_media_asking = 0x7f03002b;
        public static int setup_media_choose_other = 0x7f03002c;
        public static int setup_media_denied = 0x7f03002d;
        public static int setup_media_not_local = 0x7f03002e;
        public static int setup_media_own = 0x7f03002f;
        public static int setup_media_reset = 0x7f030030;
        public static int setup_media_unreadable = 0x7f030031;
        public static int setup_mods_folder_choose = 0x7f030032;
        public static int setup_mods_folder_done = 0x7f030033;
        public static int setup_mods_folder_reset_done = 0x7f030034;
        public static int setup_mods_found = 0x7f030035;
        public static int setup_mods_heading = 0x7f030036;
        public static int setup_mods_help = 0x7f030037;
        public static int setup_mods_ignored = 0x7f030038;
        public static int setup_mods_none = 0x7f030039;
        public static int setup_mods_off = 0x7f03003a;
        public static int setup_play = 0x7f03003b;
        public static int setup_shortcut = 0x7f03003c;
        public static int setup_subtitle = 0x7f03003d;
        public static int setup_title = 0x7f03003e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f050000;

        private xml() {}
    }
}
