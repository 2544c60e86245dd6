// Stand-in for SDL's Java layer (org.libsdl.app.SDL), which no registry serves: it only keeps
// the running SDL activity so that the project's getContext() calls find it.
package org.libsdl.app;

import android.content.Context;

public class SDL {
    static Context context;

    /** The running SDL activity, or null when none is running. */
    public static Context getContext() {
        return context;
    }
}
