/*
 * Wraps a native fling animator behind an opaque handle: the constructor allocates it, finalize
 * frees it, and every other method forwards to a native call with that handle. A caller starts a
 * fling from a position and velocity at a given time, then calls Update with later times and reads
 * GetX and GetY for the current position.
 */
package com.torleno.darkmx;

public class FlingAnimator {
	static native long NewFlingAnimator();
	static native void DeleteFlingAnimator(long p);
	public FlingAnimator()
	{
		m_uqObj = NewFlingAnimator();
	}
	@Override
	protected void finalize() throws Throwable {
		DeleteFlingAnimator(m_uqObj);
		super.finalize();
	}
	public void Start(int startX, int startY, int Vx, int Vy,long uqCurTime)
	{
		StartNative(m_uqObj,startX,startY,Vx,Vy,uqCurTime);
	}
	public int GetX()
	{
		return GetXNative(m_uqObj);
	}
	public int GetY()
	{
		return GetYNative(m_uqObj);
	}
	public boolean Update(long uqCurTime)
	{
		return UpdateNative(m_uqObj,uqCurTime);
	}
	public int GetFinalX()
	{
		return GetFinalXNative(m_uqObj);
	}
	public int GetFinalY()
	{
		return GetFinalYNative(m_uqObj);
	}
	public long GetFinalTime()
	{
		return GetFinalTimeNative(m_uqObj);
	}
	long m_uqObj;
	native void StartNative(long obj, int startX, int startY, int Vx, int Vy,long uqCurTime);
	native boolean UpdateNative(long obj, long uqCurTime);
	native int GetXNative(long obj);
	native int GetYNative(long obj);
	native int GetFinalXNative(long obj);
	native int GetFinalYNative(long obj);
	native long GetFinalTimeNative(long obj);
}
