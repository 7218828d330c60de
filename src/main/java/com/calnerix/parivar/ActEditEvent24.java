/*
 * Lets the user edit an event passed in through the intent, check the input, post the changes to a
 * remote service, and hand the edited event back to the caller. onCreate fills the fields from the
 * event. callEditEvent reads and checks the fields, converts the date, and starts updateEvent.
 * That task posts the activity's description, details, venue and date strings, so callEditEvent
 * must set them before it calls execute. On success, the task copies the values into eventToEdit
 * and sets isEventUpdated, and navigateToManageFamily returns both as the result once the user
 * confirms leaving.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActEditEvent24 extends FragmentActivity  {
	
	// Declarations
	protected int _id = 0;
	protected String description = "", details = "", venue = "", familyId = "";
	/**
	 * success stays -1 when no usable reply was parsed, is positive when the service accepted the
	 * update, and any other value is a service-side error. isEventUpdated becomes 1 after a
	 * successful save and is returned under "extra2".
	 */
	protected int success = -1, isEventUpdated = 0;  
	EditText etDescription, etDetails, etVenue;
	protected EntEvent eventToEdit;
	int cur = 0;
    SimpleDateFormat formatter;
    /**
     * Both are static, so their values are shared by every instance of this activity.
     */
    protected static Date eventDate;
    protected static TextView lblEventDate;
    /**
     * "0000-00-00" is the value posted when no event date is available.
     */
    String stringEventdate = "0000-00-00";
    EditText etEventDate;
  
    private int year;
    private int month;
    private int day;
    
    
    UtiUtility utility;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.edit_event_24);
       
        formatter = new SimpleDateFormat("yyyy-MM-dd");
    
        // Get Intent parameters
        eventToEdit = (EntEvent) getIntent().getSerializableExtra("extra");
        familyId = getIntent().getStringExtra("extra1");
        // The activity needs an EntEvent under "extra"; without one, this call fails with a
        // NullPointerException.
        _id = eventToEdit.getID();
        
        etDescription = (EditText) findViewById(R.id.txtDescription);
        etDetails = (EditText) findViewById(R.id.txtDetails);
        etVenue = (EditText) findViewById(R.id.txtVenue);
        
        lblEventDate = (TextView) findViewById(R.id.lblEventDate);
        
        // Load Values
        etDescription.setText(eventToEdit.getDescription());
        etDetails.setText(eventToEdit.getDetails());
        etVenue.setText(eventToEdit.getVenue());
        eventDate = eventToEdit.getEventDate();
        
        etEventDate = (EditText) findViewById(R.id.txtEventDate);
        // A missing date shows as an empty field rather than failing in format.
        etEventDate.setText(eventDate == null? "" : formatter.format(eventDate));
                
        formatter = new SimpleDateFormat("yyyy-MM-dd");
      
   }
	
	public void callEditEvent(View view) {
		boolean flagSuccess = true;
		// Retrieve Values
		description = ((EditText) findViewById(R.id.txtDescription)).getText().toString();
		description = description.trim();
		details = ((EditText) findViewById(R.id.txtDetails)).getText().toString();
		details = details.trim();
		venue = ((EditText) findViewById(R.id.txtVenue)).getText().toString();
		venue = venue.trim();
		
		stringEventdate = etEventDate.getText().toString();
	
        // Validate Mandatory fields
        if(description == null || description.length() == 0 || details == null || details.length() == 0 ||
        	venue == null || venue.length() == 0 || stringEventdate == null ) {
        	flagSuccess = false;
        	showErrorMessage(getString(R.string.mandatory_error));
    	}
        
        if(flagSuccess) {
        	// Validate Event date
        	utility = new UtiUtility();
        	// When verifyDate rejects the text, stringEventdate is cleared and the task is not
        	// started.
        	if (!utility.verifyDate(stringEventdate)) {
        		flagSuccess = false;
	        	stringEventdate = null;
	        	showErrorMessage("Please add the event date in yyyy-MM-dd Format, like 1967-08-23");
	        }
	        else {
	         	try {
	         		
	 				// Only eventDate is shifted. The string posted to the service keeps the plain
	 				// yyyy-MM-dd value the user typed.
	 				eventDate = (Date)formatter.parse(stringEventdate);
	 				Calendar calendar = Calendar.getInstance();
	               	calendar.setTime(eventDate);
	               	// The parsed date starts at local midnight, is moved by OFFSETFROMUTC seconds,
	               	// and then by one more hour. For example, "2020-05-01" with an offset of 19800
	               	// seconds ends at 06:30 that day.
	               	calendar.add(Calendar.SECOND, utility.OFFSETFROMUTC);
	               	calendar.add(Calendar.HOUR,1);
	               	eventDate = calendar.getTime();
	         	}
	         	catch (ParseException e) {
	         		showErrorMessage("Please add the event date in yyyy-MM-dd Format, like 1967-08-23");
	         	}
	 		}
        }
        
        if(flagSuccess) {
          	// The task reads the fields set above rather than taking arguments, so they must be
          	// set before this call.
          	new updateEvent().execute();	
        }
	}
	
	public void showErrorMessage(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error).show();
	}
	
	public void resetVariables(View view) {
		resetVariables();
	}
	
	/**
	 * After a successful save, eventToEdit holds the saved values, so reset brings back those
	 * values, not the ones first passed in.
	 */
	protected void resetVariables() {
		etDescription.setText(eventToEdit.getDescription());
        etDetails.setText(eventToEdit.getDetails());
        etVenue.setText(eventToEdit.getVenue());
        eventDate = eventToEdit.getEventDate();
        etEventDate.setText(eventDate == null? "" : formatter.format(eventDate));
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
	 * Both buttons share one listener, but only the positive button sets RESULT_OK with the event
	 * and the update flag and finishes. The negative button just closes the dialog.
	 */
	private void navigateToManageFamily()
	{		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	// Pass Intent parameters
		        	Intent returnIntent = new Intent();
		        	returnIntent.putExtra("extra", eventToEdit);
		        	returnIntent.putExtra("extra2", isEventUpdated);
		        	setResult(RESULT_OK, returnIntent);
		        	
		        	finish();
		            break;
		        }
		    }
		};
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_screen)).setPositiveButton(getString(R.string.yes), 
				dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();		
	}
	
	// Async class for update
	class updateEvent extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActEditEvent24.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("_id", "" + _id));
			params.add(new BasicNameValuePair("description", description));
			params.add(new BasicNameValuePair("details", details));
			params.add(new BasicNameValuePair("venue", venue));
			// This runs off the main thread. A null string or the literal pattern text is replaced
			// by the "0000-00-00" placeholder before it is posted.
			stringEventdate = (stringEventdate == null || stringEventdate.compareTo("yyyy-MM-dd") == 0? "0000-00-00" : stringEventdate);
			params.add(new BasicNameValuePair("eventDate", stringEventdate));
			params.add(new BasicNameValuePair("fk_familyId", familyId));
			
			UtiServiceHandler sh = new UtiServiceHandler();
			// 2 selects a POST request
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLEditEvent, UtiUtility.POST, params);
			// The reset to -1 means an empty reply or a JSON error, including a missing "success"
			// key, is reported as a connection problem.
			success = -1;
			try {
				if(jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
				}
			}
			catch (JSONException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActEditEvent24.this);
			// The edited values reach eventToEdit only here, so the returned event changes only
			// after the service accepts it. The exit prompt and the success message are shown
			// together.
			if(success > 0) {
				eventToEdit.setDescription(description);
		        eventToEdit.setDetails(details);
		        eventToEdit.setVenue(venue);
		        eventToEdit.setEventDate(eventDate);
				isEventUpdated = 1;
				navigateToManageFamily();
				builder.setMessage(getString(R.string.add_success)).show();
			}
			else if(success == -1) {
				builder.setMessage(getString(R.string.internet_error)).show();
			}
 			else {
 				builder.setMessage(getString(R.string.add_error)).show();
 			}
		}
	}
}
