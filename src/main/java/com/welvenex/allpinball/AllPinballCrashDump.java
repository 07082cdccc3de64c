package com.welvenex.allpinball;

import android.os.Handler;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler. It turns the exception's stack trace into the crash report
 * text and sends it to the application handler as kMessageSendCrashReport, which shows the crash
 * dialog on the main thread.
 */
public class AllPinballCrashDump implements Thread.UncaughtExceptionHandler
{
	private final Handler mHandler;

	public AllPinballCrashDump (Handler handler)
	{
		mHandler = handler;
	}

	public void uncaughtException (Thread thread, Throwable ex)
	{
		StringWriter report = new StringWriter ();
		report.append ("Thread: ").append (thread.getName ()).append ('\n');
		ex.printStackTrace (new PrintWriter (report));
		mHandler.sendMessage (Message.obtain (mHandler, AllPinballApplication.kMessageSendCrashReport, report.toString ()));
	}
}
