package standins;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Device stand-in: surface input for Robolectric's pass-through codec. The input surface remembers
 * its codec, so that ShadowWindowEGL14 can queue each swapped frame into it.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {

    private static final Map<Surface, MediaCodec> inputSurfaces = new HashMap<>();
    @RealObject private MediaCodec codec;

    static MediaCodec codecFor (Object surface) {
        return inputSurfaces.get(surface);
    }

    @Implementation
    protected Surface createInputSurface () {
        final Surface surface = new Surface(new SurfaceTexture(false));
        inputSurfaces.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream () {
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
