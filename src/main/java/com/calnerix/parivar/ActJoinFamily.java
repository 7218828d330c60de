/*
 * Lets the user join a family, either by typing its id and name or, when the launching intent
 * carries extra 1, by picking one of three sample families from a radio dialog. Both paths end in
 * joinFamily, which rejects ids already listed in the comma-separated FAMILY_SUMMARY preference
 * and otherwise starts ValidateFamilyId. That task posts the request, lets the database handler
 * store the reply, then appends an entry to FAMILY_SUMMARY and finishes with RESULT_OK. The chosen
 * id and name, idList, db and success are fields shared between the UI thread and the background
 * task.
 */
package com.calnerix.parivar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActJoinFamily extends Activity implements UtiAlertDialogRadio.AlertPositiveListener{
	
	protected ProgressDialog pDialog;
	EditText editTextFamilyName, editTextFamilyId;
	protected String newFamilyId = null, newFamilyName;	
	protected String sampleFamilyId, sampleFamilyName;
	int checkId=0;	
	protected int success = -1;
	final Context context = null;
	UtiDatabaseHandler db = null;
	String existingFamilyIds = null;
	String idList = "";
	protected int returnResult = 0;
	
	SharedPreferences sharedPreferences;
	String familySummarySet="";
	
	UtiUtility utility;
	
	/**
	 * Parallel arrays: a key string is parsed as an index into both the id list and the name list.
	 */
	protected final String[] sampleFamilyKey = 
		{"0","1","2"};
	protected final String[] sampleFamilyIdList = 
		{"111111111","222222222","333333333"};
	protected String[] sampleFamilyNameList=
		{"kapoor","","peshwa"}; 
		
	protected UtiAlertDialogRadio alert;
	protected FragmentManager manager;
	protected Bundle bundle;
	
	int position =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.join_family);	
				
		isSample = getIntent().getIntExtra("extra",0);
		// The second sample name starts empty and gets a localized string here, so it follows the
		// current locale.
		sampleFamilyNameList[1] = sampleFamilyNameList[1]+getString(R.string.nehru);
		sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		familySummarySet = sharedPreferences.getString("FAMILY_SUMMARY","");

		utility = new UtiUtility(this);
						
		editTextFamilyId = (EditText)findViewById(R.id.txtFamilyId);
		editTextFamilyName = (EditText)findViewById(R.id.txtFamilyName);
		
		// Extra value 1 opens the sample chooser straight away instead of waiting for a button.
		if(isSample==1)
			callJoinSampleFamily(view);
	}
	private int isSample = 0;

	public void callJoinSampleFamily(View view) {
		// The radio dialog reads its labels from these static arrays, so they must be set before
		// it is shown.
		EntRadioKeyValue.key = sampleFamilyKey;
		EntRadioKeyValue.value = sampleFamilyNameList;
		
		manager = getFragmentManager();
		alert = new UtiAlertDialogRadio();
		bundle = new Bundle();
		bundle.putInt("position",position);
 		alert.setArguments(bundle);
		alert.show(manager, "alert_dialog_radio");
		
	}
	View view;
	
	//Get the index of the family id in the key and the name in the value.
	@Override
	public void onPositiveClick(int position) {
		// The chosen row's key string selects the sample: position 2 gives key "2", id "333333333"
		// and name "peshwa".
		int key = Integer.parseInt(EntRadioKeyValue.key[position]);
		newFamilyId = 	sampleFamilyIdList [key];
		newFamilyName = sampleFamilyNameList[key];
		alert.dismiss();
		//functionality to join the family
		joinFamily(view, newFamilyId,newFamilyName);
		
	}
	public void callJoinFamily(View view) {
		newFamilyId = editTextFamilyId.getText().toString();
		newFamilyName = editTextFamilyName.getText().toString();			
		// Both fields are required; if either is empty the user is told and no request is made.
		if((newFamilyId == null||newFamilyId.length()==0)||(newFamilyName == null||newFamilyName.length()==0))
		{
			showNoMandatoryMessage();
			return;
		}
		joinFamily(view, newFamilyId,newFamilyName);
				
	}

	@SuppressLint("UseValueOf")
	protected void joinFamily(View view, String newFamilyId, String newFamilyName) {
		// The handler is kept in a field because the background task uses it to store the server
		// reply.
		db = new UtiDatabaseHandler(this);		
	
		// Each entry has the form id_name_name_0_0_0, and entries are joined by commas. For
		// "111111111_kapoor_kapoor_0_0_0,222222222_x_x_0_0_0" the loop builds idList
		// "111111111,222222222". If the new id equals an entry's first field, it shows an error
		// and stops.
		existingFamilyIds = sharedPreferences.getString("FAMILY_SUMMARY","");
		idList = "";
	
		boolean errorExists = false;
		StringTokenizer tokenizer = new StringTokenizer(existingFamilyIds, ",");
		while(tokenizer.hasMoreTokens()){
			String temp = tokenizer.nextToken();
			String [] separated = temp.split("_");	
			if(separated[0].equals(newFamilyId)){
				errorExists = true;
				callExistError();
				break;
			}				
			if(!idList.equals(""))
				idList = idList.concat(",");
			idList = idList.concat(separated[0]);
		}

		if(errorExists==false ){
			// The server check runs only when the id is not already stored locally.
			new ValidateFamilyId().execute();
		}	
		
	}
	private void callExistError(){
		//Alert that the user is already a member of this family
		// Inflate custom Alert dialog interface
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialogue, null);

		EditText showText = (EditText) layout.findViewById(R.id.showText);
		//Set text
		showText.setText(getString(R.string.already_member));				

		// Build an Alert dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Alert dialog view
		builder.setView(layout);
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}
			
	//The alert to say that family id and family name are mandatory
	public void showNoMandatoryMessage(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.mandatory_error)).show();		
	}

	public void callHome(View view) {		
		navigateToMainActivity();	
	}	 
	
	@Override
	public void onBackPressed(){
	navigateToMainActivity();	
		
	}
	
	/**
	 * Back and home both leave with RESULT_CANCELED, so the caller can tell this from a successful
	 * join.
	 */
	private void navigateToMainActivity(){
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
	
	/**
	 * View-taking overload so a layout click handler can clear the form.
	 */
	public void resetVariables(View view){
		resetVariables();
	}
	
	
	protected void resetVariables(){
		success=-1;
		
		editTextFamilyName.setText(null);
		editTextFamilyId.setText(null);	

	}
	
	// Async validation of the family id with the server
		class ValidateFamilyId extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A non-cancelable progress dialog blocks input until onPostExecute dismisses it.
				pDialog = new ProgressDialog(ActJoinFamily.this, R.style.Theme_Dialog);
				pDialog.setMessage(getString(R.string.verify_family));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected String doInBackground(String... args) {

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The existing ids are sent only when there are any; appVersion is left out if the
				// package lookup fails.
				if(!idList.equals(""))
					params.add(new BasicNameValuePair("existingFamilyIds", idList));
				params.add(new BasicNameValuePair("newFamilyId", newFamilyId));
				params.add(new BasicNameValuePair("newFamilyName", newFamilyName));

				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					params.add(new BasicNameValuePair("appVersion", ""+pInfo.versionCode));
				} catch (PackageManager.NameNotFoundException e) {}


				// get json object by making request
				UtiServiceHandler serviceHandler = new UtiServiceHandler();
				String jsonStr = serviceHandler.makeServiceCall(UtiUtility.extURLverifyFamilyId, UtiUtility.POST, params);

				try {
					// A null response sets -1, which is later shown as a connection error. A reply
					// without a "success" field counts as success (1). Only a success of 1 passes
					// the JSON to the database handler.
					if (jsonStr != null) {									
						JSONObject jsonObj = new JSONObject(jsonStr);						
						success =1;
						if(jsonObj.has("success"))
							success = jsonObj.getInt("success");				
						
						if (success ==1)
						{
							//store the data returned from server
							db.prepReturnedData(jsonObj);
						}					
					} else 
						success = -1;

				} catch (JSONException e) {}
				return null;
			}

			protected void onPostExecute(String file_url) {
				
				
				pDialog.dismiss();
				
				// The entry is built from the familySummarySet read in onCreate. For a first
				// family with id 111111111 and name "kapoor" this gives
				// "111111111_kapoor_kapoor_0_0_0". The last three fields start at 0.
				if (success == 1) {	
					
					if(!familySummarySet.equals(""))
						familySummarySet = familySummarySet.concat(",");
					familySummarySet = familySummarySet.concat(newFamilyId);
					familySummarySet = familySummarySet.concat("_");
					// "," and "_" separate entries and fields, so the stored name keeps neither.
					familySummarySet = familySummarySet.concat(newFamilyName.replaceAll("[,_]", " "));
					familySummarySet = familySummarySet.concat("_");
					familySummarySet = familySummarySet.concat(newFamilyName.replaceAll("[,_]", " "));
					familySummarySet = familySummarySet.concat("_");
					familySummarySet = familySummarySet.concat("0");
					familySummarySet = familySummarySet.concat("_");
					familySummarySet = familySummarySet.concat("0");
					familySummarySet = familySummarySet.concat("_");
					familySummarySet = familySummarySet.concat("0");
					
					utility.SavePreferences("FAMILY_SUMMARY", familySummarySet);					
					// Once the user presses OK, the activity finishes with RESULT_OK.
					returnResult = -1;
				
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_NEUTRAL:						
								Intent returnIntent = new Intent();
								setResult(RESULT_OK, returnIntent);
								finish();										
							}	
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(ActJoinFamily.this);
					AlertDialog.Builder alert = new AlertDialog.Builder(ActJoinFamily.this);
					alert.setMessage(getString(R.string.join_family_success)).setNeutralButton(getString(R.string.ok), dialogClickListener).show();

				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(ActJoinFamily.this);
					// -1 means no response was received; any other value besides 1 means the
					// server refused the join.
					if(success==-1)
						alert.setMessage(getString(R.string.internet_error)).show();
					else
						alert.setMessage(getString(R.string.add_error_join)).show();							

				}			
				
			}
		}
	
}
