/*
 * Lets the user enter an event, with a description, details, venue, an optional date and an
 * optional family contact, and post it to the server in a background task. The event list, the
 * family id, the creator and the contacts come from intent extras. The date comes from a
 * date-picker dialog, and the contact from a radio dialog resolved in onPositiveClick. A positive
 * server reply adds a new EntEvent to the list. When the user confirms leaving, the list and an
 * "added" flag are returned. The form fields, including the static eventDate, are shared between
 * the UI handlers and the background task.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAddEvent extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener {

	protected String createdBy = "";
	protected String description = "";
	protected String details = "";
	protected String venue = "";
	protected String familyId = "";
	/**
	 * "0" is posted when no contact has been selected.
	 */
	protected String subFamilyId = "0";
	/**
	 * Set by doInBackground and read by onPostExecute: -1 means no usable reply, a positive value
	 * is the new event ID, and any other value is a server failure.
	 */
	protected int success = -1;
	/**
	 * Becomes 1 after a successful insert and is returned to the caller as "extra2".
	 */
	protected int isEventAdded = 0;

	int selectedContactId = 0;
	UtiUtility utility;
	EntContact selectedContact;
	
	int cur = 0;
	/**
	 * Last chosen radio index, handed to the dialog so it reopens on that row; resetVariables sets
	 * it back to 0.
	 */
	int position = 0;
	
	// Used to format the date
	SimpleDateFormat formatter;

	// event date
	protected static Date eventDate = null;
	/**
	 * The date and sub-family label widgets are looked up again in each onCreate, and the date
	 * listener writes to lblEventDate.
	 */
	protected static TextView lblEventDate;
	protected static TextView lblSubFamily;
	protected static Button btnEvent;
	protected static Button btnSubFamily;

	protected ArrayList<EntEvent> events;
	protected ArrayList<EntContact> primaryContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.add_event);
		utility = new UtiUtility();
		// The date is static: none picked on an earlier, abandoned screen carries over.
		eventDate = null;
		
		// get the data from the parent
		events = (ArrayList) getIntent().getSerializableExtra("extra");
		familyId = getIntent().getStringExtra("extra1");
		createdBy = getIntent().getStringExtra("extra2");
		primaryContacts = (ArrayList) getIntent().getSerializableExtra("extra3");

		btnEvent = (Button) findViewById(R.id.btnEventDate);
		lblEventDate = (TextView) findViewById(R.id.lblEventDate);
		btnSubFamily = (Button) findViewById(R.id.btnSubFamily);
		lblSubFamily = (TextView) findViewById(R.id.lblSubFamily);

		// Initialize the date format
		formatter = new SimpleDateFormat("yyyy-MM-dd");

		// Add listener for the date selection
		addListenerOnButton();

		if (primaryContacts != null) {
			// Contacts are sorted by relation and then by name before copyContactsToEntity runs;
			// onPositiveClick maps a dialog position back to a contact ID through
			// EntRadioKeyValue.key.
			Collections.sort(primaryContacts,
					new EntContactChainedSorter(new Comparator[] { EntContactRelationSorter.getInstance(),
							EntContactNameSorter.getInstance() }));
			utility.copyContactsToEntity(primaryContacts);
		}

		// Hide the button if
		// - Family structure does not exist
		if (primaryContacts == null || primaryContacts.size() == 0) {
			// INVISIBLE hides the button but keeps its space in the layout.
			btnSubFamily.setVisibility(View.INVISIBLE);
		}

		// Open the sub-family selection dialog
		View.OnClickListener listenerRelative = new View.OnClickListener() {
			public void onClick(View v) {
				FragmentManager manager = getFragmentManager();
				UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
				Bundle b = new Bundle();
				// The current position lets the dialog preselect the previously chosen contact.
				b.putInt("position", position);
				alert.setArguments(b);
				alert.show(manager, "alert_dialog_radio");
			}
		};
		btnSubFamily.setOnClickListener(listenerRelative);

	}

	public void onPositiveClick(int position) {
		this.position = position;
		// The key entry is parsed as a contact ID and looked up in primaryContacts. If nothing
		// matches, the label and subFamilyId are left unchanged.
		selectedContactId = Integer.parseInt(EntRadioKeyValue.key[position]);
		selectedContact = utility.getRequiredContact(primaryContacts,selectedContactId);
		if (selectedContact != null) {
			lblSubFamily.setText(selectedContact.getName() + " " + selectedContact.getSurname());
			subFamilyId = ""+selectedContact.getID();
		}
		
	}

	@SuppressWarnings("deprecation")
	public void addListenerOnButton() {

		btnEvent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The managed-dialog mechanism calls onCreateDialog with id 1 the first time and
				// reuses the dialog it returns on later clicks.
				showDialog(1);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog = null;
		// At SDK level 24 no picker is built: a message with an OK button is shown and null is
		// returned. Every other level gets a date picker.
		if (Build.VERSION.SDK_INT == 24) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Android version 7.0 does not support Datepicker functionality. Please upgrade the mobile to Android version 7.1.2 or above.\n")
			.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
			
		} else {
			// Get the current date to show in the date picker
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, which matches the month argument DatePickerDialog
			// expects, so the picker opens on today.
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			dialog = new DatePickerDialog(this, datePickerListener, year, month, day);
		}

		return dialog;
		
	}
	
	// Initialize the date picker listener
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			Calendar cal = Calendar.getInstance();
			// The month is zero-based, so index 2 is formatted as "03" by the MM pattern. The
			// calendar keeps the current time of day, but only the yyyy-MM-dd part is shown and
			// posted.
			cal.set(selectedYear, selectedMonth, selectedDay);

			eventDate = cal.getTime();
			lblEventDate.setText(formatter.format(eventDate));
		}
	};
	
	// Save the event details when the "Add Event" button is clicked
	@SuppressWarnings("deprecation")
	public void callAddEvent(View view) {
		EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
		description = txtDescription.getText().toString();
		description = description.trim();

		EditText txtDetails = (EditText) findViewById(R.id.txtDetails);
		details = txtDetails.getText().toString();
		details = details.trim();

		EditText txtVenue = (EditText) findViewById(R.id.txtVenue);
		venue = txtVenue.getText().toString();
		venue = venue.trim();

		// Check for mandatory fields
		if (description == null || description.length() == 0 || (details == null || details.length() == 0) || (venue == null || venue.length() == 0)) {
			showNoEventMessage();
		} else {
			// A fresh task is created on each submission, because an AsyncTask instance executes
			// only once.
			new insertEvent().execute();
		}
	}
	
	// When valid event details are not available, display the error message
	public void showNoEventMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mandatory_error)).show();
	}

	// When the Reset button is clicked
	public void resetVariables(View view) {
		resetVariables();
	}

	// Reset the items
	@SuppressWarnings("deprecation")
	protected void resetVariables() {
		description = "";
		details = "";
		venue = "";
		// Clearing eventDate makes the next post send the placeholder date unless a new one is
		// picked.
		eventDate = null;
		success = -1;
		position = 0;
		lblEventDate.setText(null);
		
		EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
		txtDescription.setText(null);
		
		EditText txtDetails = (EditText) findViewById(R.id.txtDetails);
		txtDetails.setText(null);
		
		EditText txtVenue = (EditText) findViewById(R.id.txtVenue);
		txtVenue.setText(null);
		
		subFamilyId = "0";
		lblSubFamily.setText("");
	}

	// When the "Home" button is clicked
	public void callHome(View view) {
		navigateToManageFamily();
	}

	/**
	 * The back key is routed through the same confirmation dialog as the Home button.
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
					// The list, possibly grown during this visit, is returned with the flag.
					// Choosing "no" only closes the dialog.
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

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_screen))
				.setPositiveButton(getString(R.string.yes), dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener).show();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Class definition for inserting the event
	////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	class insertEvent extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancellable, so the form cannot be changed or resubmitted while the request
			// runs.
			pDialog = new ProgressDialog(ActAddEvent.this,R.style.Theme_Dialog);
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
			params.add(new BasicNameValuePair("details", details));
			params.add(new BasicNameValuePair("venue", venue));

			String eDate = "";
			// When no date was picked, the literal "0000-00-00" is posted in place of a formatted
			// date.
			if (eventDate == null) {
				eDate = "0000-00-00";
			} else {
				eDate = formatter.format(eventDate);
			}
			params.add(new BasicNameValuePair("eventDate", eDate));

			params.add(new BasicNameValuePair("fk_familyId", familyId));
			params.add(new BasicNameValuePair("subFamilyId", subFamilyId));
		
			// Make the server call to insert the event
			UtiServiceHandler sh = new UtiServiceHandler();
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLaddEvent, UtiUtility.POST, params);

			// Reset right before parsing, so a value from a previous run cannot be read as this
			// reply.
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

			AlertDialog.Builder builder = new AlertDialog.Builder(ActAddEvent.this);
			// The positive reply is used as the event ID; for example, {"success":57} adds an
			// event with ID 57. A value of 0 or a negative other than -1 shows add_error.
			if (success > 0) {
				// All fields are copied into the entity before resetVariables clears them.
				// eventDate may be null here when no date was chosen.
				EntEvent ev = new EntEvent();
				ev.setID(success);
				ev.setCreatedBy(createdBy);
				ev.setDescription(description);
				ev.setDetails(details);
				ev.setVenue(venue);
				ev.setEventDate(eventDate);
				// familyId arrives as a string extra and is stored on the entity as an int.
				ev.setFamilyId(Integer.parseInt(familyId));

				// Creates the list when the caller passed none, so the returned extra includes the
				// new event.
				if (events == null) {
					events = new ArrayList<EntEvent>();
				}
				events.add(ev);
				isEventAdded = 1;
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
