/*
 * Collects a name, email, mobile number and feedback text and posts them to the feedback service.
 * onCreate prefills the email from the YOUR_EMAIL shared preference. callAddFeedback requires a
 * description and an email, checks the email against a pattern, then starts insertFeedback, which
 * sends the values held in the activity's fields. The reply's success code picks the dialog shown,
 * and a positive code clears the form. Back and home ask for confirmation before finishing.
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
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAddFeedback extends FragmentActivity {
	EditText editTextEmailId;
	protected String name = "";
	protected String email = "";
	protected String mobile = "";
	protected String description = "";
	/**
	 * -1 means no usable reply, a positive value means stored, and anything else is shown as an
	 * add error.
	 */
	protected int success = -1;

	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.add_feedback);

		editTextEmailId = (EditText) findViewById(R.id.txtEmail);

		sharedPreferences = getSharedPreferences("MY_SHARED_PREF",
				MODE_PRIVATE);

		// An absent preference leaves the field empty.
		editTextEmailId.setText(sharedPreferences.getString("YOUR_EMAIL", ""));
	}

	class insertFeedback extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActAddFeedback.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("description", description));

			UtiServiceHandler sh = new UtiServiceHandler();
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLaddFeedback,
					UtiUtility.POST, params);
			// Reset first so the result of a previous send can't carry into this one.
			success = -1;
			try {
				// An empty reply or malformed JSON leaves success at -1.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj;
					jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
				}
			} catch (JSONException e) {
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActAddFeedback.this);
			// Clearing the form also empties the email field that onCreate prefilled.
			if (success > 0) {
				resetVariables();
				builder.setMessage(getString(R.string.add_success_feedback))
						.show();
			} else if (success == -1)
				builder.setMessage(getString(R.string.internet_error)).show();
			else
				builder.setMessage(getString(R.string.add_error)).show();
		}
	}

	public void callAddFeedback(View view) {
		// Name and mobile are optional and sent untrimmed; only description and email are trimmed
		// before the checks.
		name = ((EditText) findViewById(R.id.txtName)).getText().toString();
		email = editTextEmailId.getText().toString();
		email = email.trim();
		mobile = ((EditText) findViewById(R.id.txtMobile)).getText().toString();
		description = ((EditText) findViewById(R.id.txtDescription)).getText()
				.toString();
		description = description.trim();

		// The empty checks come first, so an empty email gets the mandatory-field message rather
		// than the invalid-email one.
		if (description == null || description.length() == 0 || email == null
				|| email.length() == 0) {
			showNoFeedbackMessage();
		} else if (!isValidEmail(email)) {
			showNoValidEmailMessage();
		} else {
			new ActAddFeedback.insertFeedback().execute();
		}
	}

	public final static boolean isValidEmail(CharSequence target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public void showNoValidEmailMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddFeedback.this);
		builder.setMessage(getString(R.string.valid_email_error)).show();
	}

	public void showNoFeedbackMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddFeedback.this);
		builder.setMessage(getString(R.string.mandatory_error)).show();
	}

	public void resetVariables(View view) {
		resetVariables();
	}

	/**
	 * Clears fields and inputs but writes nothing to shared preferences, so the stored email is
	 * shown again on the next launch.
	 */
	protected void resetVariables() {
		name = "";
		email = "";
		mobile = "";
		description = "";
		success = -1;

		((EditText) findViewById(R.id.txtName)).setText(null);
		((EditText) findViewById(R.id.txtEmail)).setText(null);
		((EditText) findViewById(R.id.txtMobile)).setText(null);
		((EditText) findViewById(R.id.txtDescription)).setText(null);
	}

	public void callHome(View view) {
		navigateToManageFamily();
	}

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	private void navigateToManageFamily() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Finishes without calling setResult, so the caller gets no data back.
				case DialogInterface.BUTTON_POSITIVE:
					Intent returnIntent = new Intent();
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddFeedback.this);
		builder.setMessage(getString(R.string.exit_screen))
				.setPositiveButton(getString(R.string.yes), dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener)
				.show();
	}
}
