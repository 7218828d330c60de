package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms and deletes one family member through the web service. It expects the EntContact in
 * "extra" and the family id in "extra1".
 */
public class ActDeleteMember extends FragmentActivity {
	protected static TextView lblMember;
	protected EntContact ct;
	protected ArrayList<EntContact> contacts;
	protected String familyId = "";
	/**
	 * -1 means no usable reply. Any value above 0 counts as deleted.
	 */
	protected int success = -1;
	/**
	 * Becomes 1 once the server confirms the deletion and is passed back in "extra2" so the caller
	 * can drop the member.
	 */
	protected int isMemberDeleted = 0; 
	UtiUtility utility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utility = new UtiUtility();
		UtiUtility.applySharedTheme(this);
		// Filled from the "Contacts" array in the reply when the deletion succeeds.
		contacts = new ArrayList<EntContact>();
		UtiUtility.applySharedTheme(this);		
		setContentView(R.layout.delete_member);
		
		//get contact from the calling activity
		lblMember = (TextView) findViewById(R.id.lblDeleteName);
		ct = (EntContact) getIntent().getSerializableExtra("extra");
		familyId = getIntent().getStringExtra("extra1");
		//fill in the contact details
		lblMember = (TextView) findViewById(R.id.lblDeleteName);
		lblMember.setText(ct.getName() + " " + ct.getSurname());
	}//onCreate
	
	public void callDeleteMember(View v){
		//call web service to confirm delete contact
		new deleteMember().execute();
	}//callDeleteMember
	
	public void callHome(View v){
		//return
		navigateToManageFamily();
	}//callHome

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}//onBackPressed
	
	/**
	 * The result is RESULT_OK whether or not anything was deleted, so the caller has to check
	 * "extra2".
	 */
	private void navigateToManageFamily() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("extra", ct);
		returnIntent.putExtra("extra2", isMemberDeleted);
		setResult(RESULT_OK, returnIntent);
		finish();		
	}//navigateToManageFamily

	//Delete contact through the web service
	class deleteMember extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActDeleteMember.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Sending the delete request  
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("_id", "" + ct.getID()));
			// This request sends the family id as "familyId", while the announcement and event
			// deletes use "fk_familyId".
			params.add(new BasicNameValuePair("familyId", "" + familyId));

			// Creating service handler class instance
			UtiServiceHandler sh = new UtiServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLDeleteMember, UtiUtility.POST, params);

			try {
				// An empty reply leaves success at -1, which is shown as an internet error.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
					// success is already set before the array is read, so a missing "Contacts"
					// array still lets the deletion be reported. Each element becomes one
					// EntContact through fillContactFromJson.
					if(success == 1){
						// Get JSON Array node
						JSONArray jsonArray = jsonObj.getJSONArray("Contacts");
						for (int i = 0; i < jsonArray.length(); i++) { 
							JSONObject jsonobject = jsonArray.getJSONObject(i);  
							// create the contact object in the array
							EntContact contact = new EntContact();
							// fill contact fields from json
							utility.fillContactFromJson(contact, jsonobject);
							// add contact to the array
							contacts.add(contact);
						}	
					}
				} 

			} catch (JSONException e) {
			}

			return null;
		}//do in back ground

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the request
			pDialog.dismiss();
			// updating UI to show alert success or failure
			AlertDialog.Builder builder = new AlertDialog.Builder(ActDeleteMember.this);
			// Resetting success and hiding Delete stop the same member from being sent again by
			// another tap.
			if (success > 0) {
				isMemberDeleted = 1;
				success = -1;
				Button btnDelete = (Button) findViewById(R.id.btnDelete);
				btnDelete.setVisibility(View.INVISIBLE);
		        builder.setMessage(getString(R.string.add_success)).show();
			}
			else if(success == -1)
				builder.setMessage(getString(R.string.internet_error)).show();
			else
				builder.setMessage(getString(R.string.add_error)).show();
		}//onPostExecute
	}//deleteMember
}//main
