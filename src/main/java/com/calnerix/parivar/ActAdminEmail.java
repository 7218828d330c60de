/*
 * Sends an email address to the mail service and reports whether it was accepted. onCreate treats
 * the user as first-time when the FAMILY_SUMMARY preference is empty, and it prefills the address
 * from YOUR_EMAIL. callAdminEmail rejects an empty address and otherwise starts sendEmail, which
 * posts it and shows a dialog chosen by the reply's success code. How the screen is left depends
 * on the first-time flag: a first-time user must confirm, and anyone else leaves at once with
 * RESULT_CANCELED.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAdminEmail extends FragmentActivity {
	EditText editTextEmailId;
	UtiUtility utility;
	protected String emailId = "";
	protected int success = -1;
	/**
	 * True only when no family summary is stored; navigateToManageFamily uses it to decide whether
	 * leaving needs confirmation.
	 */
	protected boolean isFirstUser = false;
	SharedPreferences sharedPreferences;

	String familySummarySet = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.admin_email);
		utility = new UtiUtility();
		editTextEmailId = (EditText) findViewById(R.id.txtEmail);

		sharedPreferences = getSharedPreferences("MY_SHARED_PREF",
				MODE_PRIVATE);

		familySummarySet = sharedPreferences.getString("FAMILY_SUMMARY", "");
		// A missing preference also yields the empty default, so it counts as first use too.
		if (familySummarySet.equals("")) {
			isFirstUser = true;
		}

		editTextEmailId.setText(sharedPreferences.getString("YOUR_EMAIL", ""));


	}

	public void callAdminEmail(View view) {
		emailId = editTextEmailId.getText().toString();
		emailId = emailId.trim();
		// Whitespace-only input is trimmed to empty and rejected here.
		if (emailId == null || emailId.length() == 0) {
			showNoEmailIdMessage();
		} else {
			new ActAdminEmail.sendEmail().execute();
		}
	}

	public void showNoEmailIdMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAdminEmail.this);
		builder.setMessage(getString(R.string.mandatory_error)).show();
	}

	public void resetVariables(View view) {
		resetVariables();
	}

	protected void resetVariables() {
		emailId = "";
		success = -1;
		editTextEmailId.setText(null);
	}

	public void callHome(View view) {
		navigateToManageFamily();
	}

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	class sendEmail extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActAdminEmail.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.send_email));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", emailId));

			UtiServiceHandler sh = new UtiServiceHandler();
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLMail,
					UtiUtility.POST, params);
			success = -1;
			try {
				// An empty reply leaves success at -1, which shows the internet error.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj;
					jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
				}
			} catch (JSONException e) {
				// Malformed JSON becomes 0, so it shows the incorrect-email message rather than
				// the internet error.
				success = 0;
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActAdminEmail.this);
			// Only exactly 1 counts as sent; any other value except -1, including 0 from malformed
			// JSON, shows the incorrect-email message.
			if (success == 1) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				builder = new AlertDialog.Builder(ActAdminEmail.this);
				// The message reads emailId before resetVariables clears it below, so these steps
				// must stay in this order.
				builder.setMessage(getString(R.string.email_success) + " "
						+ emailId)
						.setNeutralButton(getString(R.string.ok),
								dialogClickListener).show();
				resetVariables();
			} else if (success == -1)
				builder.setMessage(getString(R.string.internet_error)).show();
			else
				builder.setMessage(getString(R.string.incorrect_email)).show();
		}

	}

	private void navigateToManageFamily() {

		if (isFirstUser) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// After confirming, a first-time user leaves without any result being set.
						finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(ActAdminEmail.this);
			builder.setMessage(getString(R.string.exit_screen))
					.setPositiveButton(getString(R.string.yes),
							dialogClickListener)
					.setNegativeButton(getString(R.string.no),
							dialogClickListener).show();
		} else {
			Intent returnIntent = new Intent();
			// Returning users leave at once with RESULT_CANCELED and without a confirmation
			// dialog.
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
	}

}
