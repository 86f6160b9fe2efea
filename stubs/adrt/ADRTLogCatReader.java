package adrt;

import android.content.Context;

/**
 * Stand-in for the IDE's debug log reader, which is not to be had: it does nothing, as no IDE is
 * there to read the log.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
