/*
 * Creates a family on a web service from a family name and, when none is stored yet, the user's
 * name and email. callCreate validates the input and starts the getFamilyId task. The task's
 * background step stores the returned ids and success code in activity fields. onPostExecute then
 * appends the new family to the FAMILY_SUMMARY preference string, saves the user's name and email,
 * and shows a dialog whose OK button returns RESULT_OK with the family name, user name and family
 * id. The back and home buttons finish with RESULT_CANCELED instead.
 */
package com.calnerix.parivar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActCreateFamily extends Activity {
	SharedPreferences sharedPreferences;
	UtiDatabaseHandler db;
	UtiUtility utility;
	
	EditText editTextFamilyName;
	protected String originalFamilyName;
	/**
	 * Set in callCreate and read later by the background request and by the success handling in
	 * onPostExecute.
	 */
	protected String familyName;
	EditText editTextYourName;
	protected String yourName;
	EditText editTextYourEmail;
	protected String yourEmail;
	TextView lblYourName;
	TextView lblYourEmail;
	TextView lblEmailConfirmation;
	
	/**
	 * These four ids start empty and are filled from the JSON reply; an id left empty fails the
	 * checks in onPostExecute.
	 */
	private String newAdminId = "";
	private String newFamilyId = "";
	private String newUserId = "";
	private String lastUpdate = "";
	
	/**
	 * A value of -1 means no usable reply and is shown as an internet error, 1 means created, and
	 * any other value shown is a creation error.
	 */
	protected int success = -1;
	protected int returnResult = 0;
	/**
	 * Holds comma-separated entries, each made of six underscore-joined fields: family id, name,
	 * name again, lastUpdate, admin id and user id.
	 */
	protected String familySummarySet = "";
	
	public static final String TAG_ADMINID = "adminId";
	public static final String TAG_FAMILYID = "familyId";
	public static final String TAG_USERID = "adminUserId";
	public static final String TAG_LASTUPDATE = "lastUpdate";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.create_family);
		utility = new UtiUtility(this);
		db = new UtiDatabaseHandler(this);
		//INITIALIZE THE SHARED PREF
		sharedPreferences =
		        getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		//GET THE PRE SAVED FAMILY LIST FROM SHARED PREFERENCES
		familySummarySet = sharedPreferences.getString("FAMILY_SUMMARY","");				
		
		editTextFamilyName = (EditText) findViewById(R.id.txtFamilyName);
		lblYourName = (TextView) findViewById(R.id.lblYourName);
		editTextYourName = (EditText) findViewById(R.id.txtYourName);
		lblYourEmail = (TextView) findViewById(R.id.lblYourEmail);
		editTextYourEmail = (EditText) findViewById(R.id.txtYourEmail);
		lblEmailConfirmation = (TextView) findViewById(R.id.lblEmailConfirmation);
		addFamilyInfo();
	}//onCreate
	
	protected void addFamilyInfo(){
		//FILL IN Users Details
		yourName = sharedPreferences.getString("YOUR_NAME", "");
		yourEmail = sharedPreferences.getString("YOUR_EMAIL", "");
		// The name, email and confirmation fields are shown only when no name is stored yet;
		// INVISIBLE hides them but keeps their layout space.
		if(yourName.equals("")){
			lblYourName.setVisibility(View.VISIBLE);
			editTextYourName.setVisibility(View.VISIBLE);
			lblYourEmail.setVisibility(View.VISIBLE);
			editTextYourEmail.setVisibility(View.VISIBLE);
			lblEmailConfirmation.setVisibility(View.VISIBLE);
		}else{
			lblYourName.setVisibility(View.INVISIBLE);
			editTextYourName.setVisibility(View.INVISIBLE);
			lblYourEmail.setVisibility(View.INVISIBLE);
			editTextYourEmail.setVisibility(View.INVISIBLE);
			lblEmailConfirmation.setVisibility(View.INVISIBLE);
		}
	}
	
	public void callCreate(View v){
		familyName = editTextFamilyName.getText().toString();
		// "," and "_" separate FAMILY_SUMMARY's entries and fields, so a name keeps neither.
		familyName = familyName.replaceAll("[,_]", " ").trim();
		// The edit boxes are read only when no stored name was loaded, so a returning user is not
		// asked again.
		if(yourName.equals("")){
			yourName = editTextYourName.getText().toString();
			yourName = yourName.trim();
			yourEmail = editTextYourEmail.getText().toString();
			yourEmail = yourEmail.trim();
		}
		// On a rejected input, the name and email are put back to their stored values (empty when
		// none), so the next tap reads the edit boxes again.
		if(familyName == null || familyName.length()==0 
				|| yourName == null || yourName.length()==0
				|| yourEmail == null || yourEmail.length()==0){
			showNoFamilyMessage();	
			familyName = "";
			yourName = sharedPreferences.getString("YOUR_NAME", "");
			yourEmail = sharedPreferences.getString("YOUR_EMAIL", "");
		}else if(!isValidEmail(yourEmail)){
			showNoValidEmailMessage();
			familyName = "";
			yourName = sharedPreferences.getString("YOUR_NAME", "");
			yourEmail = sharedPreferences.getString("YOUR_EMAIL", "");
		}else
			new getFamilyId().execute();
	}//callCreate
	
	public final static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public void showNoFamilyMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.mandatory_error)).show();
	}
	
	public void showNoValidEmailMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.valid_email_error)).show();
	}

	public void callHome(View v){
		navigateToMainActivity();
	}

	@Override
	public void onBackPressed() {
		navigateToMainActivity();
	}
	
	/**
	 * The empty intent with RESULT_CANCELED tells the caller that no family was created.
	 */
	private void navigateToMainActivity() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
				
	public void resetVariables(View v) {
		resetVariables();
	}

	/**
	 * Clears only the edit boxes and success; familyName, yourName and the ids stay set, because
	 * the success dialog's listener still reads them.
	 */
	protected void resetVariables() {
		success = -1;	
		editTextFamilyName.setText(null);
		editTextYourName.setText(null);
		editTextYourEmail.setText(null);
	}
	/**
	 * Background Async Task to create new family by making HTTP Request
	 * */
	class getFamilyId extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActCreateFamily.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.get_family));
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot act on the screen until the request finishes.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Sending the new family to the web service
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Sent as form fields of a POST request to the get-family-id URL.
			params.add(new BasicNameValuePair("familyName", familyName));
			params.add(new BasicNameValuePair("yourName", yourName));
			params.add(new BasicNameValuePair("yourEmail", yourEmail));

			// Creating service handler class instance
			UtiServiceHandler sh = new UtiServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLgetFamilyId, UtiUtility.POST, params);

			try {
				// An empty response is treated as no connection and sets success to -1.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					newAdminId = jsonObj.getString(TAG_ADMINID);
					newFamilyId = jsonObj.getString(TAG_FAMILYID);
					newUserId = jsonObj.getString(TAG_USERID);
					// success is read after the id keys, so if any id key is missing, the JSON
					// exception skips it and success keeps its earlier value.
					success = jsonObj.getInt("success");
					lastUpdate = jsonObj.getString(TAG_LASTUPDATE);
				} else 
					success = -1;
		
			} catch (JSONException e) {
			}
			// The result travels through the activity fields, not through this return value.
			return null;
		}//do in back ground
		/**
		 * After completing background task Dismiss the progress dialog and show the data in UI
		 * **/
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			
			// customise the dialog box
			LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflator.inflate(R.layout.dialogue, null);
			EditText showText = (EditText) layout.findViewById(R.id.showText);
			
			// Both ids must be non-empty and positive, and the empty checks run first so parseInt
			// never gets "". For example, success 1 with family id "12" and admin id "0" falls to
			// the error branch.
			if (success == 1 && newFamilyId.compareTo("") != 0 
					&& newAdminId.compareTo("") != 0 
					&& Integer.parseInt(newFamilyId) > 0
					&& Integer.parseInt(newAdminId) > 0) {
				// A comma goes in only between entries. For example, "7_Home_Home_t_3_4" plus
				// family 12 "Rao" with lastUpdate L, admin 15 and user 16 becomes
				// "7_Home_Home_t_3_4,12_Rao_Rao_L_15_16".
				if(!familySummarySet.equals(""))
					familySummarySet = familySummarySet.concat(",");
				familySummarySet = familySummarySet.concat(newFamilyId);					
				familySummarySet = familySummarySet.concat("_");					
				familySummarySet = familySummarySet.concat(familyName);					
				familySummarySet = familySummarySet.concat("_");					
				familySummarySet = familySummarySet.concat(familyName);
				familySummarySet = familySummarySet.concat("_");
				familySummarySet = familySummarySet.concat(lastUpdate);
				familySummarySet = familySummarySet.concat("_");					
				familySummarySet = familySummarySet.concat(newAdminId);					
				familySummarySet = familySummarySet.concat("_");					
				familySummarySet = familySummarySet.concat(newUserId);
				// Saving the name and email makes addFamilyInfo hide those fields the next time
				// this screen opens.
				utility.SavePreferences("FAMILY_SUMMARY", familySummarySet);
				utility.SavePreferences("YOUR_NAME", yourName);
				utility.SavePreferences("YOUR_EMAIL", yourEmail);
							
				showText.setText(getString(R.string.create_family_success_1) + " "
						+ familyName + "\n" 
						+ newFamilyId + "\n" 
						+ getString(R.string.create_family_success_2) + "  "
						+ newAdminId + "\n" 
						+ getString(R.string.create_family_success_3));
				Linkify.addLinks(showText, Linkify.ALL);
			
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        // Only the neutral OK button is handled; it returns the new family to the
				        // caller and closes this screen.
				        case DialogInterface.BUTTON_NEUTRAL:
							Intent returnIntent = new Intent();
							returnIntent.putExtra("extra", familyName);
							returnIntent.putExtra("extra1", yourName);
							returnIntent.putExtra("extra2", newFamilyId);
							setResult(RESULT_OK, returnIntent);
							finish();		
				            break;
				        }//switch
				    }//onClick
				};//dialogClickListener
	
				AlertDialog.Builder builder = new AlertDialog.Builder(ActCreateFamily.this);
				builder.setMessage(
						getString(R.string.create_family_success_1) + "\n "
						+ familyName + "\n"
						+ newFamilyId + "\n"
						+ getString(R.string.create_family_success_2) + "  "
						+ newAdminId + "\n"
						+ getString(R.string.create_family_success_3))
				       .setNeutralButton(getString(R.string.ok), dialogClickListener)
					   .show();

				// The inputs are cleared while the dialog is still open; the fields that the OK
				// handler returns are left untouched.
				resetVariables();
			
			} else {
				// -1 means there was no usable reply. Any other value means the server answered
				// but the ids or success code failed the checks.
				if(success == -1)
					showText.setText(getString(R.string.internet_error));
				else
					showText.setText(getString(R.string.create_family_error));
				AlertDialog.Builder builder = new AlertDialog.Builder(ActCreateFamily.this);
				builder.setView(layout);
				AlertDialog dialog = builder.create();
				// A cancelable dialog lets back close it and stay on this screen to try again.
				dialog.setCancelable(true); //alert dialog lets you hit "back" button to escape
				dialog.show();   
			}
		}
	}

}
