/*
 * Checks that the package manager resolves the launch intent to MainActivity and that both the
 * application label and the app_name string resource read "darkmx".
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void androidReadsTheAppAsTheManifestAndResourcesSay() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        // If no launcher activity resolves, ri is null and the next line throws a
        // NullPointerException instead of failing the assertion.
        ResolveInfo ri = pm.resolveActivity(pm.getLaunchIntentForPackage(ctx.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
        assertEquals("darkmx", ctx.getApplicationInfo().loadLabel(pm).toString());
        assertEquals("darkmx", ctx.getString(R.string.app_name));
    }
}
