package com.torleno.darkmx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app from the launcher as a phone would, prints the
 * native core's reports and saves what the screen shows to target/screen.png. Its name keeps it
 * out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.torleno.darkmx");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // A phone creates the service that the activity starts; Robolectric only records it.
        Intent service = shadowOf(a).getNextStartedService();
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native"))
            System.out.println("native: " + item.msg);
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
