package com.dorrotec.khdays358;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_launcher_round = 2130837506;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int shortcuts = 2131034112;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2130903040;
        public static int logs_copied = 2130903041;
        public static int logs_not_copied = 2130903042;
        public static int setup_cancel = 2130903043;
        public static int setup_cancelled = 2130903044;
        public static int setup_controls_hint = 2130903045;
        public static int setup_failed = 2130903046;
        public static int setup_game_checking = 2130903047;
        public static int setup_game_choose = 2130903048;
        public static int setup_game_choose_other = 2130903049;
        public static int setup_game_decompressing = 2130903050;
        public static int setup_game_done = 2130903051;
        public static int setup_game_extracting = 2130903052;
        public static int setup_game_heading = 2130903053;
        public static int setup_game_help = 2130903054;
        public static int setup_game_missing = 2130903055;
        public static int setup_game_no_space = 2130903056;
        public static int setup_game_ready = 2130903057;
        public static int setup_hd_already = 2130903058;
        public static int setup_hd_choose = 2130903059;
        public static int setup_hd_copying = 2130903060;
        public static int setup_hd_delete_failed = 2130903061;
        public static int setup_hd_delete_source = 2130903062;
        public static int setup_hd_deleted = 2130903063;
        public static int setup_hd_done = 2130903064;
        public static int setup_hd_folder_choose = 2130903065;
        public static int setup_hd_folder_done = 2130903066;
        public static int setup_hd_folder_help = 2130903067;
        public static int setup_hd_folder_reset_done = 2130903068;
        public static int setup_hd_found_mod = 2130903069;
        public static int setup_hd_found_videos = 2130903070;
        public static int setup_hd_heading = 2130903071;
        public static int setup_hd_help_title = 2130903072;
        public static int setup_hd_looking = 2130903073;
        public static int setup_hd_menus_no = 2130903074;
        public static int setup_hd_menus_yes = 2130903075;
        public static int setup_hd_no_space = 2130903076;
        public static int setup_hd_none = 2130903077;
        public static int setup_hd_step1 = 2130903078;
        public static int setup_hd_step2 = 2130903079;
        public static int setup_hd_step3 = 2130903080;
        public static int setup_hd_step4 = 2130903081;
        public static int setup_hd_videos_no = 2130903082;
        public static int setup_hd_videos_yes = 2130903083;
        public static int setup_media_app = 2130903084;
        public static int setup_media_asking = 2130903085;
        public static int setup_media_choose_other = 2130903086;
        public static int setup_media_denied = 2130903087;
        public static int setup_media_not_local = 2130903088;
        public static int setup_media_own = 2130903089;
        public static int setup_media_reset = 2130903090;
        public static int setup_media_unreadable = 2130903091;
        public static int setup_mods_folder_choose = 2130903092;
        public static int setup_mods_folder_done = 2130903093;
        public static int setup_mods_folder_reset_done = 2130903094;
        public static int setup_mods_found = 2130903095;
        public static int setup_mods_heading = 2130903096;
        public static int setup_mods_help = 2130903097;
        public static int setup_mods_ignored = 2130903098;
        public static int setup_mods_none = 2130903099;
        public static int setup_mods_off = 2130903100;
        public static int setup_play = 2130903101;
        public static int setup_saves_folder_done = 2130903102;
        public static int setup_saves_folder_reset_done = 2130903103;
        public static int setup_shortcut = 2130903104;
        public static int setup_subtitle = 2130903105;
        public static int setup_title = 2130903106;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;

        private color() {
        }
    }
}
