package standins;

import android.util.Log;

import com.pelmeria.natcamprofessional.NatCamProfessional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native half (the library NatCamProfessional that forwards to Unity's scripts).
 * It keeps the last values handed to it and logs them, for the host to read. The host clears them with reset.
 */
@Implements(NatCamProfessional.class)
public class ShadowNatCamProfessional {

    private static final String TAG = "NatCamProfessional";
    public static volatile Long fastReadContext;
    public static volatile String savedPath;

    @Implementation
    protected static void UpdateFastReadContext (long bufferID) {
        fastReadContext = bufferID;
        Log.v(TAG, "UpdateFastReadContext: " + bufferID);
    }

    @Implementation
    protected static void UpdateSave (String path) {
        savedPath = path;
        Log.v(TAG, "UpdateSave: " + path);
    }

    public static void reset () {
        fastReadContext = null;
        savedPath = null;
    }
}
