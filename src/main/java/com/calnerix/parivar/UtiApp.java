/*
 * Application subclass that stores itself in a static field, so code without a Context, such as
 * EntContact.getName, can reach app resources.
 */
package com.calnerix.parivar;

import android.app.Application;
import android.content.Context;

public class UtiApp extends Application{
	
	private static Context mContext;
	
	@Override
	public void onCreate() {
		
		try{ 
		    // Loads and initializes the AsyncTask class on the main thread during startup; any
		    // failure is ignored.
		    Class.forName("android.os.AsyncTask"); 
		  }catch(Throwable ignore) {

		} 
		super.onCreate();
		// getContext returns null until this assignment has run.
		mContext = this;
	}
	
	 public static Context getContext() {
	        return mContext;
	    }
	 
	 
}
