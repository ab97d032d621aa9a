package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The window, popups, button/image/box widgets, touch and key input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    @Test
    public void windowIsMeasuredLaidOutAndDrawnByNative() {
        MainActivity a = Host.Start();
        WidgetWindow w = Host.Window(a);
        assertEquals(a.m_Layout.getWidth(), w.getWidth());
        assertEquals(w.GetWindowW(), w.getWidth());
        assertEquals(a.getWindow().getDecorView().getWidth(), w.GetOuterWindowW());
        assertEquals(0, w.GetWindowScrollY());
        long m = w.GetMetrics();
        assertTrue((int) m > 0 && (m >> 32) > 0);
        assertTrue((w.GetMetricsForFont("sans-serif", 40, true) >> 32) > (m >> 32));
        assertEquals(0xFFF4F4F4, w.getSolidColor());
        Host.Recorder c = new Host.Recorder();
        w.draw(c);
        assertEquals("fill fff4f4f4", c.m_Drawn.get(0));

        WidgetWindow other = new WidgetWindow(a.GetRootContainer(), 40, null);
        Host.Idle(0);
        assertFalse(w.isShown());
        w.Activate();
        Host.Idle(0);
        assertTrue(w.isShown());
        assertFalse(other.isShown());
    }

    @Test
    public void popupRoutesOutsideTouchesAndClosesOutsideAll() {
        MainActivity a = Host.Start();
        WidgetWindow main = Host.Window(a);
        WidgetWindow outer = new WidgetWindow(a.GetRootContainer(), 50, main);
        outer.Popup(0, 0, 200, 200, false);
        WidgetWindow inner = new WidgetWindow(a.GetRootContainer(), 51, outer);
        inner.Popup(100, 100, 50, 50, false);
        Host.Idle(0);
        PopupWindow p = inner.m_Popup;
        assertTrue(p.isShowing());
        // At a point of the outer popup: the touch goes there and the inner one stays.
        p.getContentView().getRootView().dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_DOWN, -90, -90));
        assertTrue(p.isShowing());
        assertTrue(Host.Log().contains("Pointer 50 -1 10 10"));
        // Outside every popup: the inner one is asked to close, and the core destroys it.
        p.getContentView().getRootView().dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_DOWN, 150, 150));
        assertFalse(p.isShowing());
        assertNull(inner.m_Popup);
        assertEquals(0, inner.GetWidgetBase().GetIWidget());
        PopupWindow q = outer.m_Popup;
        outer.Destroy();
        assertFalse(q.isShowing());
    }

    @Test
    public void boxButtonAndImageAreLaidOutDrawnAndDestroyed() {
        MainActivity a = Host.Start();
        WidgetWindow w = Host.Window(a);
        WidgetBox box = new WidgetBox(w.GetContainer(), 20);
        WidgetButton b = new WidgetButton(box.GetContainer(), 21);
        WidgetImage img = new WidgetImage(box.GetContainer(), 22);
        Host.Idle(0);
        assertEquals(w.getChildAt(2).getBottom(), box.getTop());
        assertEquals(b.getHeight(), img.getTop());
        assertEquals(b.getHeight() + img.getHeight(), box.getHeight());
        int h = b.getHeight();
        b.SetFont("serif", 30, true);
        w.requestLayout();
        Host.Idle(0);
        assertTrue(b.getHeight() > h);

        Host.Recorder c = new Host.Recorder();
        b.draw(c);
        img.draw(c);
        img.setEnabled(false);
        img.draw(c);
        c.m_Drawn.removeIf(d -> d.startsWith("text"));
        assertEquals("[fill ffd6dce8, frame ff7080a0, bitmap enabled, bitmap disabled]", c.m_Drawn.toString());

        img.Destroy();
        b.Destroy();
        box.Destroy();
        assertEquals(0, b.GetWidgetBase().GetIWidget());
        assertNull(box.getParent());
        assertEquals(3, w.getChildCount());
    }

    @Test
    public void touchesClickAndKeysFocusAndKeyboardFollowTheCore() {
        MainActivity a = Host.Start();
        WidgetWindow w = Host.Window(a);
        WidgetButton b = new WidgetButton(w.GetContainer(), 60);
        Host.Idle(0);
        Host.Tap(b);
        assertTrue(Host.Log().contains("Click 60"));
        // Up outside, or a cancel, does not click.
        int n = Host.Log().size();
        b.dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_DOWN, 5, 5));
        b.dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_UP, -5, 5));
        b.dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_DOWN, 5, 5));
        b.dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_CANCEL, 5, 5));
        assertFalse(Host.Log().subList(n, Host.Log().size()).contains("Click 60"));

        // Split moves: each historical sample, then the current one as 3 and as 0.
        b.GetWidgetBase().SetWantDetailedMouseMoves(true);
        MotionEvent move = Host.Touch(MotionEvent.ACTION_MOVE, 6, 7);
        move.addBatch(move.getEventTime() + 5, 8, 9, 1, 1, 0);
        b.dispatchTouchEvent(move);
        n = Host.Log().size();
        assertEquals(java.util.List.of("Pointer 60 3 6 7", "Pointer 60 3 8 9", "Pointer 60 0 8 9"), Host.Log().subList(n - 3, n));

        // Multi-touch: a second pointer's down and up, then the first's up clicks.
        b.GetWidgetBase().SetIsMultiTouch();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = pc[0].y = 5;
        pc[1].x = pc[1].y = 9;
        b.dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_DOWN, 5, 5));
        assertTrue(b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0)));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        n = Host.Log().size();
        b.dispatchTouchEvent(Host.Touch(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(java.util.List.of("Pointer 60 11 5 5", "Pointer 60 12 5 5"), Host.Log().subList(n - 2, n));
        assertEquals("Click 60", Host.LastReport());

        // Keyboard follows focus; ENTER clicks the focused button, other keys are not handled.
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        b.GetWidgetBase().SetNeedKB(true, true, 0, 0);
        assertTrue(b.requestFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        n = Host.Log().size();
        assertTrue(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("Click 60", Host.Log().get(n));
        assertFalse(b.GetWidgetBase().HandleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        b.clearFocus();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(b.GetWidgetBase().HandleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
    }
}
