/*
 * Forwards surface setup, resizing and per-frame timing to the native engine on the GL thread.
 * Surface creation and resizing read the activity's display metrics, so setActivity must be called
 * before the surface exists. Each frame flushes queued touch and accelerometer input, passes the
 * elapsed seconds to native code and acts on the result code. Exceptions are posted to the
 * application's handler as critical alerts, and nothing is drawn until native surface creation
 * succeeds.
 */
package com.welvenex.allpinball;

import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AllPinballGLRenderer implements GLSurfaceView.Renderer 
{
	// opengl es 2.0
	private boolean mES20 = false;
	private long mFPS = 60;
	private AllPinballTouchListener mTouchListener;
    private AllPinballAccelerometerSensorEventListener mAccelListener;

	// fps calculation
	private double mOldTime = System.currentTimeMillis () / 1000.0;
	private double mAvrFrameTime = 0;
	private double mAvrDelta = 0;

    private AllPinballActivity mActivity;
    private AllPinballAlertDialog mAlertDialog;


    // Surface flags
    private boolean mSurfaceInitialized = false;
    private boolean mFirstDraw = true;
		
	native private void jniOnSurfaceCreated (boolean es20, boolean genuine, int screenWidth, int screenHeight, float pixelDensity);
    native private void jniOnSurfaceChanged (int screenWidth, int screenHeight, float pixelDensity);
    native private int jniOnDrawFrame (float timeStep);
	
	public AllPinballGLRenderer ()
	{
        // Reads sApp.mCrashDumper, so the application must have built it first; the renderer is
        // created in onCreate after that step.
        Thread.setDefaultUncaughtExceptionHandler (AllPinballApplication.sApp.mCrashDumper);
    }

	public void setActivity (AllPinballActivity activity)
	{
		mActivity = activity;
    }

    @Override
	public void onSurfaceCreated (GL10 gl, EGLConfig config) 
	{
        mES20 = false;

        WindowManager wm = mActivity.getWindowManager ();
        Display display = wm.getDefaultDisplay ();
        DisplayMetrics dm = new DisplayMetrics ();
        display.getMetrics (dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Averages the horizontal and vertical dpi, so 400 and 402 give 401.
        float pixelDensity = (dm.xdpi + dm.ydpi) / 2.0f;

        try
        {
            // mES20 is always false at this point, and the second argument is true only when
            // jniInit succeeded.
            jniOnSurfaceCreated (mES20, AllPinballApplication.mGenuine == 1, screenWidth, screenHeight, pixelDensity);
            mSurfaceInitialized = true;
        }
        catch (Exception e)
        {
            AllPinballApplication.sApp.mHandler.sendMessage (Message.obtain (AllPinballApplication.sApp.mHandler, AllPinballApplication.kMessageCriticalAlert, e.getMessage ()));
        }
	}

	@Override
	public void onSurfaceChanged (GL10 gl, int screenWidth, int screenHeight) 
	{
        if (!mSurfaceInitialized) return;

        WindowManager wm = mActivity.getWindowManager ();
        Display display = wm.getDefaultDisplay ();
        DisplayMetrics dm = new DisplayMetrics ();
        display.getMetrics (dm);
        float pixelDensity = (dm.xdpi + dm.ydpi) / 2.0f;

        jniOnSurfaceChanged (screenWidth, screenHeight, pixelDensity);
	}

    @Override
	public void onDrawFrame (GL10 gl) 
	{
        if (!mSurfaceInitialized) return;

        // kFirstDraw is posted only once, on the first frame that reaches this point.
        if (mFirstDraw)
        {
            AllPinballApplication.sApp.mHandler.sendMessage (Message.obtain (AllPinballApplication.sApp.mHandler, AllPinballApplication.kFirstDraw));
            mFirstDraw = false;
        }

        double nowTime = System.currentTimeMillis () / 1000.0;
        // A previous time of 10.000 s and a current time of 10.016 s give a step of 0.016 s.
        double timeStep = nowTime - mOldTime;
        mOldTime = nowTime;

        // Queued touches and accelerometer events are flushed before the native frame so this
        // frame sees them.
        if (mTouchListener != null) mTouchListener.flushTouchList ();
        if (mAccelListener != null) mAccelListener.flushAccelEvents ();

        try
        {
            int result = jniOnDrawFrame ((float)(timeStep));

            // A result of 0 terminates the process and -1 restarts through sApp; any other value
            // lets the game keep running.
            if (result == 0)
            {
                AllPinballApplication.sApp.terminate ();
            }

            if (result == -1)
            {
                AllPinballApplication.sApp.restart ();
            }
        }
        catch (Exception e)
        {
            AllPinballApplication.sApp.mHandler.sendMessage (Message.obtain (AllPinballApplication.sApp.mHandler, AllPinballApplication.kMessageCriticalAlert, e.getMessage ()));
        }
	}

	public void setTouchListener (AllPinballTouchListener listener)
	{
		mTouchListener = listener;
    }

    public void setAccelListener (AllPinballAccelerometerSensorEventListener listener)
    {
        mAccelListener = listener;
    }

}
