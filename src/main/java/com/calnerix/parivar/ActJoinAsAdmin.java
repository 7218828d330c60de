/*
 * Lets the user become admin of a family. The entered admin id, the family id, and the user's name
 * and email are sent to a remote verification service, and the outcome is written into the
 * FAMILY_SUMMARY preference. Name and email come from preferences; when absent, the form reveals
 * input fields and callJoinAdmin validates them before starting ValidateAdminId. That AsyncTask
 * posts off the UI thread and stores the outcome in the shared success field. onPostExecute then
 * rewrites the matching family record, saves name and email, and returns RESULT_OK with the family
 * name and id once the user confirms. FAMILY_SUMMARY holds comma-separated records of
 * "_"-separated fields, with field 0 the family id, 4 the admin id and 5 the verification flag.
 */
package com.calnerix.parivar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActJoinAsAdmin extends Activity implements
		                      UtiAlertDialogRadio.AlertPositiveListener {

	EditText editTextAdminId, editTextYourName, editTextYourEmail;
	TextView lblJoinAdmin;
	protected String adminId = "", familyId = "", familyName="",
			yourName, yourEmail;
	int checkId = 0;
	/**
	 * -1 means no reply or the initial/reset state, above 0 means verified, anything else means
	 * rejected. It is written by doInBackground and read by onPostExecute.
	 */
	private int success = -1;
	final Context context = null;
	SharedPreferences sharedPreferences;
	UtiUtility utility;
	protected ProgressDialog pDialog;
	String existingFamilyIds = null;
	/**
	 * Set in onPostExecute while the first record of FAMILY_SUMMARY is rebuilt.
	 */
	protected boolean isFirstFamilyAsAdmin = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		UtiUtility.applySharedTheme(this);
		this.setContentView(R.layout.join_as_admin);

		sharedPreferences = getSharedPreferences("MY_SHARED_PREF",
				Context.MODE_PRIVATE);
		utility = new UtiUtility(this);
		
		lblJoinAdmin = (TextView) findViewById(R.id.lblJoinAdmin);
		
		familyId = getIntent().getStringExtra("extra1");
		familyName = getIntent().getStringExtra("extra");
		lblJoinAdmin.setText(lblJoinAdmin.getText() + " - " + familyName);
				

	    yourName = sharedPreferences.getString("YOUR_NAME", "");
		yourEmail = sharedPreferences.getString("YOUR_EMAIL", "");

		editTextAdminId = (EditText) findViewById(R.id.txtAdminId);
		editTextYourName = (EditText) findViewById(R.id.txtYourName);
		editTextYourEmail = (EditText) findViewById(R.id.txtYourEmail);
							
	    // With no stored name, the name and email inputs and the confirmation label are made
	    // visible so callJoinAdmin can read them.
	    if (yourName.equals("")) {
	    	TextView lblYourName = (TextView) findViewById(R.id.lblYourName);
	    	lblYourName.setVisibility(View.VISIBLE);
			editTextYourName.setVisibility(View.VISIBLE);
						
	    	TextView lblYourEmail = (TextView) findViewById(R.id.lblYourEmail);
	    	lblYourEmail.setVisibility(View.VISIBLE);
			editTextYourEmail.setVisibility(View.VISIBLE);
			TextView lblEmailConfirmation = (TextView) findViewById(R.id.lblEmailConfirmation);
			lblEmailConfirmation.setVisibility(View.VISIBLE);
	    }	    
	}	
	
	/**
	 * The trimmed admin id must be non-empty. With no stored name, both form fields must be filled
	 * and the email must be valid before the task starts. With a stored name, the task starts at
	 * once.
	 */
	public void callJoinAdmin(View view) {

		adminId = editTextAdminId.getText().toString();
		adminId = adminId.trim();

		if ( (adminId == null) || (adminId.length() == 0) ) {
			showNoNameMessage();
		}
		else {
			
			if (yourName.equals("")) {
				yourName = editTextYourName.getText().toString();
				yourName = yourName.trim();
				yourEmail = editTextYourEmail.getText().toString();
				yourEmail = yourEmail.trim();
					
				if ((yourName == null) || (yourName.length() == 0) || 
						 (yourEmail == null) || (yourEmail.length() == 0)) {
					showNoNameMessage();
					// Clearing these keeps yourName empty, so the next press reads the form again
					// instead of taking the stored-name branch.
					yourName = "";
					yourEmail = "";
				}
				else {
					if (!isValidEmail(yourEmail)) {
						showNoValidEmailMessage();
						yourName = "";
						yourEmail = "";						
					}
					else {
						
						/**
						 * Background Async Task to validate Admin ID
						 * */
						
							new ValidateAdminId().execute();			
							return;						
						
					}						
				}					
			}
			else if (!yourName.equals("")) {
				new ValidateAdminId().execute();			
				return;						
			}
		}	
	}
	
	/**
	 * Whole-string match against the platform email pattern.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public void showNoValidEmailMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(getString(R.string.valid_email_error)).show();
	}	
	
	public void showNoNameMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(getString(R.string.mandatory_error)).show();
	}
	
	public void callHome(View view) {
		navigateToManageFamily();
	}

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	private void navigateToManageFamily() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	public void resetVariables(View view) {
		resetVariables();
	}

	/**
	 * Only success and the three input fields are reset; adminId, yourName and yourEmail keep
	 * their values.
	 */
	private void resetVariables() {
	   
		success = -1;

		editTextAdminId.setText(null); 
		editTextYourName.setText(null);
		editTextYourEmail.setText(null);
	}

	/**
	 * Background Async Task to validate Admin ID
	 * */
	class ValidateAdminId extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is not cancelable, so the screen is blocked until onPostExecute dismisses
			// it.
			pDialog = new ProgressDialog(ActJoinAsAdmin.this,
					R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Sending the Admin ID to the service for verification
		 * */
		protected String doInBackground(String... args) {
			// Posts the four parameters. Any non-null reply that parses as JSON counts as success
			// 1 unless it carries its own "success" int. If the reply is not valid JSON, the
			// constructor throws before success is set, so success keeps its earlier value.
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("adminId", adminId));
				params.add(new BasicNameValuePair("familyId", familyId));
				params.add(new BasicNameValuePair("yourName", yourName));
				params.add(new BasicNameValuePair("yourEmail", yourEmail));
				UtiServiceHandler sh;
				sh = new UtiServiceHandler();
				String jsonStr = sh.makeServiceCall(UtiUtility.extURLverifyAdminId,
						UtiUtility.POST, params);

				if (jsonStr != null) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = 1; // Indicates a good result
					if (jsonObj.has("success")) {
						success = jsonObj.getInt("success");
					}
				} else {
					// No response from the service					
					success = -1;
				}
			} catch (JSONException e) {
				
			}
			// The result value is not used; onPostExecute reads the success field instead.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once done
			pDialog.dismiss();

			// Every record is rebuilt with exactly six fields, so each record needs at least six,
			// and any extra fields are dropped. The record whose id matches familyId, ignoring
			// case, gets the admin id and success: "12_a_b_c_0_0" with admin id "A9" becomes
			// "12_a_b_c_A9_1".
			if (success > 0) {
				// Admin ID is successfully verified
				String familyNameList = sharedPreferences.getString("FAMILY_SUMMARY", "");
			    String familyNameListTemp = "";

				StringTokenizer token = new StringTokenizer(familyNameList, ",");
				while (token.hasMoreTokens()) {
				    String temp = token.nextToken();
				    String[] separated = temp.split("_");				
				    if (separated[0].equalsIgnoreCase(familyId)) {
				    	// fill in the admin id representing family id
				    	separated[4] = adminId; 
				    	separated[5] = success + ""; // verified
				    }
				    
				    if (!familyNameListTemp.equals("")) {
				    	familyNameListTemp = familyNameListTemp.concat(",");
				    }
				    else {
					    isFirstFamilyAsAdmin = true;		    	
				    }
				    familyNameListTemp = familyNameListTemp.concat(separated[0]).concat("_");
				    familyNameListTemp = familyNameListTemp.concat(separated[1]).concat("_");
				    familyNameListTemp = familyNameListTemp.concat(separated[2]).concat("_");
				    familyNameListTemp = familyNameListTemp.concat(separated[3]).concat("_");
				    familyNameListTemp = familyNameListTemp.concat(separated[4]).concat("_");
				    familyNameListTemp = familyNameListTemp.concat(separated[5]);				    		    
				}
				
				// Name and email are stored as well, so later visits skip the form fields.
				utility.SavePreferences("FAMILY_SUMMARY", familyNameListTemp);
				utility.SavePreferences("YOUR_NAME", yourName);
				utility.SavePreferences("YOUR_EMAIL", yourEmail);

				// Only the neutral OK button acts: it returns RESULT_OK with the family name under
				// "extra" and the family id under "extra2", then finishes.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					  	@Override
					  	public void onClick(DialogInterface dialog, int which) {
					    	switch (which) {
					    		case DialogInterface.BUTTON_NEUTRAL:
					    			Intent returnIntent = new Intent();

            				    	returnIntent.putExtra("extra", familyName);
            				    	returnIntent.putExtra("extra2", familyId);
					    			setResult(RESULT_OK, returnIntent);
					    			
					    			finish();					    			 					    			
					    			break;					    			
					    		default :
					    			break;
					     	}
					  }
				};
			
			new AlertDialog.Builder(ActJoinAsAdmin.this);
			AlertDialog.Builder builder = new AlertDialog.Builder(ActJoinAsAdmin.this);
			// Not cancelable, so the OK button is the only way out of this dialog.
			builder.setMessage(getString(R.string.join_admin_success))
				   .setCancelable(false)
				   .setNeutralButton(getString(R.string.ok), dialogClickListener)				   
				   .show();			
			} else {
				// Web service error OR Admin ID was not accepted
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ActJoinAsAdmin.this);
				// -1 (no reply) gets the connection message; 0 or another non-positive value gets
				// the admin rejection message.
				if (success == -1)
					builder.setMessage(getString(R.string.internet_error)).show();
				else
					builder.setMessage(getString(R.string.admin_error)).show();
			}

		}

	}

	/**
	 * Keeps only the records whose admin id field is "0". A single match, with no comma, is used
	 * directly with fields 0 and 2 as id and name. Several matches go to a radio dialog, whose
	 * choice arrives in onPositiveClick. For example, "1_x_Ann_y_0_0,2_x_Bo_y_A9_1" keeps only
	 * family 1.
	 */
	protected void getFamilyDetails() {
		String familyNameList = sharedPreferences.getString("FAMILY_SUMMARY", "");
		String familyNameListNoAdmin = "";
		StringTokenizer token = new StringTokenizer(familyNameList, ",");
		while (token.hasMoreTokens()) {		   
				String temp = token.nextToken();
				String[] separated = temp.split("_");
				if (separated[4].equals("0")) {
				    if (!familyNameListNoAdmin.equals("")) {
				    	familyNameListNoAdmin = familyNameListNoAdmin.concat(",");
				    }				    
				    familyNameListNoAdmin = familyNameListNoAdmin.concat(temp);				    
				}
		}
	
		if (!familyNameListNoAdmin.equals("")) {
			if (!familyNameListNoAdmin.contains(",")) {
				String[] separated = familyNameListNoAdmin.split("_");			
				familyId = separated[0];
				familyName = separated[2];		
				lblJoinAdmin.setText(lblJoinAdmin.getText() + " - " + familyName);
			}
			else {
				FragmentManager manager = this.getFragmentManager();
				utility.getFamilyParams(manager, familyNameListNoAdmin);
			}			
		} 
	}	
	
	/**
	 * Maps the chosen position through EntRadioKeyValue.key to a family id, then reads fields 0
	 * and 2 of that family's record as id and name.
	 */
	public void onPositiveClick(int position) {
	
		int selectedFamilyId = Integer.parseInt(EntRadioKeyValue.key[position]);
		String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY", "");		
			
		String[] separated = utility.getFamilyParamsFromList(familyNameListTemp, "" + selectedFamilyId).split("_");			 
		familyId = separated[0];
		familyName = separated[2];
		lblJoinAdmin.setText(lblJoinAdmin.getText() + " - " + familyName);		
	}
}
