/*
 * Collects a new family event's description, details, venue, date and an optional sub-family
 * contact, posts them to the add-event service, and keeps a local list of added events to hand
 * back to the caller. onCreate reads the existing events, family ID, creator and contact list from
 * the launching intent. The sub-family button opens a radio dialog, and the choice comes back
 * through onPositiveClick. callAddEvent checks the form and starts insertEvent, which sends the
 * values held in the activity's fields and, on success, appends the new event and clears the form.
 * Leaving by back or home asks for confirmation and then returns the events list and an added flag
 * with RESULT_OK.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the radio dialog's positive listener so the chosen contact index arrives in
 * onPositiveClick.
 */
public class ActAddEvent24 extends FragmentActivity implements
		UtiAlertDialogRadio.AlertPositiveListener {
	/**
	 * Contacts offered as sub-families: sorted in onCreate and searched by ID in onPositiveClick.
	 * A null or empty list hides the sub-family button.
	 */
	protected ArrayList<EntContact> primaryContacts;
	protected String createdBy = "";
	protected String description = "";
	protected String details = "";
	protected String venue = "";
	protected String familyId = "";
	/**
	 * "0" means no sub-family is chosen; onPositiveClick replaces it with the chosen contact's ID
	 * and resetVariables restores it.
	 */
	protected String subFamilyId = "0";
	/**
	 * Result of the last request: -1 for no usable reply, a positive value taken as the new
	 * event's ID, anything else a refusal shown as an add error.
	 */
	protected int success = -1;
	/**
	 * Becomes 1 once any event is added during this visit and goes back to the caller as extra2;
	 * resetVariables leaves it alone, so later clears don't lose it.
	 */
	protected int isEventAdded = 0;
	protected static Button btnSubFamily;
	protected static TextView lblSubFamily;
	protected static TextView lblEventDate;
	protected ArrayList<EntEvent> events;

	/**
	 * Parsed form of the entered date, set just before the task starts and read in onPostExecute
	 * to build the local event.
	 */
	protected static Date eventDate = null;

	EntContact selectedContact;
	EditText etEventDate;
	int selectedContactId = 0;
	SimpleDateFormat formatter;
	private int year;
	private int month;
	private int day;
	UtiUtility utility;
	int cur = 0;
	/**
	 * Raw text of the date field; if it still holds the placeholder when sending, "0000-00-00" is
	 * sent instead.
	 */
	String stringEventdate = "0000-00-00";
	/**
	 * Index last chosen in the radio dialog, handed back to the dialog under "position" and reset
	 * to 0 with the form.
	 */
	int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.add_event_24);
		utility = new UtiUtility();
		events = (ArrayList<EntEvent>) getIntent().getSerializableExtra(
				"extra");
		familyId = getIntent().getStringExtra("extra1");
		createdBy = getIntent().getStringExtra("extra2");
		primaryContacts = (ArrayList<EntContact>) getIntent().getSerializableExtra("extra3");

		etEventDate = (EditText) findViewById(R.id.txtEventDate);
		// resetVariables restores this same literal, and doInBackground treats it as no date.
		etEventDate.setText("yyyy-MM-dd");
		lblEventDate = (TextView) findViewById(R.id.lblEventDate);

		btnSubFamily = (Button) findViewById(R.id.btnSubFamily);
		lblSubFamily = (TextView) findViewById(R.id.lblSubFamily);

		formatter = new SimpleDateFormat("yyyy-MM-dd");

		if (primaryContacts != null) {
			// Orders contacts by relation first, and contacts with equal relation by the name
			// sorter.
			Collections.sort(primaryContacts, new EntContactChainedSorter(
					new Comparator[] { EntContactRelationSorter.getInstance(),
							EntContactNameSorter.getInstance() }));
			utility.copyContactsToEntity(primaryContacts);
		}

		if (primaryContacts == null || primaryContacts.size() == 0)
			btnSubFamily.setVisibility(Button.INVISIBLE);

		View.OnClickListener listenerRelative = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a fresh dialog and passes it the last chosen index.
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

	@Override
	public void onPositiveClick(int position) {
		this.position = position;
		// The dialog reports only an index; the key at that index is parsed as the contact ID, so
		// a non-numeric key throws NumberFormatException.
		selectedContactId = Integer
				.parseInt(EntRadioKeyValue.key[position]);
		selectedContact = utility.getRequiredContact(primaryContacts,
				(int) selectedContactId);
		// With no matching contact the label and subFamilyId keep their old values, though
		// position and selectedContactId already hold the new ones.
		if (selectedContact != null) {
			lblSubFamily.setText(selectedContact.getName() + " "
					+ selectedContact.getSurname());
			subFamilyId = selectedContact.getID() + "";
		}
	}

	class insertEvent extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActAddEvent24.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("createdBy", createdBy));
			params.add(new BasicNameValuePair("description", description));
			params.add(new BasicNameValuePair("details", details));
			params.add(new BasicNameValuePair("venue", venue));

			// A date that is null or still the "yyyy-MM-dd" placeholder is sent as "0000-00-00";
			// any other text passes unchanged.
			stringEventdate = (stringEventdate == null || stringEventdate
					.compareTo("yyyy-MM-dd") == 0) ? "0000-00-00"
					: stringEventdate;

			params.add(new BasicNameValuePair("eventDate", stringEventdate));
			params.add(new BasicNameValuePair("fk_familyId", familyId));
			params.add(new BasicNameValuePair("subFamilyId", subFamilyId));

			UtiServiceHandler sh = new UtiServiceHandler();
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLaddEvent,
					UtiUtility.POST, params);
			// Reset before parsing so a value left from an earlier send never survives a failed
			// call.
			success = -1;
			try {
				// An empty reply or a reply that fails to parse leaves success at -1.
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
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActAddEvent24.this);
			// A positive success code is used as the server-assigned ID of the local copy.
			if (success > 0) {
				EntEvent ev = new EntEvent();
				ev.setID(success);
				ev.setCreatedBy(createdBy);
				ev.setDescription(description);
				ev.setDetails(details);
				ev.setVenue(venue);
				// eventDate must be read here, before resetVariables below sets it to null.
				ev.setEventDate(eventDate);
				// familyId must be a decimal integer string, or parseInt throws.
				ev.setFamilyId(Integer.parseInt(familyId));
				// A caller that passed no events list gets a new one holding just this event.
				if (events == null)
					events = new ArrayList<EntEvent>();
				events.add(ev);
				isEventAdded = 1;
				resetVariables();
				builder.setMessage(getString(R.string.add_success)).show();
			} else if (success == -1)
				builder.setMessage(getString(R.string.internet_error)).show();
			else
				builder.setMessage(getString(R.string.add_error)).show();
		}
	}

	public void callAddEvent(View view) {
		description = ((EditText) findViewById(R.id.txtDescription)).getText()
				.toString();
		description = description.trim();
		details = ((EditText) findViewById(R.id.txtDetails)).getText()
				.toString();
		details = details.trim();
		venue = ((EditText) findViewById(R.id.txtVenue)).getText().toString();
		venue = venue.trim();

		stringEventdate = etEventDate.getText().toString();

		boolean flagSuccess = true;
		// The three text fields must be non-empty after trimming; the date only has to be non-null
		// here and is checked by verifyDate next.
		if (description == null || description.length() == 0 || details == null
				|| details.length() == 0 || venue == null || venue.length() == 0|| stringEventdate == null) {
			flagSuccess = false;
			showErrorMessage(getString(R.string.mandatory_error));
		}
		if (flagSuccess && !utility.verifyDate(stringEventdate)) {
			flagSuccess = false;
			stringEventdate = null;
			showErrorMessage("Please add the event date in yyyy-MM-dd Format, like 1967-08-23");
		}

		if (flagSuccess) {
			// DateFormat.parse with a ParsePosition returns null instead of throwing when the text
			// does not parse.
			eventDate = formatter.parse(stringEventdate, new java.text.ParsePosition(0));
			// The task reads the activity's fields, so they must all be set before execute.
			new ActAddEvent24.insertEvent().execute();
		}
	}

	public void showErrorMessage(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddEvent24.this);
		builder.setMessage(error).show();
	}

	public void resetVariables(View view) {
		resetVariables();
	}

	/**
	 * Clears the form after a successful add or on the reset button; events and isEventAdded are
	 * kept so the caller still receives them.
	 */
	protected void resetVariables() {
		description = "";
		details = "";
		venue = "";

		eventDate = null;
		success = -1;
		position = 0;

		etEventDate.setText("yyyy-MM-dd");

		((EditText) findViewById(R.id.txtDescription)).setText(null);
		((EditText) findViewById(R.id.txtDetails)).setText(null);
		((EditText) findViewById(R.id.txtVenue)).setText(null);

		subFamilyId = "0";
		lblSubFamily.setText("");
	}

	public void callHome(View view) {
		navigateToManageFamily();
	}

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	/**
	 * Only the positive button ends the screen; the negative one leaves it open.
	 */
	private void navigateToManageFamily() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent returnIntent = new Intent();
					// Returns the events list, possibly grown, together with the 0/1 added flag.
					returnIntent.putExtra("extra", events);
					returnIntent.putExtra("extra2", isEventAdded);
					setResult(RESULT_OK, returnIntent);
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddEvent24.this);
		builder.setMessage(getString(R.string.exit_screen))
				.setPositiveButton(getString(R.string.yes), dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener)
				.show();
	}
}
