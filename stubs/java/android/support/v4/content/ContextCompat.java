// Stands in for android.support.v4.content.ContextCompat of the Android support library.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // No pre-API-23 fallback to Resources.getColor, unlike the library.
        return context.getColor(id);
    }
}
