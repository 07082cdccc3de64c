/*
 * Starts the native pinball engine and connects it to Android. onCreate collects app, OS and
 * device details into mInfo, installs the crash handler, opens resources and calls jniInit with
 * mInfo. It then sets up the touch, accelerometer and orientation listeners, the GL renderer, the
 * game server and a polling thread. The thread reads jniGameState every 100 ms and posts messages
 * to AllPinballHandler, which does the UI work on the main thread. The static sApp and sActivity
 * are shared with the other classes, and every static helper that reaches sActivity checks it for
 * null first.
 */
package com.welvenex.allpinball;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class AllPinballApplication extends Application implements Runnable
{
    /**
     * Codes for a Message's what field; AllPinballHandler.handleMessage matches each one, and any
     * code it does not match is only logged.
     */
    static int kFirstDraw			 = 7;
    static int kMessageProgress		 = 1;
    static int kMessageAlert		 = 2;
    static int kMessageSendCrashReport	 = 4;
    public static int kMessageCriticalAlert	 = 6;
    static int kMessageGameServerOperation	 = 8;


    /**
     * Indices into mInfo, the array passed to jniInit. kAPid_Total sizes that array, so any new
     * index must stay below it and kAPid_Total must grow to cover it.
     */
    public static int kAPid_AppName		= 0;
    public static int kAPid_AppId		= 1;
    public static int kAPid_AppVersionName	= 2;
    public static int kAPid_AppBuildCode	= 3;
    public static int kAPid_OsName		= 4;
    public static int kAPid_OsVersionName	= 5;
    public static int kAPid_DevManufacturer 	= 6;
    public static int kAPid_DevModel		= 7;
    public static int kAPid_DevBrand		= 8;
    public static int kAPid_DevId		= 9;
    public static int kAPid_Locale		= 10;
    public static int kAPid_ExternalDir		= 11;
    public static int kAPid_PackageId		= 12;
    public static int kAPid_Country		= 13;

    public static int kAPid_Total		= 14;

    public String mApplicationName;
    public String mApplicationId;
    public String mVersionName;
    public int mVersionCode;

    public AllPinballResourceManager mResourceManager;
    public AllPinballCrashDump mCrashDumper;
    public AlertDialog.Builder mCrashAlert;
    private String mCrashLog;
    public AllPinballTouchListener mTouchListener;
    public AllPinballAccelerometerSensorEventListener mAccelListener;
    public OrientationEventListener mOrientationListener;
    public AllPinballGLRenderer mRenderer;
    public AllPinballGameServer mGameServer;
    public String mResourcesLink;



    /**
     * Gates only the logD overloads; logE and logW always write to the log.
     */
    public static boolean mDebug;
    /**
     * Stays 0 until jniInit returns without throwing, then becomes 1. run() waits on it, and the
     * renderer passes it to native code as a boolean.
     */
    static int mGenuine;


    public static AllPinballApplication sApp;
    /**
     * Checked for null wherever it is used, because it can be unset while no activity is attached.
     */
    public static AllPinballActivity sActivity;

    static boolean mUseES20 = false;
    private String mDeviceId;
    private String mOSId;

    /**
     * Fully qualified activity class names, in first-in first-out order, each waiting to be
     * started by bringNextActivity.
     */
    private Queue<String> mActivityQueue = new LinkedList<>();

    public String[] mInfo = new String[kAPid_Total];

    public final byte[] mSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private Thread mThread;
    /**
     * Created in onCreate on the main thread, so messages posted from the polling thread or the GL
     * thread are handled on the main thread.
     */
    public Handler mHandler;

    public static void logD (String tag, String msg)
    {
        if (AllPinballApplication.mDebug) Log.d (tag, msg);
    }

    /**
     * Overloads without a tag log under "GPLog".
     */
    public static void logD (String msg)
    {
        if (AllPinballApplication.mDebug) Log.d ("GPLog", msg);
    }

    public static void logE (String tag, String msg)
    {
        Log.e (tag, msg);
    }

    public static void logE (String msg)
    {
        Log.e ("GPLog", msg);
    }

    public static void logW (String tag, String msg)
    {
        Log.w (tag, msg);
    }

    public static void logW (String msg)
    {
        Log.w ("GPLog", msg);
    }

    /**
     * Returns the build code as a string. From API 28 it uses the long version code, and before
     * that the int field. If the package lookup throws, it falls back to mVersionCode.
     */
    private String getPackageVersionCode ()
    {
        try
        {
            android.content.pm.PackageInfo packageInfo =
                getPackageManager ().getPackageInfo (getPackageName (), 0);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return Long.toString (packageInfo.getLongVersionCode ());
            return Integer.toString (packageInfo.versionCode);
        }
        catch (Exception e)
        {
            logW ("Could not read PackageManager versionCode, using BuildConfig fallback: " + e.getMessage ());
            return Integer.toString (mVersionCode);
        }
    }

    @Override
    public void onCreate ()
    {
        // sApp is set before anything else because the resource manager and jniInit below both
        // read it through sApp.
        sApp = this;
        super.onCreate ();

        logD ("+ AllPinballApplication::onCreate()");

        // getExternalFilesDir can return null when storage is unavailable, so the
        // kAPid_ExternalDir entry then becomes an empty string.
        File filesDir = getExternalFilesDir (null);

        mInfo[kAPid_AppName] = mApplicationName;
        mInfo[kAPid_AppId] = mApplicationId;
        mInfo[kAPid_AppVersionName] = mVersionName;
        mInfo[kAPid_AppBuildCode] = getPackageVersionCode ();
        // For example, SDK level 33 gives "Android33".
        mInfo[kAPid_OsName] = "Android" + android.os.Build.VERSION.SDK_INT;
        mInfo[kAPid_OsVersionName] = Build.VERSION.RELEASE;
        mInfo[kAPid_DevManufacturer] = Build.MANUFACTURER;
        mInfo[kAPid_DevModel] = Build.MODEL;
        mInfo[kAPid_DevBrand] = Build.BRAND;
        mInfo[kAPid_DevId] = Settings.Secure.getString (getBaseContext ().getContentResolver (), Settings.Secure.ANDROID_ID);
        // This is the locale's country code as the Configuration gives it, for example "US".
        // kAPid_Country instead holds the lower-cased SIM or locale country.
        mInfo[kAPid_Locale] = getResources ().getConfiguration ().locale.getCountry ();
        mInfo[kAPid_ExternalDir] = filesDir != null ? filesDir.toString () : "";
        mInfo[kAPid_PackageId] = getPackageName ();
        mInfo[kAPid_Country] = getCountry ();

        mHandler = new AllPinballHandler ();

        // Must come after mHandler is created, because the crash dumper is built with it.
        // kMessageSendCrashReport on that handler shows the report dialog.
        Thread.setDefaultUncaughtExceptionHandler (mCrashDumper = new AllPinballCrashDump (mHandler));

        mResourceManager = new AllPinballResourceManager ();
        logD ("AllPinballResourceManager created");
        // Opens the expansion file before the engine loads its tables and the splash checks sounds.
        mResourceManager.tableResourcesAreOk ();

        // If jniInit throws, its message goes to a critical alert and mGenuine stays 0, so run()
        // keeps waiting and the renderer reports a false flag.
        try
        {
            sApp.jniInit (sApp.mInfo);
            mGenuine = 1;
        }
        catch (RuntimeException e)
        {
            String msg = e.getMessage ();
            logD ("jniInit() failed: " + msg);
            showCriticalAlert (msg);
        }

        mTouchListener = new AllPinballTouchListener ();
        logD ("AllPinballTouchListener created");

        SensorManager manager = (SensorManager)getSystemService (Context.SENSOR_SERVICE);
        // Without a SensorManager, neither the accelerometer listener nor the orientation listener
        // is created, and mAccelListener stays null.
        if (manager != null)
        {
            boolean supported = false;
            AllPinballAccelerometerSensorEventListener listener = new AllPinballAccelerometerSensorEventListener ();
            List<Sensor> accelerometers = manager.getSensorList (Sensor.TYPE_ACCELEROMETER);
            // The same listener is registered with every accelerometer. supported ends up true if
            // any single registration succeeds.
            for (Sensor sensor: accelerometers)
                supported |= manager.registerListener (listener, sensor, SensorManager.SENSOR_DELAY_GAME);
            if (supported)
                mAccelListener = listener;
            else
            {
                logW ("No Accelerometer sensor found");
                mAccelListener = null;
            }

            mOrientationListener = new AllPinballOrientationListener (this);
            logD ("AllPinballOrientationListener created");

            if (mOrientationListener.canDetectOrientation ())
                mOrientationListener.enable ();
        }

        // Created after mCrashDumper because the renderer's constructor reads it. The
        // accelerometer listener is attached only when registration succeeded.
        mRenderer = new AllPinballGLRenderer ();
        logD ("AllPinballGLRenderer created");
        mRenderer.setTouchListener (mTouchListener);
        if (mAccelListener != null) 
            mRenderer.setAccelListener (mAccelListener);

        mGameServer = new AllPinballGameServer (this);

        // Started last, so mHandler, mGameServer and the listeners already exist when the thread
        // runs.
        mThread = new Thread (this);
        mThread.start ();

        logD ("- AllPinballApplication::onCreate()");
    }

    public void queueActivity (String activity)
    {
        logD ("'" + activity + "' added to activity queue");
        mActivityQueue.add (activity);
    }

    /**
     * Takes the next queued name and starts it from the given activity, using the app's package
     * name and the full class name. For example, "a.b.Menu" gives dot 3, package "a.b" and the
     * logged name "Menu". A name with no dot makes substring throw; that exception, like a failed
     * start, is posted as a critical alert.
     */
    public void bringNextActivity (android.app.Activity activity)
    {
		if (mActivityQueue.isEmpty ())
		{
			logE ("mActivityQueue is empty!");
			return;
		}

		String activityName = mActivityQueue.poll ();
		// LinkedList accepts null, so a queued null is removed and ignored.
		if (activityName != null)
		{
			try
			{
				int dot = activityName.lastIndexOf (".");
				String packageName = activityName.substring (0, dot);
				logD ("starting '" + activityName.substring (dot + 1) + "' activity from '" + packageName + "'");
				String appPackageName = getPackageName ();
				Intent activityIntent = new Intent ();
				activityIntent.setClassName (appPackageName, activityName);
                activity.startActivity (activityIntent);
			}
			catch (Exception e)
			{
				mHandler.sendMessage (Message.obtain (mHandler, kMessageCriticalAlert, e.getMessage ()));
			}
		}
    }

    /**
     * Polls every 100 ms until jniIsExiting returns true. In state 0 it posts a progress update
     * with null text if the dialog is shown. In state 1 it posts "Loading..." if the dialog is not
     * shown. A message is sent only when the dialog state differs, so nothing is posted on every
     * tick.
     */
    public void run ()
    {
        // Waits here until jniInit has succeeded in onCreate.
        while (mGenuine == 0)
        {
            try { Thread.sleep (100); } catch (InterruptedException e) { }
        }

        while (!sApp.jniIsExiting ())
        {
            try { Thread.sleep (100); } catch (InterruptedException e) { }
            
            // Ticks are skipped while no activity is attached, because the progress checks go
            // through sActivity.
            if (sActivity == null) continue;

            int gameState = sApp.jniGameState ();
            if (gameState == 0)
            {
                if (sActivity.isProgressDialogShown ())
                    mHandler.sendMessage (Message.obtain (mHandler, kMessageProgress, null));
            }
            else if (gameState == 1)
            {
                if (!sActivity.isProgressDialogShown ())
                    mHandler.sendMessage (Message.obtain (mHandler, kMessageProgress, "Loading..."));
            }
            else if (gameState == 2)
            {
                sActivity.isProgressDialogShown ();
            }
        }
    }

    /**
     * A static nested class, so it holds no reference to the enclosing instance and reaches the
     * app through sApp. kFirstDraw is accepted with no action, so it is not logged as unknown.
     */
    static class AllPinballHandler extends Handler
    {
        public void handleMessage (Message msg)
        {
            if (msg.what == kMessageProgress)
            {
                sActivity.updateProgress ((String)msg.obj);
            }
            else if (msg.what == kMessageAlert)
            {
                sApp.showAlert ((String)msg.obj);
            }
            else if (msg.what == kMessageCriticalAlert)
            {
                sApp.showCriticalAlert ((String)msg.obj);
            }
            else if (msg.what == kFirstDraw) // first draw
            {

            }
            else if (msg.what == kMessageGameServerOperation)
            {
                sApp.mGameServer.performOperations ();
            }
            else if (msg.what == kMessageSendCrashReport)
            {
                // Stored on sApp so the "Yes" listener can read the report after the dialog is
                // built.
                sApp.mCrashLog = (String)msg.obj;
                // Built on the current activity when one is attached, as a dialog needs an activity's
                // window. Not cancelable, so the user must pick a button. Both buttons end in
                // terminate(), which kills the process.
                sApp.mCrashAlert = new AlertDialog.Builder (sActivity != null ? sActivity : sApp);
                sApp.mCrashAlert.setMessage 
                (
                    "Sorry, " + sApp.mApplicationName + " has crashed unexpectedly.\n\n" +
                    "Would you like to send a crash report to the developers?\n\n" +
                    "Note: Only crash and run-time environment info will be transmitted; no personal data will be sent."
                )
                .setCancelable (false)
                .setPositiveButton ("Yes",
                    new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                            sApp.jniSendCrashReport (sApp.mCrashLog);
                            sApp.terminate ();
                        }
                    }
                )
                .setNegativeButton ("No",
                    new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                            sApp.terminate ();
                        }
                    }
                );
                sApp.mCrashAlert.create ().show ();
            }
            else 
            {
                logD ("handleMessage(): unknown message");
            }
        }
    }

    /**
     * Order matters: the game server stops first, then native state is destroyed, and then the
     * process is killed, so nothing after killProcess runs.
     */
    public void terminate ()
    {
        mGameServer.terminate ();
        sApp.jniDestroy ();
        logD ("Shooting self in head");
        android.os.Process.killProcess (android.os.Process.myPid ());
    }

    /**
     * Delegates to terminate(), so the process ends here.
     */
    public void restart ()
    {
        terminate ();
    }

    /**
     * Uses the current activity when one is attached and the application context otherwise. The
     * dialog is titled with mApplicationName and returned to the caller.
     */
    public AllPinballAlertDialog showCriticalAlert (String text)
    {
        ContextWrapper wrapper = sActivity != null ? sActivity : this;
        AllPinballAlertDialog alert = new AllPinballAlertDialog (wrapper, "Critical Error", true);
        alert.setTitle (sApp.mApplicationName);
        alert.setMessage (text);
        alert.show ();
        return alert;
	}

    public void showAlert (String text)
    {
        ContextWrapper wrapper = sActivity != null ? sActivity : this;
        AllPinballAlertDialog alert = new AllPinballAlertDialog (wrapper, "Error", false);
        alert.setTitle (sApp.mApplicationName);
        alert.setMessage (text);
        alert.show ();
    }

    public static void showKeyboard ()
    {
        if (sActivity != null && sActivity.mGlSurface != null)
            sActivity.mGlSurface.showKeyboard ();
    }

    public static void hideKeyboard ()
    {
        if (sActivity != null && sActivity.mGlSurface != null)
            sActivity.mGlSurface.hideKeyboard ();
    }

    public static void bzz ()
    {
        if (sActivity != null && sActivity.mGlSurface != null)
            sActivity.mGlSurface.bzz ();		
    }

    /**
     * Opens the parsed address with an ACTION_VIEW intent started from the current activity; it
     * does nothing when no activity is attached.
     */
    public static void callBrowser (String address)
    {
        if (sActivity != null)
        {
            Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse (address));
            sActivity.startActivity (i);
        }
    }

    /**
     * Milliseconds since boot, not counting deep sleep.
     */
    public static long systemUpTime ()
    {
        return SystemClock.uptimeMillis ();
    }

    /**
     * Returns 0 when no activity is attached.
     */
    public static int navigationBarHeight ()
    {
        logD ("Call navigationBarHeight()");
        if (sActivity != null)
        {
            int height = sActivity.navigationBarHeight ();
            logD ("returning sActivity.navigationBarHeight() == " + height);
            return height;
        }
        logD ("returning 0");
        return 0;
    }

    public static void uiReadynessProgress (float progress)
    {
        if (sActivity != null)
            sActivity.uiReadynessProgress (progress);
    }

    /**
     * Prefers the SIM country and falls back to the locale country when the SIM value is null or
     * empty. The result is lower-cased, so an empty SIM value with locale "DE" gives "de".
     */
    private String getCountry ()
    {
        String country = "";
        TelephonyManager mgr = (TelephonyManager)getSystemService (TELEPHONY_SERVICE);
        if (mgr != null)
            country = mgr.getSimCountryIso ();
        if (country == null || country.isEmpty ())
           country = getResources ().getConfiguration ().locale.getCountry ();
        if (country != null)
            country = country.toLowerCase (Locale.US);
        return country;
    }

    /**
     * Implemented in native code. onCreate catches a RuntimeException thrown from jniInit.
     */
    public native String jniInit (String[] info);
    public native int jniGameState ();
    public native boolean jniIsExiting ();
    public native void jniResume ();
    public native void jniHardButtonBack ();
    public native void jniHardButtonHome ();
    public native void jniHardButtonMenu ();
    public native void jniPause ();
    public native void jniDestroy ();
    public native void jniKeyInput (int key, int keyCode, boolean pressed);
    public native void jniSendCrashReport (String report);
}
