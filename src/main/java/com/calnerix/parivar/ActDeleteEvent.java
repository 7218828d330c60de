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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms and deletes one event through the web service. It expects the EntEvent in "extra" and
 * the family id in "extra1".
 */
public class ActDeleteEvent extends FragmentActivity {
	protected static TextView lblEvent;
	protected EntEvent ev;
	protected String familyId = "";
	/**
	 * -1 means no usable reply. Any value above 0 counts as deleted.
	 */
	protected int success = -1;
	/**
	 * Becomes 1 once the server confirms the deletion and is passed back in "extra2" so the caller
	 * can drop the event.
	 */
	protected int isEventDeleted = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);		
		setContentView(R.layout.delete_event);
		
		//get event from the calling activity
		lblEvent = (TextView) findViewById(R.id.lblDeleteDescription);
		ev = (EntEvent) getIntent().getSerializableExtra("extra");
		familyId = getIntent().getStringExtra("extra1");
		//fill in the event details
		lblEvent.setText(ev.getDescription());
	}//onCreate
	
	public void callDeleteEvent(View v){
		//call web service to confirm delete event
		new deleteEvent().execute();
	}//callDeleteEvent
	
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
		returnIntent.putExtra("extra", ev);
		returnIntent.putExtra("extra2", isEventDeleted);
		setResult(RESULT_OK, returnIntent);
		finish();		
	}//navigateToManageFamily

	//Delete event through the web service
	class deleteEvent extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActDeleteEvent.this, R.style.Theme_Dialog);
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
			params.add(new BasicNameValuePair("_id", "" + ev.getID()));
			// The event id and family id are sent as strings under "_id" and "fk_familyId".
			params.add(new BasicNameValuePair("fk_familyId", "" + familyId));

			// Creating service handler class instance
			UtiServiceHandler sh = new UtiServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLDeleteEvent, UtiUtility.POST, params);

			try {
				// An empty reply leaves success at -1, which is shown as an internet error.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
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
			AlertDialog.Builder builder = new AlertDialog.Builder(ActDeleteEvent.this);
			// Resetting success and hiding Delete stop the same event from being sent again by
			// another tap.
			if (success > 0) {
				isEventDeleted = 1;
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
	}//deleteEvent
}//main
