package garriRel.Helper;

import android.content.Context;

/**
 * Holds the application Context, which the app sets once.
 */
public class UniversalGetter {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        UniversalGetter.context = context;
    }
}
