/*
 * Drives the whole app under Robolectric through a shared Host helper, which starts the activity,
 * pumps the looper, taps views, records canvas drawing and keeps a log of what reaches the core.
 * Each test builds fresh objects and checks a single area: the start screen and its Add button,
 * the timer and idle scheduling, lifecycle reports, the back key, quitting, the crash handler, the
 * foreground service notification and notification clicks. ExitStatus lets the quit test observe a
 * System.exit call as a returned status instead of ending the JVM.
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Start, scheduler, lifecycle reports, back, quit, crash report, service, notification click. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startBuildsTheStartScreenAndAddAppendsTypedLines() {
        // Host.Start gives a running MainActivity; by then it has asked for MainService, installed
        // a default uncaught-exception handler and reported both the app and the activity as
        // created.
        MainActivity a = Host.Start();
        assertEquals(MainService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(a.m_Layout, a.GetRootContainer().GetMainLayout());
        assertTrue(Host.Log().containsAll(java.util.List.of("OnAppCreated", "OnMainActivityCreated")));
        WidgetWindow w = Host.Window(a);
        // The start window holds exactly the edit box, the Add button and an image, in that child
        // order.
        assertEquals(3, w.getChildCount());
        WidgetEditBox edit = Host.Edit(w);
        WidgetButton add = (WidgetButton) w.getChildAt(1);
        assertTrue(w.getChildAt(2) instanceof WidgetImage);
        // The button's top equals the edit box's outer measured height, so the button sits
        // directly below the box with no gap.
        assertEquals(edit.outer_getMeasuredHeight(), add.getTop());

        // Each tap posts work that only runs when the looper is idled, so Idle(0) must follow
        // every tap before the next line is typed.
        for (String line : new String[] {"first line", "second line"}) {
            edit.setText(line);
            Host.Tap(add);
            Host.Idle(0);
        }
        // After the last Add the box is cleared, which shows each tap took the text and emptied
        // the field.
        assertEquals("", edit.getText().toString());
        Host.Recorder c = new Host.Recorder();
        w.draw(c);
        // The recorder logs each text draw as "text <string> @<x>", and both added lines start at
        // x 8.
        assertTrue(c.m_Drawn.toString(), c.m_Drawn.contains("text first line @8") && c.m_Drawn.contains("text second line @8"));
        // The label is centred: with a 100-pixel button and a 30-pixel "Add" it would be logged at
        // @35.
        assertTrue(c.m_Drawn.contains("text Add @" + (add.getWidth() - (int) add.GetWidgetBase().GetPaint().measureText("Add")) / 2));

        // An empty box appends nothing.
        Host.Tap(add);
        Host.Idle(0);
        c = new Host.Recorder();
        w.draw(c);
        // Only the two lines added before are drawn; the empty tap added no third.
        assertEquals(2, c.m_Drawn.stream().filter(s -> s.contains("line")).count());
    }

    @Test
    public void schedulerTicksTakesExtraTurnsAndStopsOnQuit() {
        MainActivity a = Host.Start();
        MainApplication app = (MainApplication) a.getApplication();
        Host.Idle(120);
        // After 120 ms of idling the periodic timer runnable is still queued, so it keeps
        // rescheduling itself.
        assertTrue(app.m_Handler.hasCallbacks(app.m_runTimer));
        WidgetWindow w = Host.Window(a);
        WidgetEditBox edit = Host.Edit(w);
        int h = w.getMeasuredHeight();
        edit.setText("queued");
        Host.Tap(w.getChildAt(1));
        // A tap does not process the text at once; it queues the idle runnable instead.
        assertTrue(app.m_Handler.hasCallbacks(app.m_runIdle));
        app.OnStartQuit();
        // OnStartQuit removes both the timer and the idle runnable from the handler.
        assertFalse(app.m_Handler.hasCallbacks(app.m_runTimer) || app.m_Handler.hasCallbacks(app.m_runIdle));
        Host.Idle(200);
        // With nothing queued, 200 ms of idling leaves the typed text untouched.
        assertEquals("queued", edit.getText().toString());
        app.NeedHighPrioTime();
        Host.Idle(0);
        // NeedHighPrioTime schedules a turn again even after quit, and that turn consumes the
        // queued text.
        assertEquals("", edit.getText().toString());
        // Appending a line may grow the window but never shrinks it.
        assertTrue(w.getMeasuredHeight() >= h);
    }

    @Test
    public void lifecycleIsReported() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ac.get();
        ac.pause().stop();
        int n = Host.Log().size();
        ac.restart().resume();
        // Pausing and stopping reported levels -1 then -2, the last two entries before the
        // restart.
        assertEquals(java.util.List.of("OnProcessLevelChange -1", "OnProcessLevelChange -2"), Host.Log().subList(n - 2, n));
        // Restart and resume then report level 0 three times in all.
        assertEquals(3, Host.Log().subList(n, Host.Log().size()).stream().filter("OnProcessLevelChange 0"::equals).count());
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertTrue(Host.Log().contains("OnDisplayConfigChanged"));
        a.onWindowFocusChanged(true);
        assertTrue(a.IsActive());
        a.onWindowFocusChanged(false);
        assertFalse(a.IsActive());
        a.SetSoftKBDisplaceMode(2);
        // Mode 2 sets ADJUST_PAN and mode 7 sets ADJUST_NOTHING; both keep STATE_UNCHANGED.
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN | LayoutParams.SOFT_INPUT_STATE_UNCHANGED, a.getWindow().getAttributes().softInputMode);
        a.SetSoftKBDisplaceMode(7);
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_NOTHING | LayoutParams.SOFT_INPUT_STATE_UNCHANGED, a.getWindow().getAttributes().softInputMode);
    }

    /**
     * Counts each MinimizeApp call and then runs the real one, so the test sees how many times
     * back minimized the app.
     */
    static class Minimizing extends MainActivity {
        int m_nMinimized;

        @Override
        void MinimizeApp() {
            ++m_nMinimized;
            super.MinimizeApp();
        }
    }

    @Test
    public void backPressMinimizesOncePerPress() {
        Minimizing a = Robolectric.buildActivity(Minimizing.class).setup().get();
        // The key-down is consumed but does nothing; only the key-up minimizes, so a single press
        // counts once.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, a.m_nMinimized);
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, a.m_nMinimized);
        // onBackPressed reaches MinimizeApp as well, raising the count to 2.
        a.onBackPressed();
        assertEquals(2, a.m_nMinimized);
    }

    /**
     * Carries the exit status out of checkExit; extending SecurityException lets it be thrown from
     * the security manager hook.
     */
    static class Exit extends SecurityException {
        final int m_nStatus;

        Exit(int status) {
            m_nStatus = status;
        }
    }

    /** Runs r with System.exit turned into an Exit exception; returns the status, or null. */
    static Integer ExitStatus(Runnable r) {
        // The previous manager is kept so the finally block can put it back and later tests are
        // unaffected.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission allows every other operation, including swapping the
            // manager back, so only exit is intercepted.
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM ends and hands the status to the
                // catch below.
                throw new Exit(status);
            }
        });
        try {
            r.run();
            return null;
        } catch (RuntimeException e) {
            // The Exit may arrive wrapped by the framework code that called exit, so the whole
            // cause chain is searched; anything without an Exit is rethrown.
            for (Throwable t = e; t != null; t = t.getCause())
                if (t instanceof Exit)
                    return ((Exit) t).m_nStatus;
            throw e;
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void quitTearsDownAndExitsWithTheCoreCode() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ac.get();
        MainApplication app = (MainApplication) a.getApplication();
        a.SetExecState(true, false, false, "t");
        // PreTerminate, after SetExecState, releases the wake lock and stops MainService.
        a.PreTerminate();
        assertFalse(a.m_WakeLock.isHeld());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the activity calls System.exit, and ExitStatus turns it into status 0.
        assertEquals(Integer.valueOf(0), ExitStatus(ac::destroy));
        assertFalse(app.CheckForMainActivity());
        // Teardown also leaves the activity unregistered and its layout empty.
        assertEquals(0, a.m_Layout.getChildCount());
    }

    @Test
    public void uncaughtExceptionReachesTheCoreAsParsedText() {
        MainActivity a = Host.Start();
        Exception ex = new RuntimeException("boom", new IllegalStateException("inner"));
        // Calling the installed handler directly passes the exception to the core without crashing
        // the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
        String text = a.ParseException(ex);
        // The parsed text names the inner cause and continues with a blank line and an indent.
        assertTrue(text.contains("java.lang.IllegalStateException: inner\n\n    "));
        // ParseException must give the same text for the same exception, since the report sent
        // from the handler is compared with a second call.
        assertEquals("OnUnhandledJavaException " + text, Host.LastReport());
    }

    @Test
    public void serviceShowsUpdatesAndRemovesTheOngoingNotification() {
        ServiceController<MainService> sc = Robolectric.buildService(MainService.class);
        // The shadow makes the first startForeground throw, which the service survives.
        shadowOf(sc.get()).setThrowInStartForeground(new IllegalStateException("not now"));
        MainService s = sc.create().get();
        MainApplication app = (MainApplication) s.getApplication();
        assertTrue(app.CheckForMainService());
        assertTrue(Host.Log().contains("OnMainServiceCreated"));
        // The first startForeground failed, so the next call tries again.
        assertFalse(s.m_bForeground);
        // A 2x2 all-zero pixel array is enough for an icon bitmap.
        Bitmap bmp = WidgetDrawing.BuildBitmap(new int[4], 2, 2);
        shadowOf(s).setThrowInStartForeground(null);
        // With the throw cleared, SetupStatusIcon retries startForeground, succeeds and returns
        // true.
        assertTrue(s.SetupStatusIcon(1, 1, bmp, "darkmx", "Running", "status", "Status"));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("darkmx", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification goes to channel "status_ongoing" at default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("status_ongoing").getImportance());

        assertTrue(s.SetupStatusIcon(1, 0, bmp, "", "Busy", "status", "Status"));
        // The update replaces notification id 103, and an empty title leaves no title extra at
        // all.
        n = shadowOf(nm).getNotification(103);
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Busy", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        s.DestroyStatusIcon();
        assertTrue(shadowOf(s).isForegroundStopped());
        assertFalse(s.m_bForeground);
        // A second DestroyStatusIcon with nothing shown must not throw.
        s.DestroyStatusIcon();

        // With an activity registered the service goes without ending the process.
        app.RegisterMainActivity();
        // Destroying the service with an activity registered clears the service registration and
        // returns normally.
        sc.destroy();
        assertFalse(app.CheckForMainService());
        app.UnregisterMainService();
        // Unregistering a service that is already gone is harmless.
        assertFalse(app.CheckForMainService());
    }

    @Test
    public void notificationClickStartsTheActivityWhenNoneIsRegistered() {
        // The "trayobj" extra carries the id of the clicked tray object, here 5.
        Intent i = new Intent().putExtra("trayobj", 5L);
        NotificationClickActivity n = Robolectric.buildActivity(NotificationClickActivity.class, i).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
        assertTrue(n.isFinishing());
        // With no activity registered, the click starts MainActivity, finishes the trampoline and
        // reports id 5.
        assertTrue(Host.Log().contains("OnNotificationClicked 5"));

        ((MainApplication) n.getApplication()).RegisterMainActivity();
        n = Robolectric.buildActivity(NotificationClickActivity.class, new Intent()).create().get();
        // Once an activity is registered, no activity is started, and a missing extra is reported
        // as 0.
        assertNull(shadowOf(n).getNextStartedActivity());
        assertTrue(Host.Log().contains("OnNotificationClicked 0"));
    }
}
