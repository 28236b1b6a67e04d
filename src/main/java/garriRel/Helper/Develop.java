/*
 * Writes debug-level log lines tagged with the given class's simple name.
 */
package garriRel.Helper;

import android.util.Log;

public class Develop {
    public static void log(Class<?> source, String message) {
        Log.d(source.getSimpleName(), message);
    }
}
