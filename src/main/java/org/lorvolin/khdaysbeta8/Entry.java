/*
 * Watches this process's activity lifecycle for the setup activity with one fixed class name. When
 * that activity resumes, it keeps a weak reference to it, calls s.g on it, and then polls on the
 * main thread until the activity has window focus. At that point it shows a long toast once.
 * Pausing, stopping or destroying the activity clears the reference, which stops any pending poll.
 * The registration and shown flags are static, so each takes effect once per process.
 */
package org.lorvolin.khdaysbeta8;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Weak so a pending poll does not keep a closed activity alive; the poll compares it by
     * identity with the activity it was scheduled for.
     */
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);
    private static boolean registered;
    private static boolean shown;

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    /** Registers the lifecycle callbacks once per process. */
    public static void install(Application app) {
        // Later calls, including the one from onCreate after an earlier install, register nothing
        // more.
        if (registered) return;
        app.registerActivityLifecycleCallbacks(new Entry());
        registered = true;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Only an exact class-name match continues; every other activity is ignored.
        if (!activity.getClass().getName()
                .equals("com.dorrotec.khdays358.setup.SetupActivity")) return;
        current = new WeakReference<Activity>(activity);
        // A RuntimeException from s.g is only logged, so the toast is still scheduled.
        try {
            s.g(activity);
        } catch (RuntimeException bad) {
            Log.w("AV-KHDAYS", "Update check unavailable", bad);
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // Shows the toast once the setup screen has focus, giving up after a limited number of retries.
        handler.postDelayed(new Runnable() {
            private int retries;
            @Override
            public void run() {
                // Stops once the toast has been shown, or when forget has cleared or replaced the
                // current activity.
                if (shown || current.get() != activity ||
                        activity.isFinishing() || activity.isDestroyed()) return;
                if (!activity.hasWindowFocus()) {
                    // The first run is at 700 ms, followed by up to 20 reposts 250 ms apart, so
                    // the last focus check is at about 5700 ms.
                    if (retries++ < 20) {
                        handler.postDelayed(this, 250);
                    }
                    return;
                }
                Toast.makeText(activity, "SAMPLESITE.EXAMPLE", Toast.LENGTH_LONG).show();
                // Set only after showing, so later resumes in this process never show it again.
                shown = true;
                Log.i("AV-KHDAYS", "ready");
            }
        }, 700);
    }

    private void forget(Activity activity) { if (current.get() == activity) current = new WeakReference<Activity>(null); }
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) { forget(activity); }
    @Override public void onActivityStopped(Activity activity) { forget(activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
    @Override public void onActivityDestroyed(Activity activity) { forget(activity); }
    @Override public void onActivityCreated(Activity activity, Bundle saved) {}
}
