package com.torleno.darkmx;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds one child, the window, and scrolls it on both axes with scrollTo. A drag past the touch
 * slop takes the gesture from the child; a fast release flings on.
 */
public class TwoDScrollView extends ViewGroup {
    int m_nMeasureMode = 0;
    VelocityTracker2 m_Tracker = new VelocityTracker2();
    FlingAnimator m_Fling = new FlingAnimator();
    int m_nFromX, m_nFromY, m_nToX, m_nToY;
    long m_uqSmoothStart;
    boolean m_bFlinging = false;
    boolean m_bBlockDrag = false;
    boolean m_bButtonDown = false;
    boolean m_bDragging = false;
    int m_nClickSerial = 0;
    float m_fDownX, m_fDownY, m_fLastX, m_fLastY;
    int m_nTouchSlop;
    int m_nMinFling;
    int m_nMaxFling;

    public TwoDScrollView(Context c) {
        super(c);
        setLayoutTransition(null);
        ViewConfiguration vc = ViewConfiguration.get(c);
        m_nTouchSlop = vc.getScaledTouchSlop();
        m_nMinFling = vc.getScaledMinimumFlingVelocity();
        m_nMaxFling = vc.getScaledMaximumFlingVelocity();
    }

    /**
     * 1 measures the child unbounded, each spec still carrying this view's size; 0 measures it to
     * this view's size.
     */
    public void setMeasureMode(int mode) {
        m_nMeasureMode = mode;
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        int w = MeasureSpec.getSize(wms);
        int h = MeasureSpec.getSize(hms);
        if (getChildCount() == 0) {
            setMeasuredDimension(resolveSize(0, wms), resolveSize(0, hms));
            return;
        }
        View c = getChildAt(0);
        int mode = m_nMeasureMode == 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
        c.measure(MeasureSpec.makeMeasureSpec(w, mode), MeasureSpec.makeMeasureSpec(h, mode));
        setMeasuredDimension(resolveSize(c.getMeasuredWidth(), wms), resolveSize(c.getMeasuredHeight(), hms));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0)
            return;
        View c = getChildAt(0);
        c.layout(0, 0, c.getMeasuredWidth(), c.getMeasuredHeight());
        ScrollToClamped(getScrollX(), getScrollY());
    }

    int GetMaxX() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
    }

    int GetMaxY() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
    }

    void ScrollToClamped(int x, int y) {
        scrollTo(Math.max(0, Math.min(x, GetMaxX())), Math.max(0, Math.min(y, GetMaxY())));
    }

    static long Pack(int x, int y) {
        return (((long) x) << 32) | (((long) y) & 0xFFFFFFFFL);
    }

    /**
     * Scrolls by dx, dy as far as the edges allow and returns how far it moved (x high, y low).
     */
    public long ScrollContent(int dx, int dy) {
        int sx = getScrollX();
        int sy = getScrollY();
        ScrollToClamped(sx + dx, sy + dy);
        return Pack(getScrollX() - sx, getScrollY() - sy);
    }

    /**
     * How far it could scroll from here in the direction of dx and of dy (0 where that is 0).
     */
    public long GetScrollContentMax(int dx, int dy) {
        int mx = dx > 0 ? GetMaxX() - getScrollX() : (dx < 0 ? -getScrollX() : 0);
        int my = dy > 0 ? GetMaxY() - getScrollY() : (dy < 0 ? -getScrollY() : 0);
        return Pack(mx, my);
    }

    public void EnsureChildVisible(View v, boolean dis) {
        EnsureChildRectVisible(v, 0, 0, v.getWidth(), v.getHeight(), dis);
    }

    /**
     * Scrolls the least that brings the rectangle, in v's coordinates, into view. dis jumps at
     * once; otherwise it scrolls there smoothly.
     */
    public void EnsureChildRectVisible(View v, int l, int t, int r, int b, boolean dis) {
        Rect rc = new Rect(l, t, r, b);
        offsetDescendantRectToMyCoords(v, rc);
        int x = getScrollX();
        int y = getScrollY();
        if (rc.right > x + getWidth())
            x = rc.right - getWidth();
        if (rc.left < x)
            x = rc.left;
        if (rc.bottom > y + getHeight())
            y = rc.bottom - getHeight();
        if (rc.top < y)
            y = rc.top;
        x = Math.max(0, Math.min(x, GetMaxX()));
        y = Math.max(0, Math.min(y, GetMaxY()));
        StopScrolling();
        if (dis) {
            scrollTo(x, y);
            return;
        }
        m_nFromX = getScrollX();
        m_nFromY = getScrollY();
        m_nToX = x;
        m_nToY = y;
        m_uqSmoothStart = SystemClock.uptimeMillis();
        postOnAnimation(m_runSmooth);
    }

    void StopScrolling() {
        m_bFlinging = false;
        removeCallbacks(m_runFling);
        removeCallbacks(m_runSmooth);
    }

    public void BlockDrag(boolean bBlock) {
        m_bBlockDrag = bBlock;
    }

    public boolean IsButtonDown() {
        return m_bButtonDown;
    }

    /**
     * Goes up by one each time a drag takes a gesture over, so a click can tell it was dragged.
     */
    public int GetClickSerial() {
        return m_nClickSerial;
    }

    /**
     * Vertical fading edges h pixels long, 0 for none, in the child's solid colour.
     */
    public void SetVEdgeFade(int h) {
        setVerticalFadingEdgeEnabled(h > 0);
        setFadingEdgeLength(h);
    }

    @Override
    public int getSolidColor() {
        return getChildCount() == 0 ? 0 : getChildAt(0).getSolidColor();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getChildCount() == 0 ? getHeight() : getChildAt(0).getHeight();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return getChildCount() == 0 ? getWidth() : getChildAt(0).getWidth();
    }

    Runnable m_runFling = new Runnable() {
        @Override
        public void run() {
            if (!m_bFlinging)
                return;
            m_bFlinging = m_Fling.Update(SystemClock.uptimeMillis());
            ScrollToClamped(m_Fling.GetX(), m_Fling.GetY());
            if (m_bFlinging)
                postOnAnimation(this);
        }
    };

    /**
     * Eases out from where it was to where EnsureChildRectVisible asked, in a quarter second.
     */
    Runnable m_runSmooth = new Runnable() {
        @Override
        public void run() {
            float f = Math.min(1f, (SystemClock.uptimeMillis() - m_uqSmoothStart) / 250f);
            f = 1 - (1 - f) * (1 - f);
            ScrollToClamped(m_nFromX + Math.round((m_nToX - m_nFromX) * f), m_nFromY + Math.round((m_nToY - m_nFromY) * f));
            if (f < 1)
                postOnAnimation(this);
        }
    };

    /**
     * Every event passes here once, so the tracker sees each one; the drag itself follows the
     * finger from here too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        m_Tracker.AddMovement(ev);
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                StopScrolling();
                m_bButtonDown = true;
                m_bDragging = false;
                m_fDownX = m_fLastX = x;
                m_fDownY = m_fLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!m_bDragging && !m_bBlockDrag && (Math.abs(x - m_fDownX) > m_nTouchSlop || Math.abs(y - m_fDownY) > m_nTouchSlop)) {
                    m_bDragging = true;
                    ++m_nClickSerial;
                }
                if (m_bDragging) {
                    ScrollContent((int) (m_fLastX - x), (int) (m_fLastY - y));
                    m_fLastX = x;
                    m_fLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_bDragging) {
                    long v = m_Tracker.CalcVelocity(ev.getEventTime());
                    int vx = Math.max(-m_nMaxFling, Math.min((int) (v >> 32), m_nMaxFling));
                    int vy = Math.max(-m_nMaxFling, Math.min((int) v, m_nMaxFling));
                    if (Math.hypot(vx, vy) > m_nMinFling) {
                        // The content follows the finger, so the scroll moves against it.
                        m_Fling.Start(getScrollX(), getScrollY(), -vx, -vy, ev.getEventTime());
                        m_bFlinging = true;
                        postOnAnimation(m_runFling);
                    }
                }
                m_bButtonDown = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                m_bButtonDown = false;
                break;
        }
        boolean bHandled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
            m_bDragging = false;
        return bHandled || m_bDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return m_bDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
