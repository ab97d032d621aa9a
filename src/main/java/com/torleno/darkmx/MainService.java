/*
 * Runs as the app's service and can hold a foreground notification for the native core.
 * SetupStatusIcon builds the notification, whose tap opens NotificationClickActivity carrying a
 * native object value. It promotes the service on the first successful call and updates the same
 * notification afterwards, while DestroyStatusIcon drops foreground state and the cached tap
 * intent. Creation and destruction update MainApplication's service count, and destruction ends
 * the process when no main activity is registered.
 */
package com.torleno.darkmx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class MainService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ms","service onCreate="+ m_n);
        ((MainApplication)getApplication()).RegisterMainService();
        ++m_n;
        OnMainServiceCreated();
    }
    @Override
    public void onDestroy() {
        Log.i("ms","service onDestroy="+ m_n);
        super.onDestroy();
        // When no main activity is registered, the process exits here, and the unregister and
        // cleanup below never run.
        if (false == ((MainApplication) getApplication()).CheckForMainActivity()) {
            Log.i("ms","service onDestroy exiting");
            System.exit(0);
        }
        ((MainApplication)getApplication()).UnregisterMainService();
        m_pPI = null;
        m_uqCurIntentObjPtr = 0;

        Log.i("ms", "service onDestroy2="+ m_n);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ms","service onStartCommand "+intent+" "+flags+" "+startId);
        super.onStartCommand(intent, flags, startId);
        // Asks the system not to recreate the service after it kills it.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    int m_n = 0;
    public native void OnMainServiceCreated();
    public native int OnMainServiceDestroyed();

    boolean m_bForeground = false;
    long m_uqCurIntentObjPtr=0;
    PendingIntent m_pPI = null;
    boolean SetupStatusIcon(long uqObj,int nPriority,Bitmap bmp, String sTitle, String sText, String sTClassicChanId,String szTClassicChanName)
    {
        // The tap intent is rebuilt only when none is cached or the object value has changed, so
        // repeated updates for the same object reuse it.
        if(m_pPI==null || uqObj != m_uqCurIntentObjPtr) {
            m_uqCurIntentObjPtr = uqObj;
            Intent clickActIntent = new Intent(getApplicationContext(),NotificationClickActivity.class);
            clickActIntent.putExtra("trayobj",uqObj);
            // Setting the type from the value makes intents for different objects differ under
            // Intent.filterEquals, which ignores extras. Each object therefore gets its own
            // PendingIntent despite the shared request code 0, and FLAG_UPDATE_CURRENT refreshes
            // the extras on a match.
            clickActIntent.setType(""+ uqObj);
            m_pPI = PendingIntent.getActivity(getApplicationContext(),0,clickActIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id is the given id with an _ongoing suffix. A positive nPriority selects
            // default importance; zero or negative selects low.
            NotificationChannel notificationChannel = new NotificationChannel(sTClassicChanId+"_"+"ongoing",szTClassicChanName,(nPriority>0 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
            notificationChannel.setShowBadge(false);
            NotificationManager nmgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nmgr.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(),sTClassicChanId+"_"+"ongoing");
            builder.setSmallIcon(Icon.createWithBitmap(bmp));
            // sTitle and sText must be non-null; an empty string leaves that field unset.
            if(false == sTitle.isEmpty()) builder.setContentTitle(sTitle);
            if(false == sText.isEmpty()) builder.setContentText(sText);
            builder.setContentIntent(m_pPI);
            builder.setOngoing(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            notification = builder.build();
        }
        else
        {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(Icon.createWithBitmap(bmp));
            if(false == sTitle.isEmpty()) builder.setContentTitle(sTitle);
            if(false == sText.isEmpty()) builder.setContentText(sText);
            builder.setContentIntent(m_pPI);
            builder.setOngoing(true);
            // The default and low priorities match the channel importance chosen on O and later.
            builder.setPriority(nPriority>0 ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_LOW);
            notification = builder.build();
        }
        if(false == m_bForeground) {
            try
            {
                // Id 103 ties this foreground notification to the later notify calls that replace
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    startForeground(103, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                else
                    startForeground(103, notification);

                // Reached only if startForeground did not throw. On an exception the catch below
                // swallows it, m_bForeground stays false, the method returns false and the next
                // call tries again.
                m_bForeground = true;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            NotificationManager nmgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nmgr.notify(103, notification);
        }
        return m_bForeground;
    }
    public void DestroyStatusIcon()
    {
        if(false == m_bForeground) return; // already destroyed
        m_bForeground = false;
        // Passing true removes the notification too. Clearing the cache forces the next
        // SetupStatusIcon to build a fresh tap intent.
        stopForeground(true);
        m_pPI = null;
        m_uqCurIntentObjPtr = 0;
    }
}
