/*
 * Removes the current user from the family whose id and display name arrive as "extra1" and
 * "extra". An admin of that family, judged by field 4 of its summary entry, goes through the
 * quitFamily task, which posts the family and user ids to the server and removes the family
 * locally only when the reply's success is positive; anyone else is removed locally at once.
 * removeFamilyFromList drops the entry from FAMILY_SUMMARY, deletes the family's stored data and
 * finishes with result -1, which ActManageFamily answers by switching to tab 0; home and back
 * finish with 0 instead.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActQuitFamily extends FragmentActivity {
	
	private Button btnQuit;
	protected TextView lblQuitName;
	protected String displayFamilyName = "";
	protected String familyId = "";
	protected String userId = "";
	/**
	 * Stays -1 until a server reply sets it; quitFamily's result dialog reads -1 as a connection
	 * error.
	 */
	protected int success = -1;
	protected SharedPreferences sharedPreferences;
	protected Intent returnIntent;
	protected int isAdmin = 0;
	protected UtiUtility utility;
	protected UtiDatabaseHandler db ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		utility = new UtiUtility(this);

		sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);

		setContentView(R.layout.quit_family);
		lblQuitName = (TextView)findViewById(R.id.lblQuitName);
		btnQuit = (Button)findViewById(R.id.btnQuit);
		
		familyId = this.getIntent().getStringExtra("extra1");        
		displayFamilyName = this.getIntent().getStringExtra("extra");
		// The family's summary entry holds the admin id (field 4, "0" when not admin) and your
		// user id (field 5).
		for (String entry : sharedPreferences.getString("FAMILY_SUMMARY", "").split(",")) {
			String[] fields = entry.split("_");
			// With no matching entry, isAdmin stays 0 and userId stays empty, so the quit is
			// handled locally.
			if (fields[0].equals(familyId) && fields.length > 5) {
				isAdmin = fields[4].equals("0") ? 0 : 1;
				userId = fields[5];
			}
		}
		TextView lblQuitFamily = (TextView)findViewById(R.id.lblQuitFamily);
		lblQuitFamily.setText(lblQuitFamily.getText() + " - " + displayFamilyName);
		}
	
	public void callQuitFamily(View v)
  {
  	if (isAdmin == 1)
  		new quitFamily().execute();		
  	else {
  		String successStr = null;
  		success = 1;

  		// With an empty family id the button does nothing.
  		if (familyId.compareTo("") != 0) {
  			
  			// removeFamilyFromList also sets the result and calls finish, before the button is
  			// hidden and the message shown.
  			removeFamilyFromList();
  			btnQuit.setVisibility(View.INVISIBLE);
  			
  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			successStr = getString(R.string.add_success);
  			
  			builder.setMessage(successStr).show();
  			
  		} 		
  	}
  }
	
  public void callHome(View v) {
  	navigateToExit();
  }

  @Override
  public void onBackPressed () {
  	navigateToExit();
  } 
  
  private void navigateToExit() {
  	// 0 is the value of RESULT_CANCELED, so ActManageFamily leaves its tabs as they are.
  	final int RESULT_NOTOK = 0;
  	Intent returnIntent = new Intent();
    setResult(RESULT_NOTOK, returnIntent);        
    finish();
  }
  protected void removeFamilyFromList() {
		String familyNameList = sharedPreferences.getString("FAMILY_SUMMARY","");
		String newFamilyNameList = "";
		if (!familyNameList.equals("")) { // if there is at least 1 family returned
			// A single entry is cleared without comparing its id; with several, only entries whose
			// first field differs from familyId are kept, e.g. "7_...,9_..." with familyId "9"
			// becomes "7_...".
			if (!familyNameList.contains(",")) {
				newFamilyNameList = "";
			}else {
				StringTokenizer st = new StringTokenizer(familyNameList, ",");
				while (st.hasMoreTokens())
				{
					String temp = st.nextToken();
					// the family id is the first "_"-separated field
					if (!temp.split("_")[0].equals(familyId)) {
						if (!newFamilyNameList.equals("")) {
							newFamilyNameList = newFamilyNameList.concat(",");
						}
						newFamilyNameList = newFamilyNameList.concat(temp);
					}					
				}
			}
		}
		utility.SavePreferences("FAMILY_SUMMARY", newFamilyNameList);
		
		// The result and finish sit in finally, so the activity closes with RESULT_OK even when
		// deleting the local data throws SQLException.
		db = new UtiDatabaseHandler(this);
		try {
			db.deleteFamilyData(familyId);
		} catch (SQLException sqle) {
			
		}
		finally {
			db.close();
			final int RESULT_OK = -1;
			Intent returnIntent = new Intent();
		    setResult(RESULT_OK, returnIntent);        
		    finish();
		}		
	}
	
  
  class quitFamily extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActQuitFamily.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			return;
		}
		
		/**
		 * Asks the server to remove the user from the family
		 * */
		protected String doInBackground(String... args) {
						
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("familyId", familyId));
				params.add(new BasicNameValuePair("userId", userId));
				
				UtiServiceHandler sh = new UtiServiceHandler();
			    String jsonStr = sh.makeServiceCall(UtiUtility.extURLQuitFamily, UtiUtility.POST, params);

				try {
					// An empty or missing reply, or one without a "success" key (getInt then
					// throws), leaves success at -1.
					if (jsonStr != null && jsonStr.compareTo("") != 0) {						
						JSONObject jsonObj = new JSONObject(jsonStr);
						success = jsonObj.getInt("success");
					}
				} catch (JSONException e) {
					
				}
			return null;
		}
		
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			String successStr = null;
			pDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActQuitFamily.this);
			
			// A positive success removes the family locally; -1 shows the connection error; 0 or
			// any other value shows the general error.
			if (success > 0) {
				removeFamilyFromList();
				btnQuit.setVisibility(View.INVISIBLE);
				successStr = getString(R.string.add_success);
			} else if (success == -1) {
				successStr = getString(R.string.internet_error);
			} else
				successStr = getString(R.string.add_error);
			
			builder.setMessage(successStr).show();
		}
	}
}
