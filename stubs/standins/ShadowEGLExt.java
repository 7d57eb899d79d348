package standins;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in: keeps the presentation time given to a window surface for its next swap.
 */
@Implements(EGLExt.class)
public class ShadowEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID (EGLDisplay display, EGLSurface surface, long time) {
        ShadowWindowEGL14.setPresentationTime(surface, time);
        return true;
    }
}
