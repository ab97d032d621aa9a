/*
 * Exercises MainActivity's platform calls and checks each one against Robolectric's shadows and
 * against the reports logged under the "native" tag. Prompts and settings screens return a request
 * code, the test answers it through the activity's result callbacks, and the matching completion
 * report must follow. Other tests run location updates until errors stop them, take and release
 * the wake, wifi and screen locks, compare device facts with system values, open links, and
 * replace one playing sound with the next.
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.text.DecimalFormatSymbols;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;

/** Permissions and settings screens, location, keeping awake, device facts, links, sound. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void permissionsAndSettingsScreensReportTheirCompletions() {
        MainActivity a = Host.Start();
        assertFalse(a.CheckLocationPermission());
        int rc = a.PromptForLocationPermission();
        // The permission request is made with the same code the prompt returned, so the result can
        // be matched back to it.
        assertEquals(rc, shadowOf(a).getLastRequestedPermission().requestCode);
        // The grant is made in the shadow before the callback, since the callback's arguments
        // alone don't change what CheckLocationPermission sees.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(rc, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("OnPromptForLocationPermComplete " + rc, Host.LastReport());
        assertTrue(a.CheckLocationPermission());
        assertFalse(a.CheckNotifyPermission());
        rc = a.PromptForNotifyPermission();
        // Empty permission and result arrays still lead to the completion report, keyed by the
        // request code alone.
        a.onRequestPermissionsResult(rc, new String[0], new int[0]);
        assertEquals("OnPromptForNotifyPermComplete " + rc, Host.LastReport());

        rc = a.OpenAppPermissions();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The settings screen is aimed at this app through a "package:" address holding its
        // package name.
        assertEquals(Uri.fromParts("package", a.getPackageName(), null), i.getData());
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals("OnOpenAppPermissionsComplete " + rc, Host.LastReport());
        // Registers an external directory so GetMESStorageDirs has one to return below.
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, a.getApplicationInfo().uid, a.getPackageName(), AppOpsManager.MODE_ERRORED);
        // IsMESMode mirrors the app op: 0 while it is MODE_ERRORED, 1 once it is MODE_ALLOWED.
        assertEquals(0, a.IsMESMode());
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, a.getApplicationInfo().uid, a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(1, a.IsMESMode());
        rc = a.PromptForMESMode();
        i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        assertEquals("OnPromptForMESModeComplete " + rc, Host.LastReport());
        assertFalse(a.GetMESStorageDirs().isEmpty());

        // Request codes keep the type in the low byte and wrap their counter back to 1.
        a.m_nNextActivityID = 65535;
        // After 65535 the counter restarts at 1 above the low byte: 9 | (1 << 8) = 265.
        assertEquals(9 | (1 << 8), a.GenerateActivityID(9));
        int n = Host.Log().size();
        a.onActivityResult(7 | (5 << 8), Activity.RESULT_OK, null);
        a.onRequestPermissionsResult(3 | (5 << 8), new String[0], new int[0]);
        // Results for codes 7 | (5 << 8) = 1287 and 3 | (5 << 8) = 1283 add nothing to the log.
        assertEquals(n, Host.Log().size());
    }

    @Test
    public void locationIsReportedUntilAnErrorStopsIt() {
        MainActivity a = Host.Start();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled in the shadow for StartLocationUpdates to return 0.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, a.StartLocationUpdates());
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(48.5);
        loc.setLongitude(9.25);
        loc.setAltitude(400);
        // The report starts with this elapsed-realtime stamp, so it is set to a known value.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        Host.Idle(0);
        // Longitude comes before latitude and then altitude; the last three fields are 0 for this
        // fix.
        assertEquals("OnNewLocation " + loc.getElapsedRealtimeNanos() + " 9.25 48.5 400 0 0 0", Host.LastReport());
        a.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals("OnLocationUpdatesError 1", Host.LastReport());
        assertFalse(a.m_bLocationRunning);
        // After the error stops updates, a further fix adds no new report.
        shadowOf(lm).simulateLocation(loc);
        Host.Idle(0);
        assertEquals("OnLocationUpdatesError 1", Host.LastReport());

        assertEquals(0, a.StartLocationUpdates());
        // A stop from the GNSS status callback gives the same error report and also stops updates.
        a.m_cbGNSSStatusCB.onStopped();
        assertEquals("OnLocationUpdatesError 1", Host.LastReport());
        assertFalse(a.m_bLocationRunning);
    }

    @Test
    public void execStateTakesAndReleasesEachLockOnce() {
        MainActivity a = Host.Start();
        a.SetExecState(true, true, true, "work");
        // A second identical call must not take the locks again, or the single release below would
        // leave them held.
        a.SetExecState(true, true, true, "work");
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        assertTrue(a.m_WifiLock.isHeld());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        a.SetExecState(false, false, false, "work");
        assertFalse(wl.isHeld());
        assertFalse(a.m_WifiLock.isHeld());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Releasing when nothing is held must not throw.
        a.SetExecState(false, false, false, "work");
        // A screen lock alone still keeps the CPU awake.
        a.SetExecState(false, false, true, "work");
        // With only the screen flag set the wake lock is held again but the wifi lock is not.
        assertTrue(wl.isHeld());
        assertFalse(a.m_WifiLock.isHeld());
    }

    @Test
    public void deviceFactsComeFromTheSystem() {
        MainActivity a = Host.Start();
        ViewConfiguration vc = ViewConfiguration.get(a);
        assertEquals(a.getResources().getDisplayMetrics().densityDpi, a.GetDPI());
        assertEquals(vc.getScaledMinimumFlingVelocity(), a.GetMinFlingPixelsPerSec());
        assertEquals(vc.getScaledMaximumFlingVelocity(), a.GetMaxFlingPixelsPerSec());
        assertEquals(ViewConfiguration.getDoubleTapTimeout(), a.GetDoubleClickMS());
        assertEquals(ViewConfiguration.getLongPressTimeout(), a.GetLongClickMS());
        assertEquals(vc.getScaledTouchSlop(), a.GetTouchSlop());
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        assertEquals(String.valueOf(dfs.getDecimalSeparator()), a.GetLocaleDecimalChar());
        assertEquals(String.valueOf(dfs.getGroupingSeparator()), a.GetLocaleSeparatorChar());
        // The data directory is the app's files directory.
        assertEquals(a.getFilesDir().getAbsolutePath(), a.GetDataDir().toString());
        // The Android SDK level this test runs at is expected to be 35.
        assertEquals(35, MainApplication.GetAndroidVersionInfo());
        List<String> nics = a.EnumNetworkInterfaces();
        // Interface names and their addresses sit in one flat list, here the loopback name and its
        // address.
        assertTrue(nics.contains("lo") && nics.contains("127.0.0.1"));
        // The list always ends in an empty string.
        assertEquals("", nics.get(nics.size() - 1));
    }

    @Test
    public void linksOpenInAViewer() {
        MainActivity a = Host.Start();
        assertEquals(0, a.LaunchURL("https://example.org/page"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/page", i.getDataString());
        // From here on, starting an activity that nothing resolves throws, so LaunchURL returns 1
        // for an address no viewer takes.
        shadowOf(a.getApplication()).checkActivities(true);
        assertEquals(1, a.LaunchURL("nothing:here"));
    }

    @Test
    public void soundPlaysAndReplacesTheLastOne() {
        // Every data source the shadow player opens reports a 500 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MainActivity a = Host.Start();
        a.PlaySoundBuffer(new byte[1000]);
        MediaPlayer first = a.m_MP;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        a.PlaySoundBuffer(new byte[10]);
        // Playing again ends the previous player and starts a new one in m_MP.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.m_MP).getState());
    }
}
