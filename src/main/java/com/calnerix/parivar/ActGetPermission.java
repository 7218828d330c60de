/*
 * Reads a permission name and a number from the launching intent's "extra" and "extra1", requests
 * that permission with request code 1, and then calls navigateToExit straight away in onCreate.
 * Every exit path, whether onCreate, the home button or Back, finishes with RESULT_CANCELED and
 * hands the number back under "extra".
 */
package com.calnerix.parivar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class ActGetPermission extends FragmentActivity  {			 
		
	protected String permission = "";
	protected String  numberSelected = "";
	protected Intent returnIntent;
	
	protected void onCreate(Bundle savedInstanceState) {	    
		super.onCreate(savedInstanceState);			  
	    
		this.setContentView(R.layout.get_permission);
		
		// Appending to the empty string turns a missing extra into the text "null" rather than a
		// null reference. The same applies to numberSelected below.
		permission = permission + getIntent().getStringExtra("extra");
		numberSelected = numberSelected + getIntent().getStringExtra("extra1");
		    
		ActivityCompat.requestPermissions(ActGetPermission.this, new String[]{permission}, 1);
				
		navigateToExit();				
	}
	
	public void callHome(View view) {
		navigateToExit();
	}	
	
	@Override
	public void onBackPressed() {
		navigateToExit();	    	    
	}
	
	/**
	 * Builds a fresh result intent instead of using the returnIntent field.
	 */
	private void navigateToExit() {			
	    Intent returnIntent = new Intent(); 
		
	    returnIntent.putExtra("extra", numberSelected); 		    
	    setResult(RESULT_CANCELED, returnIntent); 	    
	    finish();	
	}
}
