// Stand-in for an outside update-check SDK that can't be had here: g(activity) finds no update.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {
    }

    public static void g(Activity activity) {
        Log.i("khdays", "update check: no update for " + activity.getPackageName());
    }
}
