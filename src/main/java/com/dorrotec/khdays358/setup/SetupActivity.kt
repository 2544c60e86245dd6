/*
 * Runs the setup screen, which is also the app's launcher: onCreate either sends a set-up game
 * straight on to MainActivity or builds the screen, and each step button opens a system picker
 * whose result comes back through onActivityResult to setUpGame, importHd or chooseMedia. Long
 * steps go through work, which clears cancelled, sets running and runs the job on a background
 * thread, then always refreshes on the UI thread; say posts every message there too. refresh alone
 * turns the game folder, the chosen media folders and the running flag into what the views show.
 */
package com.dorrotec.khdays358.setup

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorrotec.khdays358.MainActivity
import com.dorrotec.khdays358.R
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * The setup screen and the app's launcher: the status of the game folder, and the steps that set
 * up the game, import HD videos and mods, and point the game at folders in place.
 */
class SetupActivity : Activity() {
    /** The texts of one kind of media folder: its choose button, and what keeping and resetting say. */
    private class MediaTexts(val choose: Int, val done: Int, val resetDone: Int)

    /** The views that show and change where one kind of media folder points. */
    private class MediaViews(val where: TextView, val choose: Button, val reset: Button)

    /**
     * Loaded from the assets in showScreen and left empty when that read fails; the same list goes
     * to every ROM check, extraction and status line.
     */
    private var supported: List<SupportedRom> = emptyList()
    /**
     * Set once showScreen has built the views; onResume does nothing before that, because refresh
     * reads the lateinit views.
     */
    private var shown = false
    /**
     * True while a work job runs; refresh then shows Cancel and disables Play and every button in
     * steps, so the screen cannot start a second step meanwhile.
     */
    private var running = false

    /** Read by every step's `cancelled` lambda; set by the Cancel button. */
    @Volatile
    private var cancelled = false

    /**
     * Assigned only in showScreen; reading any of these before it runs throws, which is why
     * onResume checks shown first.
     */
    private lateinit var frame: ImageView
    private lateinit var status: TextView
    private lateinit var message: TextView
    private lateinit var cancel: Button
    private lateinit var play: Button
    private lateinit var chooseGame: Button
    /**
     * The step buttons plus each media kind's choose button, which addMedia adds; refresh enables
     * or disables them all together from running.
     */
    private val steps = ArrayList<Button>()
    /**
     * Holds one entry per kind that showScreen passes to addMedia, and refresh fills in each
     * entry's views.
     */
    private val media = HashMap<MediaFolder.Kind, MediaViews>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The choice between forwarding and setup happens inside the block handed to
        // SessionLogs.publishThen.
        SessionLogs.publishThen(this) {
            // A set-up game starts straight away, unless the game itself asked for setup.
            if (!intent.getBooleanExtra(EXTRA_SETUP, false) && MediaFolder.gameFolder(this).extraction() != null) {
                // Finishing after the start takes this screen off the back stack, so Back from the
                // game does not return to setup.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                showScreen()
                // A null or unknown action matches no branch in act, so a plain setup launch only
                // shows the screen.
                act(intent.getStringExtra(EXTRA_ACTION))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips until showScreen has run, since takePending and refresh both touch views that may
        // not exist yet.
        if (!shown) return
        // From API 30 the all-files screen is left with the back key, which resumes this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) takePending()
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // takePending decides from hasAccess rather than from grantResults, so this path and the
        // API 30 resume path end the same way.
        if (requestCode == REQUEST_ACCESS) takePending()
    }

    override fun onDestroy() {
        // A step still running stops at its next check.
        cancelled = true
        super.onDestroy()
    }

    private fun showScreen() {
        // A missing or unreadable list does not stop the screen: the error is logged, and the
        // status and checks get an empty list.
        supported = try {
            assets.open(SupportedRoms.ASSET_NAME).use { SupportedRoms.load(it) }
        } catch (e: IOException) {
            Log.w(TAG, "setup: supported ROMs not read: $e")
            emptyList()
        }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // 16 dp turned into pixels, e.g. 32 at a density of 2.0.
        val pad = resources.displayMetrics.density.times(16).toInt()
        column.setPadding(pad, pad, pad, pad)
        fun text(id: Int, size: Float = 16f) =
            TextView(this).apply { setText(id); textSize = size }.also { column.addView(it) }
        fun button(id: Int, onClick: () -> Unit) =
            Button(this).apply { setText(id); setOnClickListener { onClick() } }.also { column.addView(it) }
        // Every step also goes into steps, so refresh can disable it while a job runs.
        fun step(id: Int, onClick: () -> Unit) = button(id, onClick).also { steps.add(it) }

        text(R.string.setup_title, 24f)
        text(R.string.setup_subtitle)
        frame = ImageView(this).apply { adjustViewBounds = true }.also { column.addView(it) }
        status = TextView(this).also { column.addView(it) }
        message = TextView(this).also { column.addView(it) }
        // Cancel only sets the flag; the running job reads it through its cancelled lambda, and
        // work reports the cancel when the job ends with SetupCancelledException.
        cancel = button(R.string.setup_cancel) { cancelled = true }
        text(R.string.setup_controls_hint)
        // refresh enables Play only when an extraction exists and no step is running.
        play = button(R.string.setup_play) { startActivity(Intent(this, MainActivity::class.java)) }

        text(R.string.setup_game_heading, 20f)
        text(R.string.setup_game_help)
        chooseGame = step(R.string.setup_game_choose) { pickRom() }

        text(R.string.setup_hd_heading, 20f)
        step(R.string.setup_hd_choose) { pickHd() }
        // The help button is not a step, so it stays usable while a job runs.
        button(R.string.setup_hd_help_title) { showHdHelp() }
        text(R.string.setup_hd_folder_help)
        addMedia(column, MediaFolder.Kind.HD)
        text(R.string.setup_mods_heading, 20f)
        text(R.string.setup_mods_help)
        addMedia(column, MediaFolder.Kind.MODS)
        addMedia(column, MediaFolder.Kind.SAVES)

        setContentView(ScrollView(this).apply { addView(column) })
        // shown is set before the first refresh so that later resumes refresh too.
        shown = true
        refresh()
    }

    private fun addMedia(column: LinearLayout, kind: MediaFolder.Kind) {
        val where = TextView(this).also { column.addView(it) }
        // The choose text is left to refresh, because it depends on whether a folder is already
        // chosen.
        val choose = Button(this).apply { setOnClickListener { pickMedia(kind) } }.also { column.addView(it) }
        val reset = Button(this).apply {
            setText(R.string.setup_media_reset)
            setOnClickListener {
                // Forgetting the folder and then refreshing brings back the default text and hides
                // this reset button again.
                MediaFolder.forget(this@SetupActivity, kind)
                say(getString(MEDIA.getValue(kind).resetDone))
                refresh()
            }
        }.also { column.addView(it) }
        // Only the choose button joins steps; reset stays enabled while a job runs.
        steps.add(choose)
        media[kind] = MediaViews(where, choose, reset)
    }

    /** Shows the current state: status lines, title frame, which buttons apply. */
    private fun refresh() {
        val game = MediaFolder.gameFolder(this)
        // The game counts as ready exactly when the game folder has an extraction; this drives
        // Play and the choose button's text.
        val ready = game.extraction() != null
        status.text = SetupStatus.of(this, game, supported).lines()
        // getExternalFilesDir returns null when shared storage is unavailable, which leaves no
        // picture.
        val title = getExternalFilesDir(null)?.let { File(it, MainActivity.TITLE_FRAME) }
        // A missing file, or one that BitmapFactory cannot decode, gives null, and the frame view
        // is then hidden.
        val picture = title?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
        frame.setImageBitmap(picture)
        frame.visibility = if (picture != null) View.VISIBLE else View.GONE
        cancel.visibility = if (running) View.VISIBLE else View.GONE
        play.isEnabled = ready && !running
        chooseGame.setText(if (ready) R.string.setup_game_choose_other else R.string.setup_game_choose)
        for (button in steps) button.isEnabled = !running
        for ((kind, views) in media) {
            val chosen = MediaFolder.chosen(this, kind)
            // With no chosen folder, SAVES shows its own text and the other kinds show the app
            // text.
            views.where.text = chosen?.path
                ?: getString(if (kind == MediaFolder.Kind.SAVES) R.string.setup_media_own else R.string.setup_media_app)
            views.choose.setText(if (chosen != null) R.string.setup_media_choose_other else MEDIA.getValue(kind).choose)
            views.reset.visibility = if (chosen != null) View.VISIBLE else View.GONE
        }
    }

    /** Starts the step that [action] names, as if its button were tapped. */
    private fun act(action: String?) {
        when (action) {
            ACTION_GAME -> pickRom()
            ACTION_HD -> pickHd()
            ACTION_HD_FOLDER -> pickMedia(MediaFolder.Kind.HD)
            ACTION_MODS_FOLDER -> pickMedia(MediaFolder.Kind.MODS)
            ACTION_SAVES_FOLDER -> pickMedia(MediaFolder.Kind.SAVES)
        }
    }

    /**
     * Any MIME type is accepted, because RomCheck judges the picked file by its contents.
     */
    private fun pickRom() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_ROM)

    private fun pickHd() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_HD)

    private fun pickMedia(kind: MediaFolder.Kind) =
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_MEDIA + kind.ordinal)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker, or a result with no uri, ends here without any message.
        if (resultCode != RESULT_OK || uri == null) return
        // A request code outside these ranges matches nothing and is ignored.
        when (requestCode) {
            REQUEST_ROM -> setUpGame(uri)
            REQUEST_HD -> importHd(uri)
            in REQUEST_MEDIA until REQUEST_MEDIA + MediaFolder.Kind.values().size ->
                chooseMedia(MediaFolder.Kind.values()[requestCode - REQUEST_MEDIA], uri)
        }
    }

    /** Checks the picked ROM and, when it is supported, extracts it into the game folder. */
    private fun setUpGame(uri: Uri) {
        // The name is looked up on the UI thread before the job starts; it names the file in
        // errors and is passed to the extractor.
        val name = displayName(uri)
        work {
            // A null descriptor becomes an IOException, which work shows as a failed step.
            val fd = contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("$name cannot be read.")
            fd.use {
                // Both use blocks close the channel and then the descriptor, even when checking or
                // extracting throws.
                FileInputStream(it.fileDescriptor).channel.use { channel ->
                    val source = RomSource.of(channel)
                    val result = RomCheck.identify(source, supported, { done, total ->
                        say(getString(R.string.setup_game_checking, percent(done, total)))
                    }, { cancelled })
                    // Extraction runs on the same work thread and reuses the source that was
                    // already checked.
                    when (result) {
                        is RomCheck.Result.Unsupported -> say(result.message)
                        is RomCheck.Result.Supported -> extract(source, name, result)
                    }
                }
            }
        }
    }

    private fun extract(source: RomSource, name: String, checked: RomCheck.Result.Supported) {
        val game = MediaFolder.gameFolder(this)
        // mkdirs runs before the space check, because File.usableSpace returns 0 for a path that
        // does not exist.
        game.extracted.mkdirs()
        // The free space needed is the ROM's own size, as source.size gives it.
        if (game.extracted.usableSpace < source.size) {
            say(getString(R.string.setup_game_no_space, Formatter.formatShortFileSize(this, source.size)))
            return
        }
        // The phase picks the message: the decompress phase shows decompressing, and any other
        // phase shows extracting.
        val folder = RomExtractor.extract(source, game.extracted, supported, name, checked, { current, total, phase ->
            val text = if (phase == RomExtractor.PHASE_DECOMPRESS) R.string.setup_game_decompressing
            else R.string.setup_game_extracting
            say(getString(text, percent(current, total)))
        }, { cancelled })
        // Older extractions are removed only after this one has returned without throwing, so a
        // failed or cancelled run keeps the previous game.
        game.removeOtherExtractions(folder)
        say(getString(R.string.setup_game_done))
    }

    /** Copies the cutscenes and mods found in the picked folder into the game folder. */
    private fun importHd(tree: Uri) = work {
        val import = HdImport(contentResolver, tree)
        say(getString(R.string.setup_hd_looking))
        // The search, the plan and the copy each take the same cancelled lambda, so Cancel can
        // stop any of the three.
        val found = import.find { cancelled }
        if (found.isEmpty) {
            say(getString(R.string.setup_hd_none))
            return@work
        }
        val game = MediaFolder.gameFolder(this)
        val plan = import.plan(found, game) { cancelled }
        // A plan with no files to copy ends the step before any folder is created or space is
        // checked.
        if (plan.files == 0) {
            say(getString(R.string.setup_hd_already))
            return@work
        }
        // The root folder is created first for the same reason as in extract: usableSpace is 0 for
        // a missing path.
        game.root.mkdirs()
        if (game.root.usableSpace < plan.bytes) {
            say(getString(R.string.setup_hd_no_space, Formatter.formatShortFileSize(this, plan.bytes)))
            return@work
        }
        // Joins the parts that were found, e.g. both the videos text and the mod text with the mod
        // names separated by commas, or just one of them.
        val what = listOfNotNull(
            found.cutscenes?.let { getString(R.string.setup_hd_found_videos) },
            found.mods.takeIf { it.isNotEmpty() }
                ?.let { mods -> getString(R.string.setup_hd_found_mod, mods.joinToString(", ") { it.name }) },
        ).joinToString(" ")
        say(what)
        import.copy(plan, { done, total ->
            say(what + "\n" + getString(R.string.setup_hd_copying, percent(done, total)))
        }, { cancelled })
        say(getString(R.string.setup_hd_done))
        // The dialog has to be built on the UI thread; it is skipped when the activity is already
        // finishing.
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            AlertDialog.Builder(this)
                .setMessage(R.string.setup_hd_delete_source)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    work {
                        // Deleting runs as its own work job, so it gets Cancel, error reporting
                        // and a refresh like any other step.
                        say(getString(if (import.deleteSources(found)) R.string.setup_hd_deleted
                        else R.string.setup_hd_delete_failed))
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun showHdHelp() {
        AlertDialog.Builder(this)
            .setTitle(R.string.setup_hd_help_title)
            .setMessage(listOf(R.string.setup_hd_step1, R.string.setup_hd_step2, R.string.setup_hd_step3,
                R.string.setup_hd_step4).joinToString("\n\n") { getString(it) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Keeps the picked folder for [kind], asking for access to files first where the app has none. */
    private fun chooseMedia(kind: MediaFolder.Kind, tree: Uri) {
        val folder = MediaFolder.pathOf(tree)
        when {
            // pathOf gives null for a tree that has no local file path, and such a folder cannot
            // be kept.
            folder == null -> say(getString(R.string.setup_media_not_local))
            MediaFolder.hasAccess(this) -> keepMedia(kind, folder)
            else -> {
                // The folder is parked before access is asked for, so takePending can keep it once
                // the answer arrives.
                MediaFolder.keepPending(this, kind, folder)
                say(getString(R.string.setup_media_asking))
                MediaFolder.askAccess(this, REQUEST_ACCESS)
            }
        }
    }

    /** Keeps the folder that waited for access, when access was given. */
    private fun takePending() {
        // onResume calls this on every resume from API 30, so with nothing pending it must return
        // quietly.
        if (!MediaFolder.hasPending(this)) return
        val (kind, folder) = MediaFolder.takePending(this) ?: return
        if (MediaFolder.hasAccess(this)) keepMedia(kind, folder) else say(getString(R.string.setup_media_denied))
    }

    private fun keepMedia(kind: MediaFolder.Kind, folder: File) {
        // An unreadable folder is refused before it is stored.
        if (!folder.canRead()) {
            say(getString(R.string.setup_media_unreadable))
            return
        }
        MediaFolder.keep(this, kind, folder)
        say(getString(MEDIA.getValue(kind).done, folder.path))
        refresh()
    }

    /**
     * Runs [job] on a background thread with the Cancel button shown; a cancel or a failure ends
     * up in the message line, and the status is refreshed afterwards.
     */
    private fun work(job: () -> Unit) {
        // The flags and the refresh come before the thread starts, so Cancel is shown and the
        // buttons are disabled before the job can say anything.
        cancelled = false
        running = true
        refresh()
        Thread({
            try {
                job()
            } catch (e: SetupCancelledException) {
                say(getString(R.string.setup_cancelled))
            } catch (e: IOException) {
                Log.w(TAG, "setup: step failed: $e")
                say(getString(R.string.setup_failed, e.message ?: e.toString()))
            } catch (e: RuntimeException) {
                Log.w(TAG, "setup: step failed: $e")
                say(getString(R.string.setup_failed, e.message ?: e.toString()))
            } finally {
                // Runs after every outcome, including throwables that are not caught above, so
                // running never stays set once the job ends.
                runOnUiThread {
                    running = false
                    refresh()
                }
            }
        }, "setup").start()
    }

    /** Shows [text] in the message line, from any thread. */
    private fun say(text: String) = runOnUiThread { message.text = text }

    /**
     * Uses the provider's display name when there is one, otherwise the uri's last path segment,
     * otherwise the whole uri.
     */
    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: uri.toString()

    /**
     * Works in Long before narrowing, e.g. 50 of 200 gives 25; a total of 0 is treated as 1, so
     * the division never divides by zero.
     */
    private fun percent(done: Long, total: Long): Int = (done * 100 / maxOf(total, 1L)).toInt()

    companion object {
        private const val TAG = "khdays"
        // Extras read from the starting intent: SETUP keeps the screen open even for a ready game,
        // and ACTION starts a step at once.
        const val EXTRA_SETUP = "com.dorrotec.khdays358.SETUP"
        const val EXTRA_ACTION = "com.dorrotec.khdays358.ACTION"

        /** Actions the game may pass in EXTRA_ACTION, one per step button. */
        const val ACTION_GAME = "game"
        const val ACTION_HD = "hd"
        const val ACTION_HD_FOLDER = "hd_folder"
        const val ACTION_MODS_FOLDER = "mods_folder"
        const val ACTION_SAVES_FOLDER = "saves_folder"

        // Request codes for the pickers and the access request; media codes start at 10, so they
        // stay clear of 1 to 3.
        private const val REQUEST_ROM = 1
        private const val REQUEST_HD = 2
        private const val REQUEST_ACCESS = 3
        private const val REQUEST_MEDIA = 10

        // getValue throws for any kind missing here, so every kind given to addMedia needs an
        // entry.
        private val MEDIA = mapOf(
            MediaFolder.Kind.HD to MediaTexts(R.string.setup_hd_folder_choose, R.string.setup_hd_folder_done,
                R.string.setup_hd_folder_reset_done),
            MediaFolder.Kind.MODS to MediaTexts(R.string.setup_mods_folder_choose, R.string.setup_mods_folder_done,
                R.string.setup_mods_folder_reset_done),
            MediaFolder.Kind.SAVES to MediaTexts(R.string.setup_media_choose_other, R.string.setup_saves_folder_done,
                R.string.setup_saves_folder_reset_done),
        )
    }
}
