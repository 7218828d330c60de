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
 * Confirms and deletes one announcement through the web service. It expects the EntAnnouncement in
 * "extra" and the family id in "extra1".
 */
public class ActDeleteAnnouncement extends FragmentActivity {
	protected static TextView lblAnnouncement;
	protected EntAnnouncement ac;
	protected String familyId = "";
	/**
	 * -1 means no usable reply. Any value above 0 counts as deleted.
	 */
	protected int success = -1;
	/**
	 * Becomes 1 once the server confirms the deletion and is passed back in "extra2" so the caller
	 * can drop the announcement.
	 */
	protected int isAnnouncementDeleted = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);		
		setContentView(R.layout.delete_announcement);
		
		//get announcement from the calling activity
		lblAnnouncement = (TextView) findViewById(R.id.lblDeleteDescription);
		ac = (EntAnnouncement) getIntent().getSerializableExtra("extra");
		familyId = getIntent().getStringExtra("extra1");
		//fill in the announcement details
		lblAnnouncement.setText(ac.getDescription());
	}//onCreate
	
	public void callDeleteAnnouncement(View v){
		//call web service to confirm delete announcement
		new deleteAnnouncement().execute();
	}//callDeleteAnnouncement
	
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
		returnIntent.putExtra("extra", ac);
		returnIntent.putExtra("extra2", isAnnouncementDeleted);
		setResult(RESULT_OK, returnIntent);
		finish();		
	}//navigateToManageFamily

	//Delete announcement through the web service
	class deleteAnnouncement extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActDeleteAnnouncement.this, R.style.Theme_Dialog);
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
			params.add(new BasicNameValuePair("_id", "" + ac.getID()));
			// The announcement id and family id are sent as strings under "_id" and "fk_familyId".
			params.add(new BasicNameValuePair("fk_familyId", "" + familyId));

			// Creating service handler class instance
			UtiServiceHandler sh = new UtiServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLDeleteAnnouncement, UtiUtility.POST, params);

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
			AlertDialog.Builder builder = new AlertDialog.Builder(ActDeleteAnnouncement.this);
			// Resetting success and hiding Delete stop the same announcement from being sent again
			// by another tap.
			if (success > 0) {
				isAnnouncementDeleted = 1;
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
	}//deleteAnnouncement
}//main
