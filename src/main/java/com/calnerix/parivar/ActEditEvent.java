/*
 * Edits an event's description, details, venue and date and posts the changes to the server.
 * onCreate fills the fields from the event passed as extra and wires btnEvent to showDialog.
 * onCreateDialog then builds a date picker, whose listener stores the chosen date in eventDate and
 * in the label. callEditEvent reads and checks the text fields, then runs updateEvent, which posts
 * all values and reports the reply. On success the event object is updated, and
 * navigateToManageFamily returns it with the isEventUpdated flag once the user confirms leaving.
 */
package com.calnerix.parivar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActEditEvent extends FragmentActivity {
	protected EntEvent eventToEdit;
	EditText etDescription;
	EditText etDetails;
	EditText etVenue;
	/**
	 * Holds the date that will be sent; null means no date and is shown as an empty label.
	 */
	protected static Date eventDate;
	protected static Button btnEvent;
	protected static TextView lblEventDate;

	/**
	 * Formats dates as yyyy-MM-dd for both the label and the request.
	 */
	SimpleDateFormat formatter;
	protected int _id = 0;
	protected String description = "";
	protected String details = "";
	protected String venue = "";
	protected String familyId = "";

	/**
	 * -1 means no usable reply; otherwise it holds the server's success value.
	 */
	protected int success = -1;
	protected int isEventUpdated = 0;
	int cur = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.edit_event);
		formatter = new SimpleDateFormat("yyyy-MM-dd");

		eventToEdit = (EntEvent) getIntent().getSerializableExtra("extra");
		familyId = getIntent().getStringExtra("extra1");
		_id = eventToEdit.getID();

		etDescription = (EditText) findViewById(R.id.txtDescription);
		etDetails = (EditText) findViewById(R.id.txtDetails);
		etVenue = (EditText) findViewById(R.id.txtVenue);

		
		btnEvent = (Button)findViewById(R.id.btnEventDate);
        lblEventDate = (TextView)findViewById(R.id.lblEventDate);
		
		etDescription.setText(eventToEdit.getDescription());
		etDetails.setText(eventToEdit.getDetails());
		etVenue.setText(eventToEdit.getVenue());
		eventDate = eventToEdit.getEventDate();
		// A null date from the event leaves the label empty instead of being formatted.
		lblEventDate.setText(eventDate == null ? "" : formatter
				.format(eventDate));
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		addListenerOnButton();
	}
	
	

	
	public void addListenerOnButton() {

        btnEvent.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
                // Activity's managed dialogs call onCreateDialog for an id the first time it is
                // shown and then reuse that dialog, so the picker's starting date comes from
                // eventDate at that first opening.
                showDialog(DP_DIALOG);
               
 
            }
 
        });
 
    }
	
	
    /**
     * Id passed to showDialog and received by onCreateDialog for the date picker.
     */
    final static private int DP_DIALOG = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		// On API level 24 a notice with an OK button replaces the picker and null is returned, so
		// no picker opens there.
		if (Build.VERSION.SDK_INT == 24) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Android version 7.0 does not support Datepicker functionality. Please upgrade the mobile to Android version 7.1.2 or above.\n")

					.setPositiveButton(getString(R.string.ok),
							dialogClickListener).show();
			return null;
		} else {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Without an event date the picker starts at today's date.
			if (eventDate != null) {
				// Date.getYear counts from 1900, so 1900 is added back; getMonth is zero-based
				// like the picker's month, so it passes through unchanged.
				year = eventDate.getYear()+1900;
				month = eventDate.getMonth();
				day = eventDate.getDate();
			}
			return new DatePickerDialog(this, datePickerListener, year, month,
					day);
		}
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when a date is chosen in the dialog, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {


			
			Calendar cal = Calendar.getInstance();
			// Only year, month and day are set, so the current time of day stays in eventDate; the
			// yyyy-MM-dd formatter drops it from both the label and the request.
			cal.set(selectedYear, selectedMonth, selectedDay);
			eventDate = cal.getTime();

			lblEventDate.setText(formatter.format(eventDate)); // show the dialogs content
			
		}
	};
	

	/**
	 * Posts the edited event in the background. onPreExecute shows a non-cancellable progress
	 * dialog, doInBackground sends the fields and sets success, and onPostExecute dismisses the
	 * dialog and reports the result.
	 */
	class updateEvent extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			pDialog = new ProgressDialog(ActEditEvent.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("_id", ""+_id));
			params.add(new BasicNameValuePair("description", description));
			params.add(new BasicNameValuePair("details", details));
			params.add(new BasicNameValuePair("venue", venue));
			String eDate;
			// With no date chosen, the literal 0000-00-00 is sent in place of a formatted date.
			if(eventDate==null)
				eDate = "0000-00-00";
			else
				eDate =formatter.format(eventDate);
			params.add(new BasicNameValuePair("eventDate", eDate));
			params.add(new BasicNameValuePair("fk_familyId", familyId));


			UtiServiceHandler sh = new UtiServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLEditEvent,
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
					ActEditEvent.this);

			if (success > 0) {
				// All four values are copied into the event only after the server accepts, so
				// resetVariables and the returned extra reflect what was saved.
				eventToEdit.setDescription(description);
				eventToEdit.setDetails(details);
				eventToEdit.setVenue(venue);
				eventToEdit.setEventDate(eventDate);
				

				isEventUpdated = 1;

				// Opens the leave-screen confirmation; the success message is also shown, in its
				// own dialog.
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

	public void callEditEvent(View view) {

		// Each field is trimmed before the check, so whitespace-only input counts as empty; the
		// date is not required.
		description = etDescription.getText().toString();
		description = description.trim();
		details = etDetails.getText().toString();
		details = details.trim();
		venue = etVenue.getText().toString();
		venue = venue.trim();
		if (((description == null) || description.length() == 0)
				|| ((details == null) || details.length() == 0)
				|| ((venue == null) || venue.length() == 0)
				) {
			showNoEventMessage();
		} else {
			// Call Web service to update event
			new updateEvent().execute();
		}
	}

	public void showNoEventMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mandatory_error)).show();

	}

	public void resetVariables(View view) {
		resetVariables();
	}

	protected void resetVariables() {
		// The fields and the date return to the last values the server accepted.
		etDescription.setText(eventToEdit.getDescription());
		etDetails.setText(eventToEdit.getDetails());
		etVenue.setText(eventToEdit.getVenue());
		eventDate = eventToEdit.getEventDate();
		lblEventDate.setText(eventDate == null ? "" : formatter
				.format(eventDate));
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
	 * Asks before leaving. Only Yes returns the event and the 0 or 1 flag with RESULT_OK and
	 * finishes; No keeps the screen open.
	 */
	private void navigateToManageFamily() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					Intent returnIntent = new Intent();
					returnIntent.putExtra("extra", eventToEdit);
					returnIntent.putExtra("extra2", isEventUpdated);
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
