/*
 * Reports whether this app runs as an instant app; below API 26 it returns false without asking
 * the package manager.
 */
package app.permissions;

import android.content.Context;

import platform.ApiLevel;

/**
 * Whether this app itself runs as an instant app; instant apps exist from API 26.
 */
public class InstantAppCheck {

    public static boolean isInstantApp(Context context) {
        return ApiLevel.atLeastO() && context.getPackageManager().isInstantApp();
    }
}
