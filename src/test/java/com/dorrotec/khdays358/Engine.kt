/*
 * Robolectric shadows stand in for the app's native calls and a few platform methods, so tests can
 * see what reached the engine. Each shadow appends a short text to Engine.calls, and tests compare
 * that list in order. ShadowGameSurface's resetter clears it between tests. ShadowUpdates answers
 * cancel only for the CANCEL handle, and ShadowWrittenSession records each installer file's bytes
 * when its stream closes.
 */
package com.dorrotec.khdays358

import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import com.dorrotec.khdays358.touch.TouchOverlay
import org.libsdl.app.SDLActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSurface

/** What reached the native engine in one test, in order; the shadows below write it. */
object Engine {
    val calls = ArrayList<String>()
}

@Implements(GameSurface::class)
class ShadowGameSurface {
    companion object {
        @JvmStatic @Implementation fun ready(usable: Boolean) { Engine.calls += "ready $usable" }
        @JvmStatic @Resetter fun reset() = Engine.calls.clear()
    }
}

@Implements(BottomScreenHost::class)
class ShadowBottomScreenHost {
    companion object {
        @JvmStatic @Implementation fun nativeSurface(surface: Surface?) {
            // A null surface is recorded as "bottom gone" and any other surface as "bottom
            // surface".
            Engine.calls += if (surface == null) "bottom gone" else "bottom surface"
        }
    }
}

@Implements(TouchOverlay::class)
class ShadowTouchOverlay {
    companion object {
        @JvmStatic @Implementation fun nativeGear() { Engine.calls += "gear" }
        @JvmStatic @Implementation fun nativeControlBox(control: Int, x0: Float, y0: Float, x1: Float, y1: Float) {
            // Coordinates are truncated, so 10.7 is recorded as 10.
            Engine.calls += "box $control ${x0.toInt()} ${y0.toInt()} ${x1.toInt()} ${y1.toInt()}"
        }
        @JvmStatic @Implementation fun nativeHeld(bits: Int, stickHeld: Boolean, stickX: Float, stickY: Float, lockOn: Boolean) {
            Engine.calls += "held $bits $stickHeld $stickX $stickY $lockOn"
        }
    }
}

@Implements(SDLActivity::class)
class ShadowSDLActivity : ShadowActivity() {
    companion object {
        @JvmStatic @Implementation fun onNativeTouch(device: Int, finger: Int, action: Int, x: Float, y: Float, p: Float) {
            Engine.calls += "touch $finger $action"
        }
    }
}

/** Keeps the frame rate a surface is asked for, which Robolectric's surface drops. */
@Implements(Surface::class)
class ShadowFrameRateSurface : ShadowSurface() {
    @Implementation
    fun setFrameRate(frameRate: Float, compatibility: Int) { Engine.calls += "frame rate $frameRate" }
}

@Implements(Updates::class)
class ShadowUpdates {
    companion object {
        /** The download handle whose first progress report answers "cancel". */
        const val CANCEL = 7L

        @JvmStatic @Implementation fun nativeProgress(handle: Long, done: Long): Boolean {
            Engine.calls += "progress $done"
            // Every other handle answers false, so the download goes on.
            return handle == CANCEL
        }
    }
}

/** Keeps what is written into an installer session, which Robolectric's session drops. */
@Implements(PackageInstaller.Session::class)
class ShadowWrittenSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        // The real session stream is opened first, so the close below still reaches it.
        val session = super.openWrite(name, offsetBytes, lengthBytes)
        return object : ByteArrayOutputStream() {
            override fun close() {
                // The bytes are recorded as text in the platform's default charset.
                Engine.calls += "wrote $name ${String(toByteArray())}"
                session.close()
            }
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // commit is recorded before Robolectric's own commit runs.
        Engine.calls += "commit"
        super.commit(statusReceiver)
    }
}
