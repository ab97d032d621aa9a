/*
 * Loads the native library, then drives the native core from the main thread. A timer runnable
 * reposts itself every 50 ms and calls the native high- and idle-priority hooks. Whenever a hook
 * returns true, one extra run of that hook is queued: the high one at the front of the queue, the
 * idle one at the back. OnStartQuit stops all three runnables. The class also counts registered
 * main activities and services, so other components can check whether one is alive.
 */
package com.torleno.darkmx;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class MainApplication extends Application {

    static {
        // Runs when the class is first loaded, before onCreate, so the native methods declared
        // below can resolve in the loaded library.
        System.loadLibrary("native-lib");
    }

    Handler m_Handler;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ma","app onCreate");

        m_Handler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        // The handler must exist before this first post. m_runTimer then reposts itself, giving a
        // steady 50 ms tick until OnStartQuit removes it.
        m_Handler.postDelayed(m_runTimer,50);

        OnAppCreated();
    }

    public Handler GetHandler(){return m_Handler;}
    Runnable m_runTimer = new Runnable() {
        @Override
        public void run() {
            if(OnHighPrioTime())
                NeedHighPrioTime();
            if(OnIdlePrioTime())
                NeedIdlePrioTime();
            m_Handler.postDelayed(m_runTimer,50);
        }
    };
    Runnable m_runIdle = new Runnable() {
        @Override
        public void run() {
            if(OnIdlePrioTime())
                NeedIdlePrioTime();
        }
    };
    Runnable m_runHigh = new Runnable() {
        @Override
        public void run() {
            if(OnHighPrioTime())
                NeedHighPrioTime();
        }
    };
    public void NeedIdlePrioTime()
    {
         m_Handler.post(m_runIdle);
    }
    public void NeedHighPrioTime()
    {
        // Jumps ahead of messages already queued, unlike NeedIdlePrioTime, which appends to the
        // end.
        m_Handler.postAtFrontOfQueue(m_runHigh);
    }
    public void OnStartQuit()
    {
        // Removes every pending post of the tick and of both extra runs from the main queue.
        m_Handler.removeCallbacks(m_runTimer);
        m_Handler.removeCallbacks(m_runHigh);
        m_Handler.removeCallbacks(m_runIdle);
    }
    public void OnFinalQuit()
    {

    }


    @Override
    public void onTerminate() {
        Log.i("ma","app onTerminate");
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("ma","app onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        TrimAppMemory();
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    int m_nMainAcitivtyCount = 0;
    int m_nMainServiceCount = 0;
    public native void OnAppCreated();
    public native void TrimAppMemory();
    public native boolean OnHighPrioTime();
    public native boolean OnIdlePrioTime();
    static int GetAndroidVersionInfo()
    {
        return Build.VERSION.SDK_INT;
    }
    public void UnregisterMainActivity()
    {
        // Clamps at zero, so an unmatched unregister leaves the count at 0 rather than negative.
        if(m_nMainAcitivtyCount>0)
            m_nMainAcitivtyCount-=1;
    }
    public void RegisterMainActivity()
    {
        m_nMainAcitivtyCount+=1;
    }
    public boolean CheckForMainActivity()
    {
        return m_nMainAcitivtyCount>0;
    }
    public void UnregisterMainService()
    {
        if(m_nMainServiceCount>0)
            m_nMainServiceCount-=1;
    }
    public void RegisterMainService()
    {
        m_nMainServiceCount+=1;
    }
    public boolean CheckForMainService()
    {
        return m_nMainServiceCount>0;
    }

}
