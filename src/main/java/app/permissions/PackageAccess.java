package app.permissions;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.util.Pair;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import platform.ApiLevel;

/**
 * Thin wrapper over the context's PackageManager and AppOps service. Results come back unchanged,
 * and NameNotFoundException for an unknown package is passed to the caller.
 */
public class PackageAccess {

    protected final Context context;

    /**
     * @param context Context
     */
    public PackageAccess(Context context) {
        this.context = context;
    }

    /**
     * Checks whether current caller has given permission
     *
     * @param permission Permission
     * @return Result (either {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED})
     */
    public int hasCallingPermission(String permission) {
        // This grants if either the binder caller or this process holds the permission, so outside
        // an IPC call it reports this app's own grant.
        return this.context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Checks whether the specified package has the given permission
     *
     * @param permission  Permission
     * @param packageName Package name
     * @return Result (either {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED})
     */
    @ResultIgnorabilityUnspecified
    public int checkPackagePermission(String permission, String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    /**
     * Tries to get an application's information from the package manager
     *
     * @param packageName Package name
     * @param flags       Additional options
     * @return Application information
     */
    @ResultIgnorabilityUnspecified
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Extracts an application's label from the application information
     *
     * @param packageName Package name
     * @return Application name
     */
    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        // With flags 0, an unknown package throws NameNotFoundException before any label lookup.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /**
     * For the given package name, this will extract two attributes from the application information:
     * 1. The application's label
     * 2. The application's icon
     *
     * @param packageName Package name
     * @return Pair containing application label (first) and icon (second)
     */
    @ResultIgnorabilityUnspecified
    public Pair<CharSequence, Drawable> getAppLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException {
        // The info is fetched once and reused for both the label and the icon lookup.
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

        return Pair.create(context.getPackageManager().getApplicationLabel(applicationInfo), context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    /**
     * Tries to get a package's information from the package manager
     *
     * @param packageName Package name
     * @param flags       Additional options
     * @return Package information
     */
    @ResultIgnorabilityUnspecified
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Checks whether the current caller comes from an ephemeral/instant app
     *
     * @return Boolean
     */
    public boolean isInstantAppCaller() {
        // Outside a binder call the calling UID equals our own, so local calls also take this
        // branch.
        if (Binder.getCallingUid() == Process.myUid()) {
            // same UID, so the call comes from our own app
            return InstantAppCheck.isInstantApp(this.context);
        } else if (ApiLevel.atLeastO()) {
            // different UID, so from another app
            final String packageName = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());

            // getNameForUid gives null for a UID with no package, and that case ends in false.
            if (packageName != null) {
                return this.context.getPackageManager().isInstantApp(packageName);
            }
        }

        return false;
    }

    /**
     * AppOpsManager.checkPackage exists from API 19. Older levels compare against the package list
     * for the UID instead.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOwnedByUid(int uid, String packageName) {
        if (ApiLevel.atLeastKitKat()) {
            try {
                final AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);

                // A missing AppOps service raises NullPointerException. Unlike an owner mismatch,
                // this is not caught here.
                if (appOpsManager == null) {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }

                appOpsManager.checkPackage(uid, packageName); // throws a SecurityException in case of a mismatch

                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            final String[] packages = this.context.getPackageManager().getPackagesForUid(uid);

            // A null package name, or a UID with no packages, yields false.
            if ((packageName != null) && (packages != null)) {
                for (int i = 0; i < packages.length; i++) {
                    if (packageName.equals(packages[i])) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

}
