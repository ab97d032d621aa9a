/*
 * Wraps a native velocity tracker behind a handle that is allocated in the constructor and freed
 * in finalize. It feeds the tracker touch samples from MotionEvents and asks it for a velocity at
 * a given time.
 */
package com.torleno.darkmx;

import android.view.MotionEvent;

public class VelocityTracker2 {
    static native long NewVelocityTracker();
    static native void DeleteVelocityTracker(long p);
    public VelocityTracker2()
    {
        m_uqObj = NewVelocityTracker();
    }
    @Override
    protected void finalize() throws Throwable {
        DeleteVelocityTracker(m_uqObj);
        super.finalize();
    }
    public void Reset()
    {
        ResetNative(m_uqObj);
    }
    public void AddMovement(MotionEvent ev)
    {
        switch(ev.getActionMasked()) {
            // A new touch discards earlier samples and sets the start position before recording
            // the first point.
            case MotionEvent.ACTION_DOWN:
                Reset();
                ResetPos((int) ev.getX(), (int) ev.getY());
                AddMovementNative(m_uqObj, ev.getEventTime(), (int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched historical samples are fed oldest first, before the current point, so
                // the native side receives points in time order. Other actions are not recorded.
                for (int i = 0;i<ev.getHistorySize(); ++i) {
                    AddMovementNative(m_uqObj, ev.getHistoricalEventTime(i), (int) ev.getHistoricalX(i), (int) ev.getHistoricalY(i));
                }
                AddMovementNative(m_uqObj, ev.getEventTime(), (int) ev.getX(), (int) ev.getY());
                break;
        }
    }
    public void ResetPos(int x,int y)
    {
        ResetPosNative(m_uqObj,x,y);
    }
    public long CalcVelocity(long uqCurTime)
    {
        return CalcVelocityNative(m_uqObj,uqCurTime);
    }
    long m_uqObj;
    native void ResetNative(long obj);
    native void ResetPosNative(long obj,int x,int y);
    native void AddMovementNative(long obj,long eventtime,int x,int y);
    native long CalcVelocityNative(long obj,long uqCurTime);
}
