/*
 * Shows which attached family and member a detach would remove and, on request, posts that detach
 * to the server. onCreate parses the intent extras into the fields that the detachTree task later
 * sends. callDetachTree starts the task; its background step fills success and contacts, and its
 * UI step shows the outcome. success carries state between those two steps, and isFamilyDetached
 * carries the result to navigateToManageFamily, which returns it to the caller.
 */
package com.calnerix.parivar;

import android.app.Activity;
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

public class ActDetachTree extends FragmentActivity {
	protected static TextView lblDetachName;
	protected int contactId;
	protected String familyId = "";

	protected String attachFamilyInfo = "";
	protected String attachedFamilyId = "";
	protected String attachedFamilyName = "";
	protected String attachedMemberId = "";
	protected String attachedMemberName = "";
	protected String attachedMemberSurname = "";

	/**
	 * Outcome of the request: -1 until a reply is parsed, the server's success value afterwards;
	 * onPostExecute treats values above 0 as success.
	 */
	protected int success = -1;
	/**
	 * Set to 1 only after a successful detach and returned to the caller as extra2.
	 */
	protected int isFamilyDetached = 0;

	/**
	 * Receives the contacts that a successful detach response lists.
	 */
	protected ArrayList<EntContact> contacts;
	UtiUtility utility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utility = new UtiUtility();
		UtiUtility.applySharedTheme(this);
		contacts = new ArrayList<EntContact>();
		UtiUtility.applySharedTheme(this);

		setContentView(R.layout.detach_tree);

		lblDetachName = (TextView) findViewById(R.id.lblDetachName);

		// extra1 is the current family's id and extra2 the underscore-joined attachment record
		// split below.
		familyId = getIntent().getStringExtra("extra1");
		attachFamilyInfo = getIntent().getStringExtra("extra2");

		// Format: memberId_memberName_memberSurname_familyId_familyName
		String[] separated = attachFamilyInfo.split("_");
		// Example: "5_Name__9_Fam" splits into five parts with an empty third one, so the surname
		// becomes a single space and the label reads "Fam-Name  ".
		attachedMemberId = separated[0];
		attachedMemberName = separated[1];
		// A blank surname is replaced by one space before it goes into the label.
		if (separated[2].compareTo("") != 0) {
			attachedMemberSurname = separated[2];
		} else {
			attachedMemberSurname = " ";
		}
		attachedFamilyId = separated[3];
		attachedFamilyName = separated[4];

		lblDetachName.setText(attachedFamilyName + "-" + attachedMemberName
				+ " " + attachedMemberSurname);

	}

	class detachTree extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActDetachTree.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The server receives the attached member, the current family and the attached family,
			// all three taken from onCreate.
			params.add(new BasicNameValuePair("memberId", ""
					+ attachedMemberId));
			params.add(new BasicNameValuePair("familyId", ""
					+ familyId));
			params.add(new BasicNameValuePair("attachedFamilyId", ""
					+ attachedFamilyId));

			UtiServiceHandler sh = new UtiServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLDetachTree,
					UtiUtility.POST, params);
			try {
				// An empty reply leaves success untouched, which is -1 unless an earlier run
				// changed it; a swallowed JSONException has the same effect.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");

					// Only a success of 1 reads the Contacts array; each element is mapped by
					// fillContactFromJson and appended in order.
					if (success == 1) {
						JSONArray jsonArray = jsonObj.getJSONArray("Contacts");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonobject = jsonArray.getJSONObject(i);

							EntContact contact = new EntContact();
							utility.fillContactFromJson(contact, jsonobject);
							contacts.add(contact);
						}
					}
				}
			} catch (JSONException e) {

			}
			return null;
		}



		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActDetachTree.this);

			// Values above 0 count as success; -1 means no usable reply, and any other value is
			// reported as a server-side failure.
			if (success > 0) {
				isFamilyDetached = 1;
				// success goes back to -1 and the button is hidden, so the detach cannot be
				// started again from this screen.
				success = -1;
				final Button btnDetach = (Button) findViewById(R.id.btnDetach);
				btnDetach.setVisibility(View.INVISIBLE);

				// On Success dialog
				builder.setMessage(getString(R.string.family_detached_message))
						.show();
			} else {
				if (success == -1) {
					builder.setMessage(getString(R.string.internet_error))
							.show();
				} else {
					builder.setMessage(getString(R.string.add_error)).show();
				}

			}
		}

	}

	public void callDetachTree(View view) {

		new detachTree().execute();
	}

	public void callHome(View view) {
		navigateToManageFamily();
	}

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	/**
	 * The result is always RESULT_OK; the caller tells the outcomes apart by extra2, which is 1
	 * after a detach and 0 otherwise.
	 */
	private void navigateToManageFamily() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("extra2", isFamilyDetached);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

}
