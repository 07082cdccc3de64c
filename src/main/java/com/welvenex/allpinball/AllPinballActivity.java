/*
 * Runs the game's full-screen activity: it connects the GL view to the application's renderer and
 * touch listener, then shows queued still or video splash steps while the game loads. A background
 * splash thread polls every 100 ms and asks the UI thread, through mHandler, to show the next step
 * each time a step's display time runs out. It waits until a progress callback marks the UI ready
 * and no OBB download is running. It then starts the sonic file check and waits for
 * sonicFilesPrepareProgress to reach 1 before hiding the splash layout. Lifecycle, key, touch,
 * back and activity-result events go to the application's game server and native calls.
 */
package com.welvenex.allpinball;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvenex.software.pinballhd.collection.R;

import java.util.LinkedList;
import java.util.Queue;

public class AllPinballActivity extends Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		AllPinballApplication.logD("+ AllPinballActivity::onCreate()");
		
		AllPinballApplication.sActivity = this;
		AllPinballApplication.sApp.mRenderer.setActivity(this);

		super.onCreate(savedInstanceState);
		
		// Appended after any steps already queued through AddSplashImage or AddSplashVideo, so it
		// shows last; because the queue is static, it is queued again on every creation.
		if (sSplash0resourceId != 0)
		{
			AddSplashImage (sSplash0resourceId, sSplashFrameTime);
		}
		
		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
		        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		mFadeIn = new AlphaAnimation(0.0f, 1.0f);
		mFadeIn.setInterpolator(new DecelerateInterpolator());
		mFadeIn.setDuration(750);
		
		mFadeOut = new AlphaAnimation(1.0f, 0.0f);
		mFadeOut.setInterpolator(new AccelerateInterpolator());
		mFadeOut.setDuration(750);

		setContentView(R.layout.main);
		mMainView = findViewById(R.id.MainLayout);
		mGlSurface = (AllPinballGLView) findViewById(R.id.APBMainView);
		mSplashView = findViewById(R.id.SplashLayout);        
		mSplashView.setAnimation(mFadeIn);
		mSplashView.setBackgroundColor(Color.BLACK);
		mSplashImage = (ImageView) findViewById(R.id.splashscreen);
		mSplashVideo = (VideoView) findViewById(R.id.splashvideo);
		// Stays hidden until ShowNextSplashStep shows a Video step.
		mSplashVideo.setVisibility(View.GONE);
		mSplashText = (TextView) findViewById(R.id.progress);
		mPB = (ProgressBar) findViewById(R.id.PB);
		// Indeterminate only during setup; it is made determinate at the end of onCreate so the
		// progress callbacks' setProgress values show.
		mPB.setIndeterminate(true);

        // this is really important step
        // to ensure proper work with navigation bar
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_IMMERSIVE |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
 
        // navigation bar height, if the system defines one
		Resources resources = getResources();
		// getIdentifier returns 0 for an unknown name, which keeps the height at 0.
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (id > 0)
		{
			mNavigationBarHeight = resources.getDimensionPixelSize(id);
		}
		else
		{
			mNavigationBarHeight = 0;
		}
		
		mGlSurface.setOnTouchListener(AllPinballApplication.sApp.mTouchListener);
		
		mGlSurface.setRenderer(AllPinballApplication.sApp.mRenderer);		
		AllPinballApplication.logD("mGlSurface.setRenderer() done");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

		// Shows the first step before the splash thread starts, so the thread's counter times that
		// step from the beginning.
		ShowNextSplashStep();
		
		mSplashTread = new Thread () {
			public void run ()
			{
				try 
				{
					// Runs at most once: the body ends in break unless an interrupt throws out of
					// a sleep.
					while(true)
					{
						mWaitTime = 0;
						// After the last step, currentSplashStep is null and splashStepShowing is
						// false, so only UI readiness and the OBB flag keep this loop going.
						while ((splashStepShowing() || !mUIisReady) || mDownloadingObb)
						{
							sleep(100);
							mWaitTime += 100;
							
							// A 3000 ms step elapses after 30 sleeps; the counter restarts at
							// once, so the same step cannot trigger a second message before the UI
							// thread replaces it.
							if (splashStepElapsed())
							{
								mWaitTime = 0;
								// The step code travels in arg1, with what set to 0, because arg1
								// is the field handleMessage compares.
								mHandler.sendMessage(Message.obtain(mHandler, 0, 
										kMessageNextSplashStep, 0, 0));
							}
						}
						
						// Started only once the UI is ready; the flag polled below is set only by
						// sonicFilesPrepareProgress reaching 1.
						_checkSonicFiles();
					
						while (!mSonicFilesAreOk)
						{
							sleep(100);
							mWaitTime += 100;
						}
						
						// Views may only be changed on the UI thread, so the hide is posted there.
						runOnUiThread( new Runnable(){
							@Override
							public void run() {
								if (mSplashView != null)
								{
									mSplashView.setVisibility(View.GONE);
								}
							}});
						
						break;
					}
				}
				catch(InterruptedException ex)
				{
				}
			}
		};
								
		mSplashTread.start();
		
		AllPinballApplication.sApp.mGameServer.onCreate(this, savedInstanceState);
				
		mPB.setIndeterminate(false);
	}

	public void updateProgress(String message) {
		// A message shows the progress dialog, unless one is already up; null dismisses it.
		if (message != null) {
			// A second message while the dialog is up is ignored, so the dialog keeps the first
			// text.
			if (mPd == null) mPd = ProgressDialog.show(this, null, message, true, false);
		} else if (mPd != null) {
			mPd.dismiss();
			mPd = null;
		}
	}
	
	public void uiReadynessProgress(final float value)
	{
		// Ignored during an OBB download, which reports through obbReadynessProgress instead.
		if (mDownloadingObb == false)
		{
			// The fraction is truncated to a percent: 0.456 gives 45 and "Loading 45%...", while
			// 1.0 gives "Loading 100%" with no dots.
			mProgress = (int) (value * 100f);
		
			// The runnable reads mProgress when it runs, so it shows whatever value was last
			// written by then.
			runOnUiThread( new Runnable(){
					@Override
					public void run() {
						if (mPB != null)
						{
							mPB.setMax(100);
							mPB.setProgress(mProgress);
						}
						
						if (mSplashText != null)
						{
							mSplashText.setText("Loading " + Integer.toString(mProgress) + "%" 
								+ (mProgress < 100 ? "..." : ""));
						}
				}});
			
			// Releases the splash thread's first wait, provided no OBB download is running.
			if( value >= (1.0f) )
			{
				mUIisReady = true;
			}
		}
	}
	
	public void sonicFilesPrepareProgress(final float value)
	{
		// Unlike the other callbacks, this one has no guard, so it runs in every state.
		mProgress = (int) (value * 100f);

		runOnUiThread( new Runnable(){
				@Override
				public void run() {
					if (mPB != null)
					{
						mPB.setMax(100);
						mPB.setProgress(mProgress);
					}
					
					if (mSplashText != null)
					{
						mSplashText.setText("Preparing resources "  + Integer.toString(mProgress) + "%" 
							+ (mProgress < 100 ? "..." : ""));
					}
			}});
		
		// This is the only place that sets mSonicFilesAreOk, the flag the splash thread polls
		// before hiding the splash layout.
		if( value >= (1.0f) )
		{
			mSonicFilesAreOk = true;
		}
	}
	
	protected void obbReadynessProgress(final float value)
	{
		// mDownloadingObb is not cleared here; the splash thread keeps waiting while it stays
		// true, even after readiness is set.
		if (mDownloadingObb)
		{
			mProgress = (int) (value * 100f);
		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mPB != null)
					{
						mPB.setMax(100);
						mPB.setProgress(mProgress);
					}
					
					if (mSplashText != null) 
					{
						mSplashText.setText("Loading resources " + Integer.toString(mProgress) + "%" 
								+ (mProgress < 100 ? "..." : ""));
					}
				}
			});
			
			if( value >= (1.0f) )
			{
				mUIisReady = true;
			}
		}
	}
	
	private void _checkSonicFiles()
	{
		// Each call starts a new thread; the splash thread calls this once.
		Thread thread = new Thread() {
			public void run()	{
				AllPinballApplication.sApp.mResourceManager.ensureSonicFilesAreOk( AllPinballActivity.this );
			}
		};
		thread.start();
	}

	private boolean ShowNextSplashStep()
	{
		// An empty or not yet created queue clears the current step, which ends both the showing
		// and the elapsed state for the splash thread.
		SplashStep step = (splashQueue != null) ? splashQueue.poll() : null;
		if (step == null)
		{
			currentSplashStep = null;
			return false;
		}
		
		// Hides the previous step's view so that only one of the two views is visible.
		if (currentSplashStep != null)
		{
			View v = (currentSplashStep.type == SplashStep.Type.Video ? mSplashVideo : mSplashImage);
			v.setVisibility(View.GONE);
		}
		
		currentSplashStep = step;
		
		if (currentSplashStep.type == SplashStep.Type.Still)
		{
			mSplashImage.setImageResource(currentSplashStep.resourceId);
			mSplashImage.requestFocus();
		}
		else
		{
	        // Addresses the raw resource by package name and numeric id.
	        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + currentSplashStep.resourceId);
	        mSplashVideo.setVideoURI(uri);
	        mSplashVideo.requestFocus();
	        // The video's length does not end the step; the splash thread still ends it after
	        // displayTimeInMs.
	        mSplashVideo.start();
		}
		
		View v = (currentSplashStep.type == SplashStep.Type.Video ? mSplashVideo : mSplashImage);
		v.setVisibility(View.VISIBLE);
		
		mSplashView.forceLayout();
		return true;
	}
	
	private boolean splashStepShowing()
	{
		// Read once into a local, because the UI thread can replace the step between the null
		// check and the time check.
		SplashStep step = currentSplashStep;
		return step != null && mWaitTime < step.displayTimeInMs;
	}

	private boolean splashStepElapsed()
	{
		SplashStep step = currentSplashStep;
		return step != null && mWaitTime >= step.displayTimeInMs;
	}
	
	/**
	 * Built while the activity is constructed on the UI thread, so messages are handled on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler(){
		 @Override
         public void handleMessage(final Message msg) {
			 if (msg.arg1 == kMessageNextSplashStep)
			 {
				ShowNextSplashStep();
			 }
		 }
	 };
	
	public boolean isProgressDialogShown()
	{
		return (mPd != null);
	}
	
	public int navigationBarHeight()
	{
		return mNavigationBarHeight;
	}

	public void focusChanged(boolean has_focus)
	{
		// onResume reads this flag and resumes native code only when the window has focus. While
		// the progress dialog is up, the flag still updates, but native code is neither paused nor
		// resumed.
		mHasFocus = has_focus;
		if (mPd != null)
		{
			return;
		}
		if (has_focus)
		{
			AllPinballApplication.sApp.jniResume();
		}
		else
		{
			AllPinballApplication.sApp.jniPause();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mUIisReady)
		{
		    // Once the UI is ready, touches go to the game server first and fall back to the
		    // default handling.
		    return AllPinballApplication.sApp.mGameServer.onTouchEvent(this, event) || super.onTouchEvent(event);
		}
		
		// if we're displaying splash screen, skip it on ACTION_DOWN event
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN)
		{
			// Skips ahead rather than always ending the step: a 3000 ms step touched at 1000 ms
			// elapses at the next poll, while a 5000 ms step jumps to 3000 ms and still has 2000
			// ms left.
			mWaitTime = sSplashFrameTime;
		}
		// Every touch is consumed while the splash is showing.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		if (AllPinballApplication.sApp.mGameServer.handleActivityResult(requestCode, resultCode, data) == false)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int unicodeChar = event.getUnicodeChar();
		// True only for the codes of 'A' to 'Z'.
		boolean isCapital = unicodeChar >= 65 && unicodeChar <= 90;
		
		AllPinballApplication.sApp.jniKeyInput(unicodeChar, keyCode, isCapital);
		
		if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			AllPinballApplication.hideKeyboard();
		}
		
		// Keys that produce no character, such as navigation keys, go to the default handling.
		// Keys that produce a character are consumed after native code has received them.
		if (unicodeChar == 0)
		{
			return super.onKeyDown(keyCode, event);
		}
		else
			return true;
		
	}
	
    /**
     * Multi-character input arrives as KEYCODE_UNKNOWN with ACTION_MULTIPLE. Each of its
     * characters goes to native code with key code 0 and no capital flag, and every path returns
     * true.
     */
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) 
    {
    	if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
        {
        	if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
        	{
	            String s = event.getCharacters();
	            final int l = s.length();
	            for (int i =0;i != l;i++)
	            {
	            	char ch = s.charAt(i);
	        		AllPinballApplication.sApp.jniKeyInput(ch, 0, false);
	            }
        	}
        	return true;
        }
        return true;
    }

	@Override
	protected void onStart()
	{
        super.onStart();
        AllPinballApplication.sApp.mGameServer.onStart(this);
	}

	@Override
	protected void onStop() 
	{	
			super.onStop();
			AllPinballApplication.sApp.mGameServer.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends the splash thread's wait, so it does not outlive this activity.
		mSplashTread.interrupt();
		AllPinballApplication.sApp.mGameServer.onDestroy(this);
	}
	
	@Override
	public void onPause()
	{
		// Native code pauses here whether or not the window has focus; it resumes only in onResume
		// or focusChanged.
		super.onPause();
		
		AllPinballApplication.sApp.jniPause();
		AllPinballApplication.sApp.mGameServer.onPause(this);
		AllPinballApplication.hideKeyboard();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Without focus, the resume waits for focusChanged(true).
		if (mHasFocus)
		{
			AllPinballApplication.sApp.jniResume();
		}
		AllPinballApplication.sApp.mGameServer.onResume(this);
	}

	@Override
	public void onBackPressed()
	{
	    // Native code gets the back press only when the game server does not handle it.
	    if (!AllPinballApplication.sApp.mGameServer.onBackPressed(this))
	    {	
	    	AllPinballApplication.sApp.jniHardButtonBack();
	    }
	}
	
	public void onMenuPressed()
	{
		AllPinballApplication.sApp.jniHardButtonMenu();
	}

	private TextView mSplashText;
	public View mMainView;
	public AllPinballGLView mGlSurface;
	protected ProgressDialog mPd = null;

	protected ProgressBar mPB;
	private View mSplashView;
	private ImageView mSplashImage;
	private VideoView mSplashVideo;
	private boolean mHasFocus = false;

	private int mNavigationBarHeight = 0;
	
	/**
	 * Written by the progress callbacks and read by the splash thread, hence volatile.
	 */
	private volatile boolean mUIisReady = false;
	private volatile boolean mSonicFilesAreOk = false;
	private int mProgress = 0;
	/**
	 * Static and public, so it can be set before this activity exists; while it is true,
	 * uiReadynessProgress is ignored and the splash waits.
	 */
	public static volatile boolean mDownloadingObb = false;


	private Animation mFadeIn;
	private Animation mFadeOut;
	
	/**
	 * Replaced on the UI thread and read by the splash thread.
	 */
	private volatile SplashStep currentSplashStep;
	/**
	 * Static, so steps can be queued before onCreate; it is polled on the UI thread.
	 */
	static Queue<SplashStep> splashQueue;
	static int kMessageNextSplashStep = 10001;
	/**
	 * Used both as the display time of the sSplash0resourceId step and as the counter value a
	 * touch jumps to.
	 */
	private static int sSplashFrameTime = 3000;
	public static int sSplash0resourceId = 0;
	private Thread mSplashTread;
	/**
	 * Advanced by the splash thread and set by onTouchEvent on the UI thread.
	 */
	private volatile int mWaitTime = 0;
	
	public static class SplashStep {
		public Type type;
		public int resourceId;
		public android.R.string resourceString;
		/**
		 * Compared with mWaitTime, which the splash thread counts up in 100 ms steps, so a step
		 * lasts about this many milliseconds, rounded up to the next 100.
		 */
		public int displayTimeInMs;
		
		public static enum Type {
			Still, Video
		};
	};
	
	public static void AddSplashImage(int resId, int msTimeout)
	{
		// The queue is created lazily. Steps keep the order they were added in and are shown by
		// ShowNextSplashStep.
		if (splashQueue == null)
		{
			splashQueue = new LinkedList<SplashStep>();
		}
		SplashStep ss = new SplashStep();
		ss.type = SplashStep.Type.Still;
		ss.resourceId = resId;
		ss.displayTimeInMs = msTimeout;
		splashQueue.add(ss);
	}
	
	public static void AddSplashVideo(int resId, int msTimeout)
	{
		if (splashQueue == null)
		{
			splashQueue = new LinkedList<SplashStep>();
		}
		SplashStep ss = new SplashStep();
		ss.type = SplashStep.Type.Video;
		ss.resourceId = resId;
		ss.displayTimeInMs = msTimeout;
		splashQueue.add(ss);
	}
}
