/*
 * Checks TwoDScrollView and the native scroll calls of WidgetWindow by driving real touch events
 * and the looper clock, then checks VelocityTracker2 and FlingAnimator on fixed samples, and
 * finally that WidgetDrawing.DrawText shifts a too-wide line over time. The window test first
 * grows the content past the screen so there is room to scroll, then drags, flings, clamps at the
 * edges, makes a rectangle visible and blocks dragging, each step starting from where the last
 * left the scroll.
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** TwoDScrollView and its motion natives, and DrawText's scroll effect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollTest {
    static MotionEvent At(int action, float x, float y) {
        return Host.Touch(action, x, y);
    }

    @Test
    public void windowDragsFlingsAndKeepsWithinItsEdges() {
        MainActivity a = Host.Start();
        WidgetWindow w = Host.Window(a);
        TwoDScrollView sv = (TwoDScrollView) w.getParent();
        WidgetEditBox edit = Host.Edit(w);
        // Setting a long line and tapping child 1 each round grows the window until it is wider
        // and taller than its scroll view; maxX and maxY are then the furthest scroll offsets.
        for (int i = 0; i < 40; ++i) {
            edit.setText("line " + i + " of the window, long enough to be wider than the screen it is on");
            Host.Tap(w.getChildAt(1));
            Host.Idle(0);
        }
        int maxX = w.getWidth() - sv.getWidth(), maxY = w.getHeight() - sv.getHeight();
        assertTrue(maxX > 0 && maxY > 200);

        // A drag past the slop takes the gesture and the content follows the finger.
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_DOWN, 200, 300));
        assertTrue(sv.IsButtonDown());
        // The move of (-10, -100) is past the touch slop, so the content follows the finger by 10
        // and 100.
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_MOVE, 190, 200));
        assertEquals(1, w.GetClickSerial());
        assertEquals(10, sv.getScrollX());
        assertEquals(100, sv.getScrollY());
        // Waiting 500 ms before lifting leaves no recent movement, so there is no fling and the
        // scroll stays at 100.
        Host.Idle(500);
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_UP, 190, 200));
        assertFalse(sv.IsButtonDown());
        Host.Idle(1000);
        assertEquals(100, sv.getScrollY());

        // A quick flick flings on after the finger lifts and stops at the edge.
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_DOWN, 100, 400));
        // Moves of 50 px every 10 ms make a fast upward flick whose fling carries on after
        // ACTION_UP.
        for (int y = 350; y >= 200; y -= 50) {
            Host.Idle(10);
            sv.dispatchTouchEvent(At(MotionEvent.ACTION_MOVE, 100, y));
        }
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_UP, 100, 200));
        int y0 = sv.getScrollY();
        Host.Idle(50);
        assertTrue(sv.getScrollY() > y0);
        Host.Idle(3000);
        assertEquals(maxY, sv.getScrollY());

        // Held at the edges.
        assertEquals(((long) -10 << 32) | (-maxY & 0xFFFFFFFFL), w.ScrollContent(-10000, -10000));
        assertEquals(0, w.ScrollContent(-5, -5));
        // With (3, 3) the result packs maxX and maxY; with (-3, 0) it is 0.
        assertEquals(((long) maxX << 32) | maxY, w.GetScrollContentMax(3, 3));
        assertEquals(0, w.GetScrollContentMax(-3, 0));

        // The least scroll that shows the rectangle; smoothly, or at once.
        View img = w.getChildAt(2);
        // The rectangle 0,0,10,400 is in img's coordinates; the least scroll that shows it aligns
        // its bottom with the viewport's bottom, which is img.getTop() + 400 - height once the
        // smooth scroll ends.
        w.EnsureChildRectVisible(img, 0, 0, 10, 400, false);
        Host.Idle(100);
        assertTrue(sv.getScrollY() > 0);
        Host.Idle(1000);
        assertEquals(img.getTop() + 400 - sv.getHeight(), sv.getScrollY());
        w.ScrollContent(0, 10000);
        w.EnsureChildVisible(img, true);
        // From the bottom, showing img scrolls up to its top, with no looper idling in between.
        assertEquals(img.getTop(), sv.getScrollY());

        // BlockDrag keeps the gesture with the child.
        w.BlockDrag(true);
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_DOWN, 100, 300));
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_MOVE, 100, 100));
        sv.dispatchTouchEvent(At(MotionEvent.ACTION_UP, 100, 100));
        // With dragging blocked the same drag leaves the scroll where it was, while the click
        // serial still rises to 2.
        assertEquals(img.getTop(), sv.getScrollY());
        assertEquals(1 + 1, w.GetClickSerial());

        w.SetVEdgeFade(12);
        assertTrue(sv.isVerticalFadingEdgeEnabled());
        assertEquals(12, sv.getVerticalFadingEdgeLength());
        // The scroll view takes the window's solid color for its fading edge.
        assertEquals(w.getSolidColor(), sv.getSolidColor());
    }

    @Test
    public void velocityAndFlingFollowKnownSamples() {
        VelocityTracker2 vt = new VelocityTracker2();
        vt.AddMovement(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        for (int t = 200; t <= 260; t += 20)
            vt.AddMovement(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, t - 200, 900 - (t - 200) / 2f, 0));
        // Only the samples of the last 100 ms count: 60 px right and 30 up in 60 ms.
        assertEquals(((long) 1000 << 32) | (-500 & 0xFFFFFFFFL), vt.CalcVelocity(270));
        // At 1000 no sample is recent, so the velocity is 0.
        assertEquals(0, vt.CalcVelocity(1000));

        FlingAnimator f = new FlingAnimator();
        // The expected values fit a constant deceleration of 4000 px/s²: 4000 px/s stops after 1 s
        // at 4000²/(2·4000) = 2000 px, so at t 1500 x is 2000 - 500 = 1500, and Update returns
        // false once past the end.
        f.Start(0, 0, 4000, 0, 1000);
        assertEquals(2000, f.GetFinalX());
        assertEquals(2000, f.GetFinalTime());
        assertTrue(f.Update(1500));
        assertEquals(1500, f.GetX());
        assertFalse(f.Update(2500));
        assertEquals(2000, f.GetX());
        // Speed is √(3000² + 4000²) = 5000 px/s, so the fling lasts 1.25 s over 3125 px, split as
        // -1875 in x and 2500 in y.
        f.Start(10, 10, -3000, 4000, 0);
        assertEquals(10 - 1875, f.GetFinalX());
        assertEquals(10 + 2500, f.GetFinalY());
        assertEquals(1250, f.GetFinalTime());
    }

    @Test
    public void scrollingTextMovesWithTheClock() {
        WidgetBase wb = Host.Window(Host.Start()).GetWidgetBase();
        String s = "a line far too wide for the little box that it is drawn in";
        int[] x = new int[2];
        for (int i = 0; i < 2; ++i) {
            Host.Recorder c = new Host.Recorder();
            wb.m_Canvas = c;
            // The drawn x is parsed from the recorder's "@" field and must not be positive; after
            // 250 ms of clock the next draw starts elsewhere.
            assertTrue(WidgetDrawing.DrawText(wb, s, 0, 0, 100, 20, 0, -1, -1, true, false, false, 0, true, 0, 0, 0) < 0);
            x[i] = Integer.parseInt(c.m_Drawn.get(0).replaceAll(".*@", ""));
            assertTrue(x[i] <= 0);
            Host.Idle(250);
        }
        assertNotEquals(x[0], x[1]);
    }
}
