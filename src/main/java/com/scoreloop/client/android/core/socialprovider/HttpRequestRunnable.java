/*
 * Runs an HTTP request when executed and posts either the response or any exception back through
 * the Handler, paired with this runnable so the callback can reach its AuthRequest.
 */
package com.scoreloop.client.android.core.socialprovider;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

final class HttpRequestRunnable implements Runnable {

	private HttpUriRequest httpRequest;
	private Handler handler;
	final AuthRequest authRequest;

	HttpRequestRunnable(AuthRequest authRequest, HttpUriRequest httpUriRequest, Handler handler) {
        super();
        this.authRequest = authRequest;
		this.httpRequest = httpUriRequest;
		this.handler = handler;
	}

	public final void run() {
		try {
			// A fresh DefaultHttpClient is built on every run.
			HttpResponse httpResponse = new DefaultHttpClient().execute(this.httpRequest);

			this.handler.post(new HttpResponseRunnable(this, httpResponse));
		} catch (Exception e) {
			// Any Exception, not just I/O failures, is sent to the handler instead of leaving run.
			this.handler.post(new HttpErrorRunnable(this, e));
		}
	}
}
