/*
 * Drives the app under Robolectric for the tests: it launches MainActivity through the package's
 * launch intent, advances the main looper, reads the messages logged under the "native" tag, finds
 * the window widget and its edit box in the activity's layout, and sends synthetic taps. Start
 * must run first, since Window and Edit walk the view tree it builds and Log reads what it logs.
 * Recorder is a Canvas whose text, rectangle and bitmap calls become strings a test can compare.
 */
package com.torleno.darkmx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part for the tests: starting the app as a phone does, and reading what it shows. */
final class Host {
    static MainActivity Start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.torleno.darkmx");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the tasks already posted during setup, so the activity's queued start-up work has
        // happened before a test looks at it.
        Idle(0);
        return a;
    }

    static void Idle(long ms) {
        // The main looper runs paused, so queued tasks run only here: the clock advances by ms and
        // every task due by then runs, so 0 runs just what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The native core's reports so far. */
    static List<String> Log() {
        // Built afresh on each call in log order, so earlier reports stay visible alongside new
        // ones.
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("native"))
            l.add(i.msg);
        return l;
    }

    static String LastReport() {
        List<String> l = Log();
        // With nothing yet logged under the tag, the index is -1 and get throws
        // IndexOutOfBoundsException.
        return l.get(l.size() - 1);
    }

    static WidgetWindow Window(MainActivity a) {
        // The window's scroll view is taken as the layout's last child; the casts throw
        // ClassCastException if another view is added after it.
        ViewGroup sv = (ViewGroup) a.m_Layout.getChildAt(a.m_Layout.getChildCount() - 1);
        return (WidgetWindow) sv.getChildAt(0);
    }

    /** The start screen's edit box, which sits in a HorizontalScrollView. */
    static WidgetEditBox Edit(WidgetWindow w) {
        return (WidgetEditBox) ((ViewGroup) w.getChildAt(0)).getChildAt(0);
    }

    static MotionEvent Touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now and metaState is 0, so each event stands alone as
        // the start of its own gesture.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Taps a view in the middle. */
    static void Tap(android.view.View v) {
        // Coordinates are relative to v, so half the width and height hit its center; a view not
        // yet laid out has size 0 and gets the tap at 0,0.
        v.dispatchTouchEvent(Touch(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f));
        v.dispatchTouchEvent(Touch(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f));
    }

    /** A canvas that notes the text, rectangles and bitmaps drawn on it. */
    static class Recorder extends Canvas {
        List<String> m_Drawn = new ArrayList<>();

        Recorder() {
            // The overrides below never call super, so nothing reaches this 400 by 800 bitmap; it
            // only gives the canvas a size.
            super(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String s, float x, float y, Paint p) {
            // x is truncated to an int so a test can parse the number after "@"; y and the paint
            // are not recorded.
            m_Drawn.add("text " + s + " @" + (int) x);
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint p) {
            // FILL gives "fill"; STROKE and FILL_AND_STROKE both give "frame". toHexString drops
            // leading zeros, so 0x00112233 is noted as "112233".
            m_Drawn.add((p.getStyle() == Paint.Style.FILL ? "fill " : "frame ") + Integer.toHexString(p.getColor()));
        }

        @Override
        public void drawBitmap(Bitmap bmp, float x, float y, Paint p) {
            // Any color filter on the paint counts as "disabled", whatever the filter does.
            m_Drawn.add("bitmap " + (p.getColorFilter() != null ? "disabled" : "enabled"));
        }
    }
}
