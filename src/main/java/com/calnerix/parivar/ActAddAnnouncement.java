/*
 * Lets the user type an announcement, optionally tie it to one family contact chosen from a radio
 * dialog, and post it to the server in a background task. The list of announcements, the family
 * id, the creator and the contacts arrive as intent extras. A positive server reply adds a new
 * EntAnnouncement to that list. When the user confirms leaving, the list and an "added" flag go
 * back to the caller. The form fields are shared between the UI handlers and the background task,
 * which reads them while it runs.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio dialog reports the chosen row back through onPositiveClick, which this class provides.
 */
public class ActAddAnnouncement extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener {

	protected String createdBy = "";
	protected String description = "";
	protected String familyId = "";
	/**
	 * "0" is the value posted when no contact has been picked.
	 */
	protected String subFamilyId = "0";
	/**
	 * Written by doInBackground and read by onPostExecute: -1 means no usable reply, a positive
	 * value is the new record's ID, and anything else is a server-side failure.
	 */
	protected int success = -1;
	/**
	 * Becomes 1 after any successful insert and is returned to the caller as "extra2".
	 */
	protected int isAnnouncementAdded = 0;
	/**
	 * Last chosen radio index, passed to the dialog so it can reopen on the same row.
	 */
	int position = 0;

	int selectedContactId = 0;
	UtiUtility utility;
	EntContact selectedContact;
	protected static TextView lblSubFamily;
	protected Button btnSubFamily;

	protected ArrayList<EntAnnouncement> announcements;
	protected ArrayList<EntContact> primaryContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.add_announcement);
		utility = new UtiUtility();

		btnSubFamily = (Button) findViewById(R.id.btnSubFamily);
		lblSubFamily = (TextView) findViewById(R.id.lblSubFamily);

		// get the data from the calling screen
		announcements = (ArrayList) getIntent().getSerializableExtra("extra");
		familyId = getIntent().getStringExtra("extra1");
		createdBy = getIntent().getStringExtra("extra2");
		primaryContacts = (ArrayList) getIntent().getSerializableExtra("extra3");

		if (primaryContacts != null) {
			// Contacts are ordered by relation first and then by name before being handed to
			// copyContactsToEntity; onPositiveClick later turns a dialog position back into a
			// contact ID through EntRadioKeyValue.key.
			Collections.sort(primaryContacts,
					new EntContactChainedSorter(new Comparator[] { EntContactRelationSorter.getInstance(),
							EntContactNameSorter.getInstance() }));
			utility.copyContactsToEntity(primaryContacts);
		}

		// Hide the button if
		// - Family structure does not exist
		if (primaryContacts == null || primaryContacts.size() == 0) {
			// INVISIBLE hides the button but still reserves its space in the layout.
			btnSubFamily.setVisibility(View.INVISIBLE);
		}

		View.OnClickListener listenerRelative = new View.OnClickListener() {
			public void onClick(View v) {
				FragmentManager manager = getFragmentManager();
				UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
				Bundle b = new Bundle();
				b.putInt("position", position);
				alert.setArguments(b);
				alert.show(manager, "alert_dialog_radio");
			}
		};
		btnSubFamily.setOnClickListener(listenerRelative);
	}

	// Save the announcement when the "Add announcement" button is clicked
	@SuppressWarnings("deprecation")
	public void callAddAnnouncement(View view) {
		EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
		description = txtDescription.getText().toString();
		// Trimming makes a whitespace-only entry such as "   " empty, so it fails the mandatory
		// check below.
		description = description.trim();

		// Check for mandatory fields
		if (description == null || description.length() == 0) {
			showNoAnnouncementMessage();
		} else {
			// A new task is created on each click, because an AsyncTask instance can execute only
			// once.
			new insertAnnouncement().execute();
		}
	}

	public void onPositiveClick(int position) {
		this.position = position;
		// The key entry for the row is parsed as a contact ID, for example "12" becomes 12, and
		// looked up in primaryContacts. If no contact matches, the label and subFamilyId stay as
		// they were, but position is still updated.
		selectedContactId = Integer.parseInt(EntRadioKeyValue.key[position]);
		selectedContact = utility.getRequiredContact(primaryContacts, selectedContactId);
		if (selectedContact != null) {
			lblSubFamily.setText(selectedContact.getName() + " " + selectedContact.getSurname());
			subFamilyId = "" + selectedContact.getID();
		}
	}

	// When valid announcement details are not available, display the error message
	public void showNoAnnouncementMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mandatory_error)).show();
	}

	// When the Reset button is clicked
	public void resetVariables(View view) {
		// Click handler that delegates to the no-argument version, which onPostExecute also calls
		// after a successful insert.
		resetVariables();
	}

	// Reset the items
	@SuppressWarnings("deprecation")
	protected void resetVariables() {
		// After a reset, subFamilyId is "0" again until a contact is picked.
		description = "";
		success = -1;
		EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
		txtDescription.setText(null);
		subFamilyId = "0";
		lblSubFamily.setText("");
	}

	// When the "Home" button is clicked
	public void callHome(View view) {
		navigateToManageFamily();
	}

	/**
	 * The back key goes through the same confirmation dialog instead of closing the screen at
	 * once.
	 */
	public void onBackPressed() {
		navigateToManageFamily();
	}

	// Navigate back to the previous screen when the user clicks yes
	private void navigateToManageFamily() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// go back to the previous screen
					Intent returnIntent = new Intent();
					// The list may have grown during this visit, and it is returned together with
					// the flag. Choosing "no" only dismisses the dialog.
					returnIntent.putExtra("extra", announcements);
					returnIntent.putExtra("extra2", isAnnouncementAdded);
					setResult(RESULT_OK, returnIntent);
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_screen))
				.setPositiveButton(getString(R.string.yes), dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener).show();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Class definition for inserting the announcement
	////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	class insertAnnouncement extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		/**
		 * The dialog cannot be cancelled, which keeps the user from changing fields or submitting
		 * again while the request runs.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActAddAnnouncement.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("createdBy", createdBy));
			params.add(new BasicNameValuePair("description", description));
			params.add(new BasicNameValuePair("fk_familyId", familyId));
			params.add(new BasicNameValuePair("subFamilyId", subFamilyId));

			// Make the server call to insert the announcement
			UtiServiceHandler sh = new UtiServiceHandler();
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLaddAnnouncement, UtiUtility.POST, params);

			// Reset before parsing, so a value left from an earlier run cannot be mistaken for
			// this reply.
			success = -1;
			try {
				// An empty reply or unparseable JSON leaves success at -1, which shows the
				// connection error.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
				}
			} catch (JSONException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once job is done
			pDialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(ActAddAnnouncement.this);
			// The server's positive value becomes the new item's ID; for example, {"success":57}
			// adds an announcement with ID 57. A value of 0 or a negative value other than -1
			// shows add_error.
			if (success > 0) {
				// The entity is filled from the fields before resetVariables runs, because the
				// reset clears description.
				EntAnnouncement ac = new EntAnnouncement();
				ac.setID(success);
				ac.setCreatedBy(createdBy);
				ac.setDescription(description);

				// Creates the list when the caller passed none, so the result extra always carries
				// the new item.
				if (announcements == null) {
					announcements = new ArrayList<EntAnnouncement>();
				}
				announcements.add(ac);
				isAnnouncementAdded = 1;
				resetVariables();
				builder.setMessage(getString(R.string.add_success)).show();
			} else if (success == -1) {
				builder.setMessage(getString(R.string.internet_error)).show();
			} else {
				builder.setMessage(getString(R.string.add_error)).show();
			}
		}
	}

}
