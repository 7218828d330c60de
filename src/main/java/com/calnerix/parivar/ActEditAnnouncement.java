/*
 * Lets the user rewrite an announcement's description and posts the change to the server. onCreate
 * loads the announcement passed as extra and the family id from extra1. callEditAnnouncement reads
 * and checks the text, then runs updateAnnouncement, which posts it in the background and reports
 * the reply in the UI step. On success the local announcement is updated and isAnnouncementUpdated
 * is set. navigateToManageFamily hands both back to the caller once the user confirms leaving.
 */
package com.calnerix.parivar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class ActEditAnnouncement extends FragmentActivity {
	protected EntAnnouncement announcementToEdit;
	EditText etDescription;

	protected int _id = 0;
	protected String description = "";
	protected String familyId = "";

	/**
	 * -1 means no usable reply; otherwise it holds the server's success value, read in
	 * doInBackground and tested in onPostExecute.
	 */
	protected int success = -1;
	protected int isAnnouncementUpdated = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.edit_announcement);

		announcementToEdit = (EntAnnouncement) getIntent()
				.getSerializableExtra("extra");

		familyId = getIntent().getStringExtra("extra1");

		etDescription = (EditText) findViewById(R.id.txtDescription);
		etDescription.setText(announcementToEdit.getDescription());

		_id = announcementToEdit.getID();

	}

	class updateAnnouncement extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActEditAnnouncement.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("_id", "" + _id));
			// description is read in callEditAnnouncement before the task starts, so the task must
			// be started from there to send the current text.
			params.add(new BasicNameValuePair("description", description));
			params.add(new BasicNameValuePair("fk_familyId", familyId));

			UtiServiceHandler sh = new UtiServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(
					UtiUtility.extURLEditAnnouncement,
					UtiUtility.POST, params);
			// Reset before each request, so an empty reply or a JSONException leaves -1 and
			// produces the internet error message.
			success = -1;
			try {
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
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
					ActEditAnnouncement.this);

			if (success > 0) {
				// The local copy changes only after the server accepts, so resetVariables and the
				// returned extra reflect the saved text.
				announcementToEdit.setDescription(description);

				isAnnouncementUpdated = 1;

				// This opens the leave-screen confirmation; the success message is also shown, in
				// its own dialog.
				navigateToManageFamily();
				// On Success dialog
				builder.setMessage(getString(R.string.add_success)).show();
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

	public void callEditAnnouncement(View view) {

		// Trimming first means text made only of spaces counts as empty and is rejected with the
		// mandatory message.
		description = etDescription.getText().toString();
		description = description.trim();
		if (description == null || description.length() == 0) {
			showNoAnnouncementMessage();
		} else {
			// Call Web service to update announcement
			new updateAnnouncement().execute();
		}
	}

	public void showNoAnnouncementMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mandatory_error)).show();

	}

	public void resetVariables(View view) {
		resetVariables();
	}

	/**
	 * Restores the last text the server accepted, or the original when none was saved yet, and
	 * clears success.
	 */
	protected void resetVariables() {
		etDescription.setText(announcementToEdit.getDescription());

		success = -1;
	}

	public void callHome(View view) {
		navigateToManageFamily();
	}

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	/**
	 * Asks before leaving. Only Yes returns the announcement and the 0 or 1 flag with RESULT_OK
	 * and finishes; No keeps the screen open.
	 */
	private void navigateToManageFamily() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					Intent returnIntent = new Intent();
					returnIntent.putExtra("extra", announcementToEdit);
					returnIntent
							.putExtra("extra2", isAnnouncementUpdated);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();

					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_screen))
				.setPositiveButton(getString(R.string.yes),
						dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener)
				.show();
	}

}
