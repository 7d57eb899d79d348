/*
 * Sends each swap on a codec-backed window surface to that codec as one 8-byte time sample; other
 * surfaces fall through to Robolectric.
 */
package standins;

import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Device stand-in: EGL window surfaces on a codec's input surface. Each swap queues one frame into
 * the codec: 8 bytes holding the presentation time in microseconds (big-endian), at that time.
 */
@Implements(EGL14.class)
public class ShadowWindowEGL14 extends ShadowEGL14 {

    private static final Map<EGLSurface, MediaCodec> codecs = new HashMap<>();
    private static final Map<EGLSurface, Long> presentationTimes = new HashMap<>();
    private static long nextHandle = 1000;

    static void setPresentationTime (EGLSurface surface, long timeNS) {
        presentationTimes.put(surface, timeNS);
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface (EGLDisplay display, EGLConfig config, Object win, int[] attribs, int offset) {
        final MediaCodec codec = ShadowSurfaceMediaCodec.codecFor(win);
        if (codec == null) return ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
        final EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, nextHandle++));
        codecs.put(surface, codec);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers (EGLDisplay display, EGLSurface surface) {
        final MediaCodec codec = codecs.get(surface);
        if (codec == null) return ShadowEGL14.eglSwapBuffers(display, surface);
        // Unlike a real swap, no pixels reach the surface, and an unset time gives zero.
        final Long timeNS = presentationTimes.get(surface);
        final long timeUs = timeNS == null ? 0 : timeNS / 1000L;
        final int index = codec.dequeueInputBuffer(-1);
        codec.getInputBuffer(index).order(ByteOrder.BIG_ENDIAN).putLong(0, timeUs);
        codec.queueInputBuffer(index, 0, 8, timeUs, 0);
        return true;
    }
}
