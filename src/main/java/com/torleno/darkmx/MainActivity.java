/*
 * Hosts a native-code application inside one Android activity: Java handles the platform
 * lifecycle, keys and system services and passes events to methods declared native, while native
 * code calls the public methods here to open pickers and permission prompts, run location updates,
 * work on document-provider URIs, hold locks and play sounds. Each asynchronous request gets an ID
 * from GenerateActivityID, which packs a type code into the low byte and a rolling counter above
 * it. The result callbacks split the type back out with GetActivityIDType to choose which native
 * completion receives that same ID. Document operations take URI strings and report small integer
 * codes, mostly 0 for success, 1 for a permission failure and 2 otherwise, or an Object that is
 * either the data or a boxed Integer code. Destruction stops the service, releases held locks,
 * shuts down the native GUI and ends the process with the exit code that native code returns.
 */
package com.torleno.darkmx;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Also the listener for the GPS updates requested in StartLocationUpdates.
 */
public class MainActivity extends Activity implements LocationListener
{
    private	static	final String TAG = "MainActivity";

    /**
     * Rolling counter stored above the low byte of every activity ID; it starts at 1 in onCreate,
     * is incremented before each use and wraps from 65535 back to 1.
     */
    int		m_nNextActivityID;

    /**
     * Most recent fix handled by onLocationChanged, stored after native code has been given its
     * values.
     */
    Location	m_LastLoc;

    /**
     * True only while both the GPS listener and the GNSS status callback are registered;
     * StartLocationUpdates sets it last and StopLocationUpdates clears it before removing them.
     */
    boolean		m_bLocationRunning = false;

    /**
     * Created on the first StartLocationUpdates call; while it is null, StopLocationUpdates has
     * nothing to stop.
     */
    LocationManager	m_objLocationMgr;

    /**
     * Kept so StopLocationUpdates can unregister the same callback instance that was registered.
     */
    GnssStatus.Callback	m_cbGNSSStatusCB;

    /**
     * Both locks are created on first need by SetExecState and reused afterwards, so the tag given
     * on that first call stays for later ones.
     */
    PowerManager.WakeLock	m_WakeLock;
    WifiManager.WifiLock	m_WifiLock;

    /**
     * Record what SetExecState currently holds: the wake lock, the Wi-Fi lock and the
     * keep-screen-on window flag. Every acquire and release is guarded by these, because a default
     * wake lock is reference counted and a second acquire would need a second release.
     */
    boolean		m_bHasLocked;
    boolean		m_bHasWifiLocked;
    boolean		m_bHasScreenLocked;
    /**
     * Mirrors window focus as reported to onWindowFocusChanged; read through IsActive.
     */
    boolean		m_bActive = false;

    MainLayout		m_Layout;

    /**
     * Built once so onCreate, onStart, onDestroy and PreTerminate all start and stop the same
     * service.
     */
    Intent		m_intService;

    /**
     * Player for the latest PlaySoundBuffer call; it is released only when the next call replaces
     * it.
     */
    MediaPlayer		m_MP;

    /**
     * Steps run in a fixed order: the application registration, service start and crash handler
     * come before the layout, OnMainActivityCreated runs once the layout is the content view, and
     * StartGUI is called last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        m_nNextActivityID = 1;

        // The lock flags start false, so the first SetExecState call acquires what it asks for and
        // onDestroy releases nothing that was never taken.
        m_bHasLocked = false;
        m_bHasWifiLocked = false;
        m_bHasScreenLocked = false;

        super.onCreate(savedInstanceState);

        // getActionBar returns null when the theme has no action bar, hence the check.
        ActionBar objBar = getActionBar();
        if(objBar!=null)
            objBar.hide();

        Log.i("mc", "onCreate");

        MainApplication	mapp;
        mapp = (MainApplication)getApplication();
        // Undone by UnregisterMainActivity in onDestroy.
        mapp.RegisterMainActivity();

        m_intService = new Intent(this, MainService.class);

        // A failed start is ignored and the activity carries on without the service.
        try
        {
            startService(m_intService);
        }catch(Exception ex)
        {
        }

        // Installed as the process-wide default, so it covers every thread without a handler of
        // its own. The previous default handler is not kept or called, so what follows the report
        // is decided by OnUnhandledJavaException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable exception)
            {
                Log.e("error", exception.toString());
                String	strEx = ParseException(exception);
                OnUnhandledJavaException(strEx);
            }
        });

        SetSoftKBDisplaceMode(1);

        m_Layout = new MainLayout(this);
        setContentView(m_Layout);

        OnMainActivityCreated();

        StartGUI();
    }

    /**
     * Builds the crash text: the exception line, its printed stack trace, a blank line, then the
     * direct cause's line and its frames indented by four spaces, ending with blank lines.
     * printStackTrace already prints the Caused by chain; the loop adds the direct cause once more
     * in its own block, and deeper causes get no block of their own.
     */
    String ParseException(Throwable ex)
    {
        String	strEx;

        strEx = ex.toString() + "\n";

        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        strEx += sw.toString();

        strEx += "\n\n";

        Throwable c = ex.getCause();
        if(c!=null)
        {
            strEx += c.toString() + "\n\n";

            StackTraceElement[] e = c.getStackTrace();

            for(int i=0; i<e.length; i++)
            {
                strEx += "    " + e[i].toString() + "\n";
            }
        }

        strEx += "\n\n";
        return	strEx;
    }

    public void SetSoftKBDisplaceMode(int nMode)	//  0=none, 1=resize, 2=pan
    {
        // Any mode other than 1 or 2, such as 0, keeps SOFT_INPUT_ADJUST_NOTHING.
        int nFlags = LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

        if(nMode==2)
            nFlags = LayoutParams.SOFT_INPUT_ADJUST_PAN;
        else
        if(nMode==1)
            nFlags = LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        // SOFT_INPUT_STATE_UNCHANGED is added in every mode, so switching modes does not show or
        // hide the keyboard by itself.
        nFlags = nFlags | LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        getWindow().setSoftInputMode(nFlags);
    }

    /**
     * Declared native, so their bodies are in the loaded native library; the lifecycle methods
     * below call them.
     */
    public native void		OnDisplayConfigChanged();

    public native void		OnMainActivityCreated();
    public native int		OnMainActivityDestroyed();

    public native void		ReleaseGUI();

    public native void		OnUnhandledJavaException(String strEx);

    public native void		StartGUI();

    /**
     * Returns 0 when updates run, 1 when the request throws IllegalArgumentException and 2 on
     * SecurityException, which is what a missing location permission raises. Any running session
     * is stopped first, so calling it again restarts updates instead of adding a second listener.
     */
    public	int	StartLocationUpdates()
    {
        StopLocationUpdates();

        if(m_objLocationMgr==null)
        {
            m_objLocationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }

        if(m_bLocationRunning)
            return	0;

        // GPS provider only, asking for a fix about every 950 ms with no minimum distance,
        // delivered to onLocationChanged of this activity.
        try
        {
            // @formatter:off
            m_objLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 950L, 0.0f, this);
            // @formatter:on
        }catch(SecurityException ex)
        {
            return	2;
        }catch(IllegalArgumentException ex)
        {
            return	1;
        }

        // Only onStopped is acted on: the GNSS engine stopping is reported to native code as error
        // 1 and ends the session.
        m_cbGNSSStatusCB = new GnssStatus.Callback()
        {
            public void onStarted()
            {
            }

            public void onFirstFix(int ttffMillis)
            {
            }

            public void onSatelliteStatusChanged(GnssStatus status)
            {
            }

            public void onStopped()
            {
                ProcLocationUpdatesError(1);
            }
        };

        // If this registration fails, the GPS listener added above is removed before returning, so
        // updates never keep running while m_bLocationRunning stays false.
        try
        {
            m_objLocationMgr.registerGnssStatusCallback(m_cbGNSSStatusCB);
        }catch(SecurityException ex)
        {
            m_objLocationMgr.removeUpdates(this);
            return	2;
        }catch(IllegalArgumentException ex)
        {
            m_objLocationMgr.removeUpdates(this);
            return	1;
        }

        m_bLocationRunning = true;
        return	0;
    }

    /**
     * Does nothing when the manager was never created or no session runs; otherwise it undoes both
     * registrations made by StartLocationUpdates and drops the callback.
     */
    public	void	StopLocationUpdates()
    {
        if(m_objLocationMgr==null)
            return;

        if(m_bLocationRunning)
        {
            m_bLocationRunning = false;

            m_objLocationMgr.removeUpdates(this);
            m_objLocationMgr.unregisterGnssStatusCallback(m_cbGNSSStatusCB);
            m_cbGNSSStatusCB = null;
        }
    }

    /**
     * Stops first and only then notifies native code, so its handler sees updates already stopped
     * and can call StartLocationUpdates to try again.
     */
    void	ProcLocationUpdatesError(int nErr)
    {
        StopLocationUpdates();
        OnLocationUpdatesError(nErr);
    }

    public native void		OnLocationUpdatesError(int nErr);

    public native void		OnNewLocation(long nTimeNanos, double dLongitude, double dLatitude, double dAlt, double dBearing, double dAccuracy, double dSpeed);

    /**
     * Altitude, accuracy, speed and bearing default to 0 if their getter throws. The timestamp is
     * elapsed time since boot in nanoseconds, not wall-clock time, and longitude is passed before
     * latitude.
     */
    public void onLocationChanged(Location location)
    {
        double	dAlt;
        double	dAccuracy;
        double	dSpeed;
        double	dBearing;

        dAlt = 0;
        try { dAlt = location.getAltitude(); } catch(Exception ex) {}

        dAccuracy = 0;
        try { dAccuracy = location.getAccuracy(); } catch(Exception ex) {}

        dSpeed = 0;
        try { dSpeed = location.getSpeed(); } catch(Exception ex) {}

        dBearing = 0;
        try { dBearing = location.getBearing(); } catch(Exception ex) {}

        OnNewLocation(location.getElapsedRealtimeNanos(), location.getLongitude(), location.getLatitude(), dAlt, dBearing, dAccuracy, dSpeed);

        m_LastLoc = location;
    }

    public void onProviderDisabled(String provider)
    {
    }
    public void onProviderEnabled(String provider)
    {
    }

    /**
     * Any status other than AVAILABLE, such as OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE, counts
     * as error 1 and stops updates.
     */
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if(status==LocationProvider.AVAILABLE)
            return;

        ProcLocationUpdatesError(1);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int     nCode;

        nCode = event.getKeyCode();

        // Both halves of a back press are consumed here, so the framework never sees them. Only
        // the release calls ProcessBackButton, so one press is handled once.
        if(nCode==KeyEvent.KEYCODE_BACK)
        {
            int	 action;

            action = event.getAction();
            if(action==KeyEvent.ACTION_DOWN)
                return	true;
            else
            if(action==KeyEvent.ACTION_UP)
                ProcessBackButton();

            return	true;
        }

        // Every key other than back takes the normal framework route.
        return super.dispatchKeyEvent(event);
  	}

    public void onBackPressed()
    {
        ProcessBackButton();
    }

    public native void		ProcessBackButton();

    public native void		OnProcessLevelChange(int nLevel);	//  -2=just closing, -1=just lost focus, 0=just regained focus

    /**
     * Each lifecycle step is logged and reported as a level: pause gives -1, start, restart and
     * resume give 0, and stop gives -2. Coming back from stopped runs restart, start and resume,
     * so native code receives 0 three times in a row.
     */
    protected void	onPause()
    {
        Log.i("mc", "onPause");
        super.onPause();
        OnProcessLevelChange(-1);
    }

    protected void	onStart()
    {
        Log.i("mc", "onStart");

        super.onStart();

        // startService is issued again on every start; for a running service it is just another
        // start request, and any failure is ignored.
        try
        {
            startService(m_intService);
        }catch(Exception ex)
        {
        }

        OnProcessLevelChange(0);
    }

    protected void	onRestart()
    {
        Log.i("mc", "onRestart");
        super.onRestart();

        OnProcessLevelChange(0);
    }

    protected void	onResume()
    {
        Log.i("mc", "onResume");

        super.onResume();

        OnProcessLevelChange(0);
    }

    protected void	onStop()
    {
        Log.i("mc", "onStop");

        super.onStop();

        OnProcessLevelChange(-2);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("mc", "onWindowFocusChanged: " + hasFocus);
        m_bActive = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    public boolean IsActive() { return m_bActive; }

    protected void	onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.i("mc", "onNewIntent");
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.i("mc", "onSaveInstanceState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
        Log.i("mc", "onSaveInstanceState 2");
    }

    /**
     * Tears down in order: the service is stopped and held locks released, the application forgets
     * this activity, native code stops the GUI, returns its exit code from OnMainActivityDestroyed
     * and frees GUI resources, and only then does the framework's onDestroy run. System.exit then
     * ends the whole process with that code, so nothing runs after it.
     */
    protected	void	onDestroy()
    {
        Log.i("mc", "onDestroy");

        try
        {
            stopService(m_intService);
        }catch(Exception ex)
        {
        }

        if(m_WakeLock!=null && m_bHasLocked)
            m_WakeLock.release();

        if(m_WifiLock!=null && m_bHasWifiLocked)
            m_WifiLock.release();

        // Cleared so a later release path does not release either lock again.
        m_bHasLocked = false;
        m_bHasWifiLocked = false;

        MainApplication	mapp;

        mapp = (MainApplication)getApplication();
        mapp.UnregisterMainActivity();

        int	nRet;

        StopGUI();
        nRet = OnMainActivityDestroyed();
        ReleaseGUI();

        super.onDestroy();

        System.exit(nRet);
    }

    public native void		StopGUI();

    /**
     * Stops the service and releases the locks as onDestroy does, but leaves the GUI, native code
     * and the process running.
     */
    public void PreTerminate()
    {
        Log.i("mc", "PreTerminate");

        try
        {
            stopService(m_intService);
        }catch(Exception ex)
        {
        }

        if(m_WakeLock!=null && m_bHasLocked)
            m_WakeLock.release();

        if(m_WifiLock!=null && m_bHasWifiLocked)
            m_WifiLock.release();

        // Cleared so a later SetExecState without locks, or onDestroy, does not release a lock a
        // second time.
        m_bHasLocked = false;
        m_bHasWifiLocked = false;
    }

    void	MinimizeApp()
    {
        // With false, the task is moved back only when this activity is the root of its task.
        moveTaskToBack(false);
    }

    public WidgetContainer	GetRootContainer()
    {
        return	m_Layout.GetContainer();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("ma", "onConfigurationChanged " + newConfig.toString());
        // Native code is told before the framework's own handling runs.
        OnDisplayConfigChanged();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Absolute path of the app's internal files directory.
     */
    public CharSequence GetDataDir()
    {
        File	fileDirs = getFilesDir();
        return	fileDirs.getAbsolutePath();
    }


    /**
     * Packs nType into the low 8 bits and the counter into bits 8 to 23. Example: with the counter
     * at 1, GenerateActivityID(9) raises it to 2 and returns 9 | (2 << 8) = 521, and
     * GetActivityIDType(521) gives 521 & 0xFF = 9. Because the counter wraps at 65535, IDs stay
     * positive, and nType must fit in one byte or it would spill into the counter bits.
     */
    int		GenerateActivityID(int nType)
    {
        ++m_nNextActivityID;
        if(m_nNextActivityID>65535)
            m_nNextActivityID = 1;

        return	nType | (m_nNextActivityID<<8);
    }

    /**
     * Permission prompts of types 9 and 11, and type 10 before Android 11, arrive here. Only the
     * ID reaches native code; the grant arrays are not passed on, so the outcome is read
     * afterwards through CheckLocationPermission, CheckNotifyPermission or IsMESMode.
     */
    public void onRequestPermissionsResult(int rc, String[] permissions, int[] result)
    {
        int	idType;

        idType = GetActivityIDType(rc);

        if(idType==8)
            OnOpenAppPermissionsComplete(rc);
        else
        if(idType==9)
            OnPromptForLocationPermComplete(rc);
        else
        if(idType==10)
            OnPromptForMESModeComplete(rc);
        else
        if(idType==11)
            OnPromptForNotifyPermComplete(rc);
    }

    public native void		OnFolderSelectComplete(int nActivityID, String strPath);

    public native void		OnFileSelectComplete(int nActivityID, ArrayList<String> oPathList);

    /**
     * Dispatches on the low byte of the request code. For picker types, cancellation, a missing
     * Intent and a missing URI are reported the same way: folder selection gets an empty string
     * and file selection gets null, while success passes URI strings rather than file paths. Types
     * 8 to 11 pass only the ID to their native completion, and any other code goes to the
     * framework.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        int	idType;

        idType = GetActivityIDType(reqCode);

        if(idType==SAF_FILE_ID_FOLDER)
        {
            // The keyboard is hidden for every picker result, cancellations included.
            HideKBSoon();

            if(resultCode!=Activity.RESULT_OK)
            {
                OnFolderSelectComplete(reqCode, "");
                return;
            }

            if(data==null)
            {
                OnFolderSelectComplete(reqCode, "");
                return;
            }

            Uri		uri;

            uri = data.getData();
            if(uri==null)
            {
                OnFolderSelectComplete(reqCode, "");
                return;
            }

            OnFolderSelectComplete(reqCode, uri.toString());
            return;
        }
        else
        if(idType==SAF_FILE_ID_FILE)
        {
            HideKBSoon();

            if(resultCode!=Activity.RESULT_OK)
            {
                OnFileSelectComplete(reqCode, null);
                return;
            }

            if(data==null)
            {
                OnFileSelectComplete(reqCode, null);
                return;
            }

            Uri		uri;

            uri = data.getData();
            if(uri==null)
            {
                OnFileSelectComplete(reqCode, null);
                return;
            }

            ArrayList<String> oPathList = new ArrayList<>();
            oPathList.add(uri.toString());

            OnFileSelectComplete(reqCode, oPathList);
            return;
        }
        else
        if(idType==SAF_FILE_ID_MULTI_FILE)
        {
            HideKBSoon();

            if(resultCode!=Activity.RESULT_OK)
            {
                OnFileSelectComplete(reqCode, null);
                return;
            }

            if(data==null)
            {
                OnFileSelectComplete(reqCode, null);
                return;
            }

            // Several selections arrive as ClipData; when ClipData is absent, the single getData
            // URI is used. A ClipData with no items yields an empty list rather than null.
            ArrayList<String> oPathList = new ArrayList<>();
            ClipData clipData = data.getClipData();
            if(clipData!=null)
            {
                for(int i=0; i<clipData.getItemCount(); ++i)
                {
                    ClipData.Item	item;
                    String			strPath;

                    item = clipData.getItemAt(i);
                    strPath = item.getUri().toString();

                    oPathList.add(strPath);
                }
            }
            else
            {
                Uri		   uri;

                uri = data.getData();

                if(uri==null)
                {
                    OnFileSelectComplete(reqCode, null);
                    return;
                }

                oPathList.add(uri.toString());
            }

            OnFileSelectComplete(reqCode, oPathList);
            return;
        }
        else
        if(idType==8)
            OnOpenAppPermissionsComplete(reqCode);
        else
        if(idType==9)
            OnPromptForLocationPermComplete(reqCode);
        else
        if(idType==10)
            OnPromptForMESModeComplete(reqCode);
        else
        if(idType==11)
            OnPromptForNotifyPermComplete(reqCode);
        else
           super.onActivityResult(reqCode, resultCode, data);
    }

    //  hides the soft keyboard shortly after a picker returns
    void	HideKBSoon()
    {
        // Posted to the main looper with a 50 ms delay, so it runs after the current result
        // callback has returned; the input method service and the window token are read only when
        // it runs.
        Handler	oH = new Handler(Looper.getMainLooper());
        Runnable  oR;
        // @formatter:off
        oR = ()->
        {
            InputMethodManager imm;
            imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_Layout.getWindowToken(), 0);
        };

        oH.postDelayed(oR, 50);
        // @formatter:on
    }

    /**
     * Type codes for the low byte of picker request IDs, which onActivityResult uses to tell
     * folder, single-file and multi-file results apart; the other types in use are the literals 8
     * to 11.
     */
    public	static	final	int		SAF_FILE_ID_FOLDER = 1;
    public	static	final	int		SAF_FILE_ID_FILE = 2;
    public	static	final	int		SAF_FILE_ID_MULTI_FILE = 3;

    /**
     * Opens the system create-document dialog and returns its request ID, or 0 when the dialog
     * could not be started; the counter has advanced either way. An empty strDefDir or strDefFile
     * sets no initial location or title, and a non-empty strDefDir is parsed as a URI. Despite the
     * name, entries of oExtensions are used as MIME types, and only the first one is used.
     */
    public int	StartFileSaveSelect(String strDefDir, String strDefFile, ArrayList<String> oExtensions)
    {
        int			reqCode;
        Intent		intCS;

        reqCode = GenerateActivityID(SAF_FILE_ID_FILE);

        intCS = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        if(strDefDir.length()>0)
            intCS.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strDefDir));

        if(strDefFile.length()>0)
            intCS.putExtra(Intent.EXTRA_TITLE, strDefFile);

        if(oExtensions.size()>=1)
            intCS.setType(oExtensions.get(0));
        else
            intCS.setType("*/*");

        try
        {
            startActivityForResult(intCS, reqCode);
        }catch(Exception ex)
        {
            reqCode = 0;
        }

        return	reqCode;
    }

    /**
     * Multi-select uses its own type byte, so onActivityResult knows to read ClipData.
     */
    public	int	StartFileOpenSelect(String strDefDir, boolean bMultiSelect, ArrayList<String> oExtensions)
    {
        int	 	 	reqCode;
        Intent			intCS;

        if(bMultiSelect)
            reqCode = GenerateActivityID(SAF_FILE_ID_MULTI_FILE);
        else
            reqCode = GenerateActivityID(SAF_FILE_ID_FILE);

        intCS = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intCS.addCategory(Intent.CATEGORY_OPENABLE);

        if(strDefDir.length()>0)
            intCS.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strDefDir));

        if(bMultiSelect)
            intCS.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        if(oExtensions.size()==1)
        {
            intCS.setType(oExtensions.get(0));
        }
        else
        {
            intCS.setType("*/*");
            if(oExtensions.size()>0)
            {
                String		strExtensions[];
                strExtensions = new String[oExtensions.size()];
                oExtensions.toArray(strExtensions);

                intCS.putExtra(Intent.EXTRA_MIME_TYPES, strExtensions);
            }
        }

        try
        {
            startActivityForResult(intCS, reqCode);
        }catch(Exception ex)
        {
            reqCode = 0;
        }

        return	reqCode;
    }

    public void	CancelFileSelect(int nActivityID)
    {
        // The ID returned by a Start method is the request code that finishActivity needs to close
        // that picker.
        finishActivity(nActivityID);
    }

    public int	StartFolderSelect(String strDefDir)
    {
        int			reqCode;
        Intent		intCS;

        reqCode = GenerateActivityID(SAF_FILE_ID_FOLDER);

        intCS = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        if(strDefDir.length()>0)
            intCS.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strDefDir));

        try
        {
            startActivityForResult(intCS, reqCode);
        }catch(Exception ex)
        {
            reqCode = 0;
        }
        return	reqCode;
    }

    public void CancelFolderSelect(int nActivityID)
    {
        finishActivity(nActivityID);
    }

    /**
     * Returns a flat list: for each interface that is up, its name, then one line per address as
     * getHostAddress gives it, then an empty string as a separator. Interfaces that are down are
     * left out. Two up interfaces with two addresses each give 8 lines. Any exception stops the
     * walk and returns the lines collected so far, possibly none.
     */
    public ArrayList<String> EnumNetworkInterfaces()
    {
        ArrayList<String> oLines = new ArrayList<>();

        try
        {
            Enumeration<NetworkInterface>	eIfs = NetworkInterface.getNetworkInterfaces();
            while(eIfs.hasMoreElements())
            {
                NetworkInterface  nicIF = eIfs.nextElement();
                if(nicIF.isUp()==false)
                    continue;

                String	strInfo;
                strInfo = nicIF.getName();
                oLines.add(strInfo);

                Enumeration<InetAddress>	eIPs = nicIF.getInetAddresses();
                while(eIPs.hasMoreElements())
                {
                    InetAddress  ipAddr = eIPs.nextElement();
                    strInfo = ipAddr.getHostAddress();
                    oLines.add(strInfo);
                }

                oLines.add("");
            }
        }catch(Exception ex)
        {
        }

        return	oLines;
    }

    /**
     * Tests a document URI by asking its provider for the MIME type: 0 when a row with a non-null
     * type comes back, 1 on SecurityException, and 2 for anything else, including a malformed URI,
     * a null cursor or a cursor with no rows.
     */
    public	int		SAFTestPath(String strFullPath)
    {
        Cursor	cursor;
        String	strMIME;

        cursor = null;
        strMIME = null;

        try
        {
            Uri		uri;
            uri = Uri.parse(strFullPath);
            cursor = getContentResolver().query(uri, new String[] { DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
            if(cursor!=null && cursor.moveToNext())
                strMIME = cursor.getString(0);
        }catch(SecurityException ex)
        {
            return	1;
        }catch(Exception ex)
        {
        }

        // A runtime failure while closing propagates to the caller instead of becoming a code; the
        // same pattern recurs below.
        try
        {
            if(cursor!=null)
                cursor.close();
        }catch(RuntimeException e)
        {
            throw e;
        }catch(Exception ex)
        {
        }

        if(strMIME!=null)
            return	0;

        return	2;
    }

    /**
     * Runs the same query as SAFTestPath but returns the found type as a String; failures return a
     * boxed Integer 1 or 2, so the caller tells the cases apart by the object's class.
     */
    public	Object	SAFGetMime(String strFullPath)
    {
        Cursor	cursor;
        String	strMIME;

        cursor = null;
        strMIME = null;

        try
        {
            Uri		uri;

            uri = Uri.parse(strFullPath);
            cursor = getContentResolver().query(uri, new String[] { DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
            if(cursor!=null && cursor.moveToNext())
                strMIME = cursor.getString(0);
        }catch(SecurityException ex)
        {
            return	new Integer(1);
        }catch(Exception ex)
        {
        }

        try
        {
            if(cursor!=null)
                cursor.close();
        }catch(RuntimeException e)
        {
            throw e;
        }catch(Exception ex)
        {
        }

        if(strMIME!=null)
            return	strMIME;

        return	new Integer(2);
    }

    /**
     * On success returns four objects in order: the MIME type as a String, then size,
     * last-modified time and document flags as Long. A null cursor or a cursor without rows leaves
     * fewer than four entries and yields Integer 2, and SecurityException yields Integer 1.
     */
    public	Object	SAFGetInfo(String strFullPath)
    {
        Cursor			 c;
        ArrayList<Object>  oInfo;

        c = null;
        oInfo = null;

        try
        {
            Uri		uri;

            uri = Uri.parse(strFullPath);
            c = getContentResolver().query(uri, new String[] { DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_FLAGS }, null, null, null);
            oInfo = new ArrayList<Object>();
            if(c!=null)
            {
                if(c.moveToNext())
                {
                    oInfo.add(c.getString(0));
                    oInfo.add(new Long(c.getLong(1)));
                    oInfo.add(new Long(c.getLong(2)));
                    oInfo.add(new Long(c.getLong(3)));
                }
            }
        }catch(SecurityException ex)
        {
            return	new Integer(1);
        }catch(Exception ex)
        {
        }

        try
        {
            if(c!=null)
                c.close();
        }catch(RuntimeException e)
        {
            throw e;
        }catch(Exception ex)
        {
        }

        if(oInfo!=null && oInfo.size()>=4)
            return	oInfo;

        return	new Integer(2);
    }

    /**
     * Creates a child directory under strParent through its provider and returns 0, 1 for
     * SecurityException, or 2 for a missing parent, a bad argument or any other failure. The URI
     * of the new directory is not returned.
     */
    public	int		SAFCreateDirectory(String strParent, String strDirectoryName)
    {
        Uri  		uri;

        try
        {
            uri = Uri.parse(strParent);
            DocumentsContract.createDocument(getContentResolver(), uri, DocumentsContract.Document.MIME_TYPE_DIR, strDirectoryName);
        }catch(FileNotFoundException | IllegalArgumentException ex)
        {
            return	2;
        }catch(SecurityException ex)
        {
            return	1;
        }catch(Exception ex)
        {
            return	2;
        }

        return	0;
    }

    /**
     * Returns 1 only when no activity can handle the URI; every other failure is swallowed and
     * still returns 0. The read-grant flag lets the receiving app open a content URI passed this
     * way.
     */
    public	int		LaunchURL(String strURL)
    {
        try
        {
            Uri		uri;
            uri = Uri.parse(strURL);

            Intent intCS = new Intent(Intent.ACTION_VIEW, uri);
            intCS.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intCS);
        }catch(ActivityNotFoundException ex)
        {
            Log.d(TAG, "LaunchURL: ex " + ex);
            return	1;
        }catch(Exception ex)
        {
        }

        return	0;
    }

    /**
     * Uses the same 0, 1 and 2 codes as SAFCreateDirectory.
     */
    public	int		SAFRemove(String strFullPath)
    {
        Uri  		uri;

        try
        {
            uri = Uri.parse(strFullPath);
            DocumentsContract.deleteDocument(getContentResolver(), uri);
        }catch(FileNotFoundException | IllegalArgumentException ex)
        {
            return	2;
        }catch(SecurityException ex)
        {
            return	1;
        }catch(Exception ex)
        {
            return	2;
        }

        return	0;
    }

    /**
     * Uses the same codes; the URI that renameDocument returns for the renamed document is
     * discarded.
     */
    public	int		SAFRename(String strFullPath, String strNewName)
    {
        Uri  		uri;

        try
        {
            uri = Uri.parse(strFullPath);
            DocumentsContract.renameDocument(getContentResolver(), uri, strNewName);
        }catch(FileNotFoundException | IllegalArgumentException ex)
        {
            return	2;
        }catch(SecurityException ex)
        {
            return	1;
        }catch(Exception ex)
        {
            return	2;
        }

        return	0;
    }

    /**
     * moveDocument needs the parent the document currently sits in as well as the target parent,
     * hence strSourceLocation. Each failure is logged before being mapped to 1 or 2.
     */
    public	int		SAFMove(String strFullPath, String strSourceLocation, String strDestLocation)
    {
        Uri			uriFP;
        Uri			uriSL;
        Uri			uriDL;

        Log.d(TAG, "SAFMove: \n" + "srcfp: " + strFullPath + "\n" + "srcloc: " + strSourceLocation + "\n" + "dstloc: " + strDestLocation);

        try
        {
            uriFP = Uri.parse(strFullPath);
            uriSL = Uri.parse(strSourceLocation);
            uriDL = Uri.parse(strDestLocation);
            DocumentsContract.moveDocument(getContentResolver(), uriFP, uriSL, uriDL);
        }catch(FileNotFoundException ex)
        {
            Log.d(TAG, "SAFMove: FileNotFoundException exception: " + ex);
            return	2;
        }catch(IllegalArgumentException ex)
        {
            Log.d(TAG, "SAFMove: IllegalArgumentException exception: " + ex);
            return	2;
        }catch(SecurityException ex)
        {
            Log.d(TAG, "SAFMove: SecurityException exception: " + ex);
            return	1;
        }catch(Exception ex)
        {
            Log.d(TAG, "SAFMove: other exception: " + ex);
            return	2;
        }

        return	0;
    }

    /**
     * Starts a directory listing by querying strFullPath as given, one row per entry, and returns
     * the open Cursor or Integer 1 or 2. The caller owns the cursor: it reads it in batches with
     * GetSAFDirectoryFiles, or with GetSAFDirectoryFilesFull when bFullInfo was true because that
     * reader needs four columns, and ends with CloseSAFDirectory.
     */
    public	Object OpenSAFDirectory(String strFullPath, boolean bFullInfo)
    {
        Uri					uriDir;
        Cursor				oCursor;
        String[] 			arrColumns;

        try
        {
            uriDir = Uri.parse(strFullPath);

            if(bFullInfo)
                arrColumns = new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED };
            else
                arrColumns = new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID };

            oCursor = getContentResolver().query(uriDir, arrColumns, null, null, null);
            if(oCursor==null)
                return	new Integer(2);
        }catch(SecurityException ex)
        {
            return	new Integer(1);
        }catch(Exception ex)
        {
            return	new Integer(2);
        }

        return	oCursor;
    }

    /**
     * Reads up to nRows accepted entries and returns their document IDs. The name is what follows
     * the last '/', or the last ':' when there is no '/'; rows with neither, or with nothing after
     * it, are skipped. Names starting with '.' are skipped unless bIncDotDirs is set, and even
     * then '.' and '..' alone are skipped. Skipped rows do not count toward nRows, so a list
     * shorter than nRows means the cursor is exhausted.
     */
    public ArrayList<String> GetSAFDirectoryFiles(Cursor oCursor, int nRows, boolean bIncDotDirs)
    {
        ArrayList<String>	oEntries;

        oEntries = new ArrayList<String>();

        while(nRows>0 && oCursor.moveToNext())
        {
            String					strDocumentID;
            int						nSlashPos;

            strDocumentID = oCursor.getString(0);
            if(strDocumentID.isEmpty())
                continue;

            nSlashPos = strDocumentID.lastIndexOf('/');
            if(nSlashPos<0)
                nSlashPos = strDocumentID.lastIndexOf(':');

            if(nSlashPos<0)
                continue;

            if(nSlashPos+1>=strDocumentID.length())
                continue;

            // Examples: 'primary:Music/..' finds '/', then '..' ending the string, so it is
            // dropped; 'primary:.notes' has no '/', falls back to ':' and is kept only with
            // bIncDotDirs.
            if(strDocumentID.charAt(nSlashPos+1)=='.')
            {
                if(bIncDotDirs==false)
                    continue;

                if(nSlashPos+2>=strDocumentID.length())
                    continue;

                if(strDocumentID.charAt(nSlashPos+2)=='.')
                {
                    if(nSlashPos+3>=strDocumentID.length())
                        continue;
                }
            }

            oEntries.add(strDocumentID);

            --nRows;
        }

        return	oEntries;
    }

    /**
     * Filters and counts exactly like GetSAFDirectoryFiles, but each accepted row adds four items:
     * document ID, MIME type, size as Long and last-modified time as Long, so the list holds four
     * items per entry. Columns 1 to 3 are read, so the cursor must come from OpenSAFDirectory with
     * bFullInfo set.
     */
    public ArrayList<Object> GetSAFDirectoryFilesFull(Cursor oCursor, int nRows, boolean bIncDotDirs)
    {
        ArrayList<Object> oEntries = new ArrayList<Object>();

        while(nRows>0 && oCursor.moveToNext())
        {
            String					strDocumentID;
            int						nSlashPos;

            strDocumentID = oCursor.getString(0);
            if(strDocumentID.isEmpty())
                continue;

            nSlashPos = strDocumentID.lastIndexOf('/');
            if(nSlashPos<0)
                nSlashPos = strDocumentID.lastIndexOf(':');

            if(nSlashPos<0)
                continue;

            if(nSlashPos+1>=strDocumentID.length())
                continue;

            if(strDocumentID.charAt(nSlashPos+1)=='.')
            {
                if(bIncDotDirs==false)
                    continue;

                if(nSlashPos+2>=strDocumentID.length())
                    continue;

                if(strDocumentID.charAt(nSlashPos+2)=='.')
                {
                    if(nSlashPos+3>=strDocumentID.length())
                        continue;
                }
            }

            oEntries.add(strDocumentID);
            oEntries.add(oCursor.getString(1));
            oEntries.add(new Long(oCursor.getLong(2)));
            oEntries.add(new Long(oCursor.getLong(3)));

            --nRows;
        }

        return	oEntries;
    }

    /**
     * Each cursor from OpenSAFDirectory is closed here exactly once, after the last batch has been
     * read.
     */
    public void CloseSAFDirectory(Cursor oCursor)
    {
        try
        {
            oCursor.close();
        }catch(RuntimeException e)
        {
            throw e;
        }catch(Exception ex)
        {
        }
    }

    /**
     * Cap on persisted URI grants for the caller to respect: 512 from Android 11 (API 30) on, 128
     * before that.
     */
    public	int		SAFGetRetainedPermsLimit()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
            return	512;

        return	128;
    }

    /**
     * URI strings of every grant persisted for this app, whether read, write or both.
     */
    public	ArrayList<String>	SAFGetRetainedPerms()
    {
        ArrayList<String> oCaptivePaths = new ArrayList<String>();
        for(UriPermission uriPerm : getContentResolver().getPersistedUriPermissions())
        {
            oCaptivePaths.add(uriPerm.getUri().toString());
        }
        return oCaptivePaths;
    }

    /**
     * Persists both read and write access, which only succeeds for a URI whose grant allows
     * persisting, such as one returned by a picker; failures are only logged.
     */
    public	void	SAFAddRetainedPerm(String strPath)
    {
        try
        {
            Uri  uri;
            uri = Uri.parse(strPath);
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }catch(Exception ex)
        {
            Log.d(TAG, "SAFAddRetainedPerm exception" + ex.toString());
        }
    }

    /**
     * Releases read and write access; failures, such as a URI with no persisted grant, are
     * ignored.
     */
    public void	SAFRemoveRetainedPerm(String strPath)
    {
        try
        {
            Uri					uri;
            uri = Uri.parse(strPath);
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContentResolver().releasePersistableUriPermission(uri, takeFlags);
        }catch(Exception ex)
        {
        }
    }

    /**
     * Only fine location is checked, so coarse-only access counts as not granted.
     */
    public boolean CheckLocationPermission()
    {
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
            return	false;

        return		true;
    }


    /**
     * Always returns a new nonzero ID; the result arrives through onRequestPermissionsResult as
     * type 9.
     */
    public	int	PromptForLocationPermission()
    {
        int		nActivityID;
        String[]  oPerms;

        nActivityID = GenerateActivityID(9);

        oPerms = new String[1];
        oPerms[0] = Manifest.permission.ACCESS_FINE_LOCATION;

        requestPermissions(oPerms, nActivityID);

        return	nActivityID;
    }

    native void	OnPromptForLocationPermComplete(int nActivityID);


    /**
     * Below Android 13 (API 33), posting notifications needs no runtime permission, so true is
     * returned without checking.
     */
    public boolean CheckNotifyPermission()
    {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)
            return	true;

        if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
            return	false;

        return		true;
    }


    /**
     * Returns 0 below Android 13, and no completion callback follows; otherwise it returns the ID
     * and the result arrives as type 11.
     */
    public	int	PromptForNotifyPermission()
    {
        int		nActivityID;
        String[]  oPerms;

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)
            return	0;

        nActivityID = GenerateActivityID(11);

        oPerms = new String[1];
        oPerms[0] = Manifest.permission.POST_NOTIFICATIONS;

        requestPermissions(oPerms, nActivityID);

        return	nActivityID;
    }

    native void	OnPromptForNotifyPermComplete(int nActivityID);


    /**
     * Opens this app's page in system settings. The type 8 completion arrives when that page
     * finishes and carries no result data; 0 is returned if the page could not be opened.
     */
    public	int				OpenAppPermissions()
    {
        int		nActivityID;

        nActivityID = GenerateActivityID(8);
        try
        {
            Intent  intPerms;
            intPerms = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intPerms.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intPerms, nActivityID);
        }catch(Exception ex)
        {
            Log.d(TAG, "OpenAppPermissions: " + ex);
            nActivityID = 0;
        }

        return	nActivityID;
    }

    public native void	OnOpenAppPermissionsComplete(int nActivityID);

    /**
     * Returns 1 or 0. From Android 11 this reflects all-files access; before that, both external
     * storage read and write permissions must be granted.
     */
    public	int	IsMESMode()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
        {
            if(Environment.isExternalStorageManager()==false)
                return	0;

            return	1;
        }


        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
            return	0;

        if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
            return	0;

        return	1;
    }

    /**
     * From Android 11 the all-files-access settings page opens for this package, and a failed
     * launch returns 0; before that, both storage permissions are requested at run time. Either
     * way completion comes as type 10, through onActivityResult or onRequestPermissionsResult
     * respectively.
     */
    public	int	PromptForMESMode()
    {
        int			 nActivityID;

        nActivityID = GenerateActivityID(10);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
        {
            try
            {
                Intent	intPerms;
                intPerms = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intPerms.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intPerms, nActivityID);
            }catch(Exception ex)
            {
                nActivityID = 0;
            }
        }
        else
        {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, nActivityID);
        }

        return	nActivityID;
    }

    native void	OnPromptForMESModeComplete(int nActivityID);

    /**
     * One path per external volume's app-specific files directory, in the order
     * getExternalFilesDirs returns them, primary volume first.
     */
    public ArrayList<String>	GetMESStorageDirs()
    {
        File[]				dArr = getExternalFilesDirs(null);
        ArrayList<String>	oDirs = new ArrayList<>();
        for(File d : dArr)
            oDirs.add(d.getPath());

        return	oDirs;
    }

    /**
     * Registers an observer on strPath and all its descendants and returns it as the handle for
     * UnobserveSAFContent. Callbacks run on the application's handler, and uqPtr is not used here
     * beyond being passed back unchanged with every change report.
     */
    public Object		ObserveSAFContent(final String strPath, final long uqPtr)
    {
        ContentObserver  oCO;
        Handler			 hEvent;

        hEvent = ((MainApplication)getApplication()).GetHandler();

        oCO = new ContentObserver(hEvent)
        {
            // Self-change notifications are accepted as well.
            @Override
            public boolean deliverSelfNotifications()
            {
                return true;
            }

            // Every onChange overload is overridden and each reports directly, so a notification
            // reaches native code once per changed URI whichever overload the platform calls; only
            // the URI-less form falls back to the registered path.
            @Override
            public void onChange(boolean selfChange)
            {
                OnSAFContentChanged(strPath, uqPtr);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri)
            {
                OnSAFContentChanged(uri.toString(), uqPtr);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri, int flags)
            {
                OnSAFContentChanged(uri.toString(), uqPtr);
            }

            @Override
            public void onChange(boolean selfChange, Collection<Uri> uris, int flags)
            {
                for(Uri uri : uris)
                {
                    OnSAFContentChanged(uri.toString(), uqPtr);
                }
            }
        };

        getContentResolver().registerContentObserver(Uri.parse(strPath), true, oCO);
        return	oCO;
    }

    public native void	OnSAFContentChanged(String strPath, long uqPtr);

    /**
     * A null handle is ignored; anything else must be the object ObserveSAFContent returned, or
     * the cast throws.
     */
    public void	UnobserveSAFContent(Object objHandle)
    {
        ContentObserver  oCO;

        oCO = (ContentObserver)objHandle;
        if(oCO!=null)
        {
            getContentResolver().unregisterContentObserver(oCO);
        }
    }

    //  returns the detached fd, or an error code with bit 32 set
    public long	OpenSAFContent(String strFullPath, String strParentPath, String strFileName, String strExtension, int nErrIfMissing, int nCreateFlag)
    {
        // The low 32 bits of an error result hold the code: 1 for SecurityException, 2 for a
        // missing, uncreatable or unopenable document, 0x11 when bit 0x80 finds an existing file,
        // and 0x15 when the path is a directory.
        ContentResolver  	cresv;
        String		 		strMode;

        cresv = getContentResolver();
        Uri  uri;
        uri = Uri.parse(strFullPath);

        // Bits 0x40 and 0x80 ask for an existence check first. With 0x40, a missing file is
        // created under strParentPath as strFileName, and the document that the provider made is
        // opened. With 0x80, an existing file fails with code 0x11. Without either bit the file is
        // opened directly, and a missing one reports code 2 from the open.
        if((nErrIfMissing & 0x00C0L)!=0)
        {
            String	strMIME;
            Cursor	cursor;

            strMIME = null;
            cursor = null;

            // The MIME type query serves as the existence test: no row, or an empty type, counts
            // as missing.
            try
            {
                cursor = cresv.query(uri, new String[] { DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
                if(cursor!=null && cursor.moveToNext())
                    strMIME = cursor.getString(0);
            }catch(SecurityException ex)
            {
                Log.d(TAG, "OpenSAFContent: gcr query sx: " + ex);
                return	0x100000001L;
            }catch(Exception ex)
            {
                Log.d(TAG, "OpenSAFContent: gcr query ex: " + ex);
            }

            try
            {
                if(cursor!=null)
                    cursor.close();
            }catch(RuntimeException e)
            {
                throw e;
            }catch(Exception ex)
            {
            }

            if(strMIME==null || strMIME.isEmpty())
            {
                if((nErrIfMissing & 0x0040)!=0)
                {
                    try
                    {
                        // From here uri points to the newly created document, which is what gets
                        // opened below, with the same mode bits.
                        uri = Uri.parse(strParentPath);
                        uri = DocumentsContract.createDocument(cresv, uri, "application/octet-stream", strFileName);
                    }catch(FileNotFoundException | IllegalArgumentException ex)
                    {
                        return	0x100000002L;
                    }catch(SecurityException ex)
                    {
                        return	0x100000001L;
                    }catch(Exception ex)
                    {
                        return	0x100000002L;
                    }
                }
                else
                {
                    return	0x100000002L;
                }
            }
            else
            {
                // In the checked path an existing directory is refused with 0x15, before bit 0x80
                // is looked at.
                if(DocumentsContract.Document.MIME_TYPE_DIR.equals(strMIME))
                    return	0x100000015L;

                if((nErrIfMissing & 0x0080)!=0)
                    return	0x100000011L;
            }
        }

        // The mode comes from the low bits: 0x2 read-write takes precedence over 0x1 write-only,
        // and 0x1000 adds truncation. Example: 0x1042 checks existence, creates the file if
        // missing and opens it as "rwt"; 0x0001 opens "w" directly; 0 opens read-only.
        if((nErrIfMissing & 0x0002)!=0)
        {
            if((nErrIfMissing & 0x1000)!=0)
                strMode = "rwt";
            else
                strMode = "rw";
        }
        else
        if((nErrIfMissing & 0x0001)!=0)
        {
            if((nErrIfMissing & 0x1000)!=0)
                strMode = "wt";
            else
                strMode = "w";
        }
        else
        {
            strMode = "r";
        }

        ParcelFileDescriptor 	pfd;
        long			 		nFD;

        try
        {
            pfd = cresv.openFileDescriptor(uri, strMode);
        }catch(FileNotFoundException | IllegalArgumentException ex)
        {
            return	0x100000002L;
        }catch(SecurityException ex)
        {
            return	0x100000001L;
        }catch(Exception ex)
        {
            Log.d(TAG, "OpenSAFContent: end ex: " + ex);
            return	0x100000002L;
        }

        // detachFd hands the raw descriptor to the caller, who must close it, since the
        // ParcelFileDescriptor no longer owns it. A descriptor is a non-negative int, so bit 32 is
        // never set on success.
        nFD = pfd.detachFd();
        return	nFD;
    }

    /**
     * Each call states the full desired set, and anything not requested is released. The partial
     * wake lock is held if any of the three requests is set, the Wi-Fi lock only for bLockNetwork,
     * and the screen is kept on through the window flag for bLockScreen. Example: (false, true,
     * false) followed by (false, false, true) keeps the wake lock, releases the Wi-Fi lock and
     * adds the keep-screen-on flag.
     */
    public	void	SetExecState(boolean bSysLock, boolean bLockNetwork, boolean bLockScreen, String strReason)
    {
        boolean	bLock;

        bLock = bSysLock || bLockScreen || bLockNetwork;

        if(m_WifiLock==null && bLockNetwork)
        {
            WifiManager  oWM = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            m_WifiLock = oWM.createWifiLock(WifiManager.WIFI_MODE_FULL, strReason);
        }

        if(m_WakeLock==null && bLock)
        {
            PowerManager  oPM;

            oPM = (PowerManager)getSystemService(POWER_SERVICE);
            m_WakeLock = oPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, strReason);
        }

        if(bLock)
        {
            if(m_bHasLocked==false)
            {
                m_bHasLocked = true;
                m_WakeLock.acquire();
            }
        }
        else
        {
            if(m_bHasLocked)
            {
                m_WakeLock.release();
                m_bHasLocked = false;
            }
        }

        if(bLockNetwork)
        {
            if(m_bHasWifiLocked==false)
            {
                m_bHasWifiLocked = true;
                m_WifiLock.acquire();
            }
        }
        else
        {
            if(m_bHasWifiLocked)
            {
                m_WifiLock.release();
                m_bHasWifiLocked = false;
            }
        }

        if(bLockScreen)
        {
            if(m_bHasScreenLocked==false)
            {
                m_bHasScreenLocked = true;
                // FLAG_KEEP_SCREEN_ON only has effect while this window is visible, unlike the
                // wake lock.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else
        {
            if(m_bHasScreenLocked)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                m_bHasScreenLocked = false;
            }
        }

        Log.d("ma", "SetExecState: sys=" + bSysLock + " net=" + bLockNetwork + " scr=" + bLockScreen);
    }

    /**
     * Generalized density in dots per inch from the current resources, not the panel's measured
     * DPI.
     */
    public	int		GetDPI()
    {
        android.content.res.Resources		oRes;
        android.util.DisplayMetrics	 		oDM;

        oRes = getResources();
        oDM = oRes.getDisplayMetrics();

        return	oDM.densityDpi;
    }

    /**
     * Both fling limits are in pixels per second, scaled for this display's density.
     */
    public	int		GetMinFlingPixelsPerSec()
    {
        return	ViewConfiguration.get(this).getScaledMinimumFlingVelocity();
    }

    public	int		GetMaxFlingPixelsPerSec()
    {
        return	ViewConfiguration.get(this).getScaledMaximumFlingVelocity();
    }

    /**
     * The minimum double-click gap is a fixed 40 ms; the other timings and the slop come from
     * platform defaults.
     */
    public	int		GetDoubleClickMinMS()	{ return	40; }
    public	int		GetDoubleClickMS()		{ return	ViewConfiguration.getDoubleTapTimeout(); }
    public	int		GetLongClickMS()		{ return	ViewConfiguration.getLongPressTimeout(); }
    public	int		GetTouchSlop()			{ return	ViewConfiguration.get(this).getScaledTouchSlop(); }

    /**
     * Only the symbols matter: a DecimalFormat built this way takes them from the default locale,
     * so the pattern and setDecimalSeparatorAlwaysShown do not change the result. A German locale,
     * for example, gives ',' here and '.' from GetLocaleSeparatorChar.
     */
    public	String	GetLocaleDecimalChar()
    {
        DecimalFormat  	 oDF = new DecimalFormat("#,###.##");
        oDF.setDecimalSeparatorAlwaysShown(true);
        final DecimalFormatSymbols	 dfs;

        dfs = oDF.getDecimalFormatSymbols();
        return	Character.toString(dfs.getDecimalSeparator());
    }

    public	String	GetLocaleSeparatorChar()
    {
        DecimalFormat  	 oDF = new DecimalFormat("#,###.##");
        oDF.setDecimalSeparatorAlwaysShown(true);
        final DecimalFormatSymbols	 dfs;

        dfs = oDF.getDecimalFormatSymbols();
        return	Character.toString(dfs.getGroupingSeparator());
    }

    /**
     * Stops and releases any earlier player so only one sound plays at a time, then plays pData
     * from memory through a MediaDataSource. prepare runs synchronously on the calling thread, and
     * failures in prepare or start are ignored, leaving the new player in m_MP unplayed.
     */
    public	void	PlaySoundBuffer(final byte[] pData)
    {
        if(m_MP!=null)
        {
            m_MP.stop();
            m_MP.release();
            m_MP = null;
        }

        MediaDataSource  oBuf = new MediaDataSource()
        {
            @Override
            public void close()
            {

            }

            @Override
            public long getSize()
            {
                return	pData.length;
            }

            // Returns -1 at or past the end; otherwise it copies the smaller of what remains and
            // what was asked for. Example: with 1000 bytes, position 900 and size 256, nAvail is
            // 100, so 100 bytes are copied.
            @Override
            public int readAt(long lPosition, byte[] pBuf, int nOffs, int nSize)
                    throws IOException
            {
                int		nAvail;

                if(lPosition>=pData.length)
                    return	-1;

                nAvail = pData.length - (int)lPosition;
                if(nAvail>=nSize)
                    nAvail = nSize;

                System.arraycopy(pData, (int)lPosition, pBuf, nOffs, nAvail);
                return	nAvail;
            }
        };

        m_MP = new MediaPlayer();
        m_MP.setDataSource(oBuf);

        try
        {
            m_MP.prepare();
            m_MP.start();
        }catch(Exception ex)
        {
        }
    }


    /**
     * Low byte of an ID from GenerateActivityID, which is its type code; request codes from any
     * other source are read the same way.
     */
    int		GetActivityIDType(int nActivityID)
    {
        return	nActivityID & 0x000000FF;
    }
}
