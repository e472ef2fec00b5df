/*
 * Static comparisons of Build.VERSION.SDK_INT against fixed Android version codes.
 */
package platform;

import android.os.Build;

/**
 * Checks of the running API level.
 */
public class ApiLevel {

    public static boolean atLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean atLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
