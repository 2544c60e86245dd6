/*
 * Passes the given Activity to s.g and stops any RuntimeException it throws from reaching the
 * caller.
 */
package org.lorvolin.port135385;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            // The failure is only logged as a warning, so show returns normally.
            Log.w("AV-PORT-135385", "Update check unavailable", e);
        }
    }
}
