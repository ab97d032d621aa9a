// native-lib's motion logic: VelocityTracker2, FlingAnimator and WidgetDrawing.CalcASEScroll.

#include <jni.h>
#include <cmath>
#include <cstdint>
#include <vector>

namespace {

// Two ints in one long: a high, b low.
jlong PackPair(int a, int b)
{
	return (jlong)(((uint64_t)(uint32_t)a << 32) | (uint32_t)b);
}

struct Sample
{
	jlong	m_uqTime;
	int		m_nX;
	int		m_nY;
};

struct VelocityTracker2
{
	std::vector<Sample>	m_Samples;
	int					m_nBaseX = 0;
	int					m_nBaseY = 0;
};

// Samples older than this, before the time asked about, are left out of the speed.
const jlong	kVelocityWindowMS = 100;

// Constant deceleration of a fling, in pixels per second squared.
const double	kFlingDeceleration = 4000.0;

struct FlingAnimator
{
	double	m_dStartX = 0, m_dStartY = 0;
	double	m_dDirX = 0, m_dDirY = 0;		// unit vector of the move
	double	m_dSpeed = 0;					// pixels per second at the start
	double	m_dDuration = 0;				// seconds until it stops
	jlong	m_uqStartTime = 0;
	int		m_nX = 0, m_nY = 0;

	// Distance covered t seconds after the start.
	double Distance(double t) const
	{
		if(t > m_dDuration)
			t = m_dDuration;
		if(t < 0)
			t = 0;
		return m_dSpeed*t - kFlingDeceleration*t*t/2.0;
	}
	int PosX(double t) const { return (int)std::lround(m_dStartX + m_dDirX*Distance(t)); }
	int PosY(double t) const { return (int)std::lround(m_dStartY + m_dDirY*Distance(t)); }
	jlong FinalTime() const { return m_uqStartTime + (jlong)std::lround(m_dDuration*1000.0); }
};

// Marquee speed in pixels per second.
const jlong	kASESpeed = 40;

}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_torleno_darkmx_VelocityTracker2_NewVelocityTracker(JNIEnv*, jclass)
{
	return (jlong)(intptr_t)new VelocityTracker2();
}

JNIEXPORT void JNICALL Java_com_torleno_darkmx_VelocityTracker2_DeleteVelocityTracker(JNIEnv*, jclass, jlong p)
{
	delete (VelocityTracker2*)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_torleno_darkmx_VelocityTracker2_ResetNative(JNIEnv*, jobject, jlong obj)
{
	((VelocityTracker2*)(intptr_t)obj)->m_Samples.clear();
}

JNIEXPORT void JNICALL Java_com_torleno_darkmx_VelocityTracker2_ResetPosNative(JNIEnv*, jobject, jlong obj, jint x, jint y)
{
	VelocityTracker2* p = (VelocityTracker2*)(intptr_t)obj;
	p->m_nBaseX = x;
	p->m_nBaseY = y;
}

JNIEXPORT void JNICALL Java_com_torleno_darkmx_VelocityTracker2_AddMovementNative(JNIEnv*, jobject, jlong obj, jlong eventtime, jint x, jint y)
{
	VelocityTracker2* p = (VelocityTracker2*)(intptr_t)obj;
	p->m_Samples.push_back({eventtime, x - p->m_nBaseX, y - p->m_nBaseY});
}

// Speed between the first and the last sample of the window that ends at uqCurTime.
JNIEXPORT jlong JNICALL Java_com_torleno_darkmx_VelocityTracker2_CalcVelocityNative(JNIEnv*, jobject, jlong obj, jlong uqCurTime)
{
	VelocityTracker2* p = (VelocityTracker2*)(intptr_t)obj;
	const Sample* pFirst = nullptr;
	const Sample* pLast = nullptr;
	int nCount = 0;
	for(const Sample& s : p->m_Samples)
	{
		if(s.m_uqTime < uqCurTime - kVelocityWindowMS || s.m_uqTime > uqCurTime)
			continue;
		if(pFirst == nullptr)
			pFirst = &s;
		pLast = &s;
		++nCount;
	}
	if(nCount < 2 || pLast->m_uqTime == pFirst->m_uqTime)
		return 0;
	double dt = (double)(pLast->m_uqTime - pFirst->m_uqTime)/1000.0;
	int vx = (int)std::lround((pLast->m_nX - pFirst->m_nX)/dt);
	int vy = (int)std::lround((pLast->m_nY - pFirst->m_nY)/dt);
	return PackPair(vx, vy);
}

JNIEXPORT jlong JNICALL Java_com_torleno_darkmx_FlingAnimator_NewFlingAnimator(JNIEnv*, jclass)
{
	return (jlong)(intptr_t)new FlingAnimator();
}

JNIEXPORT void JNICALL Java_com_torleno_darkmx_FlingAnimator_DeleteFlingAnimator(JNIEnv*, jclass, jlong p)
{
	delete (FlingAnimator*)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_torleno_darkmx_FlingAnimator_StartNative(JNIEnv*, jobject, jlong obj, jint startX, jint startY, jint Vx, jint Vy, jlong uqCurTime)
{
	FlingAnimator* p = (FlingAnimator*)(intptr_t)obj;
	p->m_dStartX = startX;
	p->m_dStartY = startY;
	p->m_dSpeed = std::hypot((double)Vx, (double)Vy);
	p->m_dDirX = p->m_dSpeed > 0 ? Vx/p->m_dSpeed : 0;
	p->m_dDirY = p->m_dSpeed > 0 ? Vy/p->m_dSpeed : 0;
	p->m_dDuration = p->m_dSpeed/kFlingDeceleration;
	p->m_uqStartTime = uqCurTime;
	p->m_nX = startX;
	p->m_nY = startY;
}

JNIEXPORT jboolean JNICALL Java_com_torleno_darkmx_FlingAnimator_UpdateNative(JNIEnv*, jobject, jlong obj, jlong uqCurTime)
{
	FlingAnimator* p = (FlingAnimator*)(intptr_t)obj;
	double t = (uqCurTime - p->m_uqStartTime)/1000.0;
	p->m_nX = p->PosX(t);
	p->m_nY = p->PosY(t);
	return uqCurTime < p->FinalTime();
}

JNIEXPORT jint JNICALL Java_com_torleno_darkmx_FlingAnimator_GetXNative(JNIEnv*, jobject, jlong obj)
{
	return ((FlingAnimator*)(intptr_t)obj)->m_nX;
}

JNIEXPORT jint JNICALL Java_com_torleno_darkmx_FlingAnimator_GetYNative(JNIEnv*, jobject, jlong obj)
{
	return ((FlingAnimator*)(intptr_t)obj)->m_nY;
}

JNIEXPORT jint JNICALL Java_com_torleno_darkmx_FlingAnimator_GetFinalXNative(JNIEnv*, jobject, jlong obj)
{
	FlingAnimator* p = (FlingAnimator*)(intptr_t)obj;
	return p->PosX(p->m_dDuration);
}

JNIEXPORT jint JNICALL Java_com_torleno_darkmx_FlingAnimator_GetFinalYNative(JNIEnv*, jobject, jlong obj)
{
	FlingAnimator* p = (FlingAnimator*)(intptr_t)obj;
	return p->PosY(p->m_dDuration);
}

JNIEXPORT jlong JNICALL Java_com_torleno_darkmx_FlingAnimator_GetFinalTimeNative(JNIEnv*, jobject, jlong obj)
{
	return ((FlingAnimator*)(intptr_t)obj)->FinalTime();
}

// iWidth is the box's width, iParentWidth the box's height (the gap between the two copies) and
// iStartX the line's width. Returns the second copy's x high and the first copy's x low.
JNIEXPORT jlong JNICALL Java_com_torleno_darkmx_WidgetDrawing_CalcASEScroll(JNIEnv* env, jclass, jint iWidth, jint iParentWidth, jint iStartX)
{
	jclass clsClock = env->FindClass("android/os/SystemClock");
	jlong uqNow = env->CallStaticLongMethod(clsClock, env->GetStaticMethodID(clsClock, "uptimeMillis", "()J"));
	env->DeleteLocalRef(clsClock);

	jlong uqPeriod = (jlong)iStartX + (iParentWidth > 0 ? iParentWidth : 0);
	if(uqPeriod <= 0)
		return 0;
	int nFirst = -(int)((uqNow*kASESpeed/1000) % uqPeriod);
	int nSecond = nFirst + (int)uqPeriod;
	if(nSecond >= iWidth)
		nSecond = 0;
	return PackPair(nSecond, nFirst);
}

}
