/*
 * Checks PackageAccess against Robolectric's package manager. It covers permission results,
 * package lookups for this app and for a missing package, whether the binder caller is an instant
 * app, and uid ownership. The tests work from the app's own package, so its label, version and uid
 * come from the test manifest.
 */
package app.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class PackageAccessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageAccess access = new PackageAccess(app);
    private final String self = app.getPackageName();

    @Test
    public void permissionChecksReportTheGrant() {
        // Only this permission is granted; under Robolectric the calling uid is the app's own, so
        // the calling check sees the grant.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(PackageManager.PERMISSION_GRANTED, access.hasCallingPermission(Manifest.permission.BLUETOOTH_CONNECT));
        assertEquals(PackageManager.PERMISSION_DENIED, access.hasCallingPermission(Manifest.permission.CAMERA));
        // CAMERA was never granted, so both the calling check and the check for a named package
        // deny it.
        assertEquals(PackageManager.PERMISSION_DENIED, access.checkPackagePermission(Manifest.permission.CAMERA, self));
    }

    @Test
    public void packageInformationLabelAndIcon() throws Exception {
        assertEquals(self, access.getApplicationInfo(self, 0).packageName);
        assertEquals("1.0", access.getPackageInfo(self, 0).versionName);
        assertEquals("Garage Door", access.getAppLabel(self).toString());
        assertEquals("Garage Door", access.getAppLabelAndIcon(self).first.toString());
        assertNotNull(access.getAppLabelAndIcon(self).second);
        // Lookups of a package that is not installed throw rather than return null.
        assertThrows(PackageManager.NameNotFoundException.class, () -> access.getAppLabel("com.example.missing"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> access.getPackageInfo("com.example.missing", 0));
    }

    @Test
    public void instantAppCallerChecksOwnAppOrTheCallersPackage() {
        PackageInfo instant = new PackageInfo();
        instant.packageName = "com.example.instant";
        instant.applicationInfo = new ApplicationInfo();
        instant.applicationInfo.packageName = instant.packageName;
        // The private instant flag is what makes the package manager treat this package as an
        // instant app.
        instant.applicationInfo.privateFlags = ApplicationInfo.PRIVATE_FLAG_INSTANT;
        shadowOf(app.getPackageManager()).installPackage(instant);
        // A uid that differs from the app's, so the caller is no longer the app itself.
        int otherUid = Process.myUid() + 1;

        assertFalse(access.isInstantAppCaller());
        ShadowBinder.setCallingUid(otherUid);
        // The other uid has no package name yet, so the caller does not count as an instant app.
        assertFalse(access.isInstantAppCaller());
        shadowOf(app.getPackageManager()).setNameForUid(otherUid, self);
        // Mapped to this app's own package, which is not instant, the result stays false; only
        // mapping the uid to the instant package below makes it true.
        assertFalse(access.isInstantAppCaller());
        shadowOf(app.getPackageManager()).setNameForUid(otherUid, instant.packageName);
        assertTrue(access.isInstantAppCaller());
    }

    @Test
    public void packageOwnedByUid() {
        assertTrue(access.isPackageOwnedByUid(Process.myUid(), self));
        // The neighbouring uid owns no package, so ownership is denied.
        assertFalse(access.isPackageOwnedByUid(Process.myUid() + 1, self));
    }
}
