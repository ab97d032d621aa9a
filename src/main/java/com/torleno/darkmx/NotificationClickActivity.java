/*
 * Receives taps on the service notification. It starts MainActivity if none is registered, passes
 * the notification's object value (0 if the extra is absent) to the native core, and closes itself
 * at once.
 */
package com.torleno.darkmx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if(false == ((MainApplication)getApplication()).CheckForMainActivity())
        {
            startActivity(new Intent(this, MainActivity.class));
        }
        OnNotificationClicked(i.getLongExtra("trayobj",0));
        finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    public native void OnNotificationClicked(long trayobj);
}
