package com.dorrotec.khdays358

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.view.WindowManager
import com.dorrotec.khdays358.setup.MediaFolder
import com.dorrotec.khdays358.touch.TouchOverlay
import com.dorrotec.khdays358.touch.TouchOverlayView
import java.io.File
import java.io.IOException
import org.libsdl.app.SDLActivity
import org.libsdl.app.SDLSurface

/**
 * SDL activity that asks for the fastest display mode, hosts the bottom screen and the touch overlay,
 * and saves a title frame from the opening video.
 */
class MainActivity : SDLActivity() {
    // SDL surface that asks for a high frame rate and tells GameSurface when it is usable
    private class FastSurface(context: Context) : SDLSurface(context) {
        /**
         * Call super first so SDL has the surface before GameSurface is told it is ready.
         * Surface.setFrameRate exists only from API 30, so older releases return here.
         */
        override fun surfaceCreated(holder: SurfaceHolder) {
            super.surfaceCreated(holder)
            GameSurface.ready(true)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

            try {
                // An unsupported rate throws IllegalArgumentException. It is logged, and the
                // surface keeps the system's default rate.
                holder.surface.setFrameRate(FRAME_RATE, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "display: setFrameRate refused: ${e.message}")
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Mark the surface unusable before SDL tears it down, so GameSurface never draws to a
            // destroyed surface.
            GameSurface.ready(false)
            super.surfaceDestroyed(holder)
        }
    }

    private var bottomScreen: BottomScreenHost? = null

    override fun getLibraries(): Array<String> = arrayOf("SDL3", "main")

    override fun createSDLSurface(context: Context): SDLSurface = FastSurface(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // When the native libraries failed to load, nothing else is set up. bottomScreen stays
        // null, so the lifecycle calls below do nothing.
        if (mBrokenLibraries) return
        val root = getExternalFilesDir(null)
        if (root != null) {
            Log.i(TAG, "game folder: ${root.absolutePath}")
            // Decoding a video frame can be slow, so it runs off the main thread. With no external
            // storage (root is null) no title frame is made.
            Thread({ saveTitleFrame(root) }, "title frame").start()
        }
        preferFastestDisplayMode()

        bottomScreen = BottomScreenHost(this)
        val touch = TouchOverlayView(this)
        TouchOverlay.view = touch
        // The overlay fills the whole SDL layout and sits above the game surface.
        // TouchOverlay.view is cleared again in onDestroy.
        mLayout.addView(touch, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onStart() {
        super.onStart()
        bottomScreen?.start()
    }

    override fun onResume() {
        super.onResume()
        Updates.resume(this)
    }

    override fun onStop() {
        bottomScreen?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // Clear both references so the static TouchOverlay does not keep this destroyed activity's
        // view alive.
        bottomScreen = null
        TouchOverlay.view = null
        super.onDestroy()
    }

    /**
     * Saves a frame shortly before the end of the opening video as a PNG in the game folder.
     */
    private fun saveTitleFrame(root: File) {
        val video = File(MediaFolder.gameFolder(this).cutscenes, OPENING_VIDEO)
        val frame = File(root, TITLE_FRAME)
        // only redo it when the video is newer than the saved frame
        if (!video.isFile || (frame.isFile && frame.lastModified() >= video.lastModified())) {
            return
        }

        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(video.path)
            val durationMs = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: return
            // For example, a 60000 ms video gives a seek time of 59800 ms.
            val seekTime = durationMs - LAST_FRAME_BACK_MS

            // getFrameAtTime takes microseconds, so 59800 ms becomes 59800000. OPTION_CLOSEST
            // decodes the nearest frame itself rather than the nearest sync frame. A null frame
            // means nothing is written.
            val last = metadata.getFrameAtTime(seekTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: return

            frame.parentFile?.mkdirs()
            // written beside the target first, then renamed into place
            val staging = File(frame.path + ".part")
            try {
                staging.outputStream().use { last.compress(Bitmap.CompressFormat.PNG, 100, it) }
                if (!staging.renameTo(frame)) throw IOException("${frame.name} cannot be put in place")
                Log.i(TAG, "title frame: ${frame.path} from ${video.name} at $seekTime ms")
            } catch (e: IOException) {
                Log.w(TAG, "title frame: not made from ${video.name}: $e")
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "title frame: not made from ${video.name}: $e")
        } finally {
            // This runs on every path, including the early returns, so the retriever's native
            // resources are always freed.
            metadata.release()
        }
    }

    /**
     * Asks for the display mode with the highest refresh rate at the current resolution.
     */
    private fun preferFastestDisplayMode() {
        // The activity's display property exists from API 30. Older releases fall back to
        // windowManager.defaultDisplay.
        val screen = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else null)
            ?: windowManager.defaultDisplay
            ?: return
        try {
            val current = screen.mode
            // only modes at the current resolution are considered
            val best = screen.supportedModes
                .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
                .maxByOrNull { it.refreshRate } ?: return
            // With the epsilon, 59.94 Hz against 60 Hz asks for nothing. 60 Hz against 120 Hz
            // requests the 120 Hz mode.
            if (best.refreshRate > current.refreshRate + REFRESH_RATE_EPSILON) {
                val attrs = window.attributes
                attrs.preferredDisplayModeId = best.modeId
                window.attributes = attrs
            }
            Log.i(TAG, "display: ${current.physicalWidth}x${current.physicalHeight}, " +
                "${current.refreshRate} Hz now, ${best.refreshRate} Hz requested")
        } catch (e: RuntimeException) {
            Log.w(TAG, "display: could not query display modes: $e")
        }
    }

    companion object {
        private const val TAG = "khdays"

        /** Title frame image, relative to the game folder. */
        const val TITLE_FRAME = "cache/title_frame.png"

        /** Opening video, relative to the cutscenes folder. */
        private const val OPENING_VIDEO = "cinematics/hd802.mp4"

        /** How far before the end of the video the title frame is taken. */
        private const val LAST_FRAME_BACK_MS = 200L

        private const val FRAME_RATE = 120.0F

        /** Refresh rates closer than this count as the same. */
        private const val REFRESH_RATE_EPSILON = 0.5F
    }
}
