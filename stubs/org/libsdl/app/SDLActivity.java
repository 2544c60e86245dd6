// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves. It loads
// no native library, so mBrokenLibraries stays false; it lays the surface from createSDLSurface
// out in mLayout and makes SDL.getContext() answer this activity while it runs. Touches handed to
// onNativeTouch go nowhere: the native engine is not part of this build.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static boolean mBrokenLibraries;
    protected static ViewGroup mLayout;

    /** The native libraries SDL would load, in order. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDL.context = this;
        mLayout = new RelativeLayout(this);
        mLayout.addView(createSDLSurface(this));
        setContentView(mLayout);
    }

    @Override
    protected void onDestroy() {
        if (SDL.context == this) SDL.context = null;
        super.onDestroy();
    }

    /** A touch for the engine: device, finger, action, position as a 0..1 fraction, pressure. */
    public static void onNativeTouch(int touchDevId, int pointerFingerId, int action,
                                     float x, float y, float p) {
    }
}
