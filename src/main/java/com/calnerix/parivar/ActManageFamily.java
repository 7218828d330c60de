/*
 * Shows the family management screen for one family picked from the "FAMILY_SUMMARY" preference, a
 * comma-separated list whose entries split on "_" into id, name, display name, an admin field and
 * a creator field. getFamilyInfo reads that list in onCreate. With one entry it fills the family
 * fields at once; with several it opens a radio dialog whose choice comes back through
 * onPositiveClick. Each path ends in processTheData, which picks a layout from isFamilyAdmin and
 * isFamily. Button handlers start sub-activities under distinct request codes, and
 * onActivityResult switches the parent tab and, when fetchDataFromServer is 1, refreshes through
 * GetUpdatedData.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActManageFamily extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener{
	protected String adminSet = "";
	protected String familyId = "";
	protected String createdBy = "";
	protected String displayFamilyName = "";
	protected String familyName = "";
	protected int fetchDataFromServer = 0;
	private final int CHANGED = 1;
	int position = 0;
	/**
	 * Written by GetUpdatedData on its background thread: -1 when the server gave no reply,
	 * otherwise the reply's "success" value, or 1 when the reply has none.
	 */
	int success = -1;
	private final int MULTIPLE_FAMILIES = 11;
	private final int JOIN_AS_ADMIN = 12;
	private final int QUIT_FAMILY = 13;
	private final int CREATE_FAMILY = 14;
	private final int JOIN_FAMILY = 15;
	private final int INVITE_MEMBERS = 16;
	private final int ADMIN_ID = 17;
	private final int EXPORT_PROFILES = 18;
	private final int FEEDBACK = 19;
	protected Intent intent;
	/**
	 * Holds MULTIPLE_FAMILIES while the family choice dialog is open so onPositiveClick acts on
	 * the pick; onActivityResult resets it to 0, after which a radio callback does nothing.
	 */
	int buttonClicked = 0;
	protected SharedPreferences sharedPreferences;
	boolean singleFamily = false;
	boolean isFamilyAdmin = false;
	boolean isFamily = true;
protected UtiDatabaseHandler db;
	protected EntContact        cnt;
	
	protected EntEvent          evt;
	protected EntAnnouncement   anc;
	UtiUtility utility;		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		 db = new UtiDatabaseHandler(this);
		 utility = new UtiUtility();		

		sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);		
		getFamilyInfo();

	}
	
	/**
	 * isFamilyAdmin is tested first, so the admin layout wins even while isFamily is false; the
	 * blank layout appears only for a non-admin with no chosen family. All three layouts must
	 * contain lblManageMember and privacyurl, because both are looked up whichever layout was set.
	 */
	protected void processTheData() {
		if (isFamilyAdmin == true) {
			setContentView(R.layout.manage_family);
		}			
		else if (isFamily == false){			
			//go to blank 
			setContentView(R.layout.manage_family_blank);
			}		
		else{
		setContentView(R.layout.manage_family_nonadmin);}
		
		TextView lblManageMember = (TextView)findViewById(R.id.lblManageMember);
		lblManageMember.setText(getString(R.string.family) + " - " + displayFamilyName);
		
		TextView privacyWeb = (TextView)findViewById(R.id.privacyurl); 
		privacyWeb.setMovementMethod(LinkMovementMethod.getInstance());
		
	}
	
	public void callInviteMembers(View v) {
		Intent intent = new Intent(this, ActInviteMembers.class);
		intent.putExtra("extra", familyName);
		intent.putExtra("extra1", familyId);
		startActivityForResult(intent, INVITE_MEMBERS);
	}
	
	public void callExportProfiles(View v) {
		Intent intent = new Intent(this, ActExportProfiles.class);
		intent.putExtra("extra", displayFamilyName);
		intent.putExtra("extra1", familyId);
		startActivityForResult(intent, EXPORT_PROFILES);
	}
	
	public void callQuitFamily(View v)
    {
    	Intent intent = new Intent(this, ActQuitFamily.class);
    	intent.putExtra("extra", displayFamilyName);
    	intent.putExtra("extra1", familyId);
        startActivityForResult(intent, QUIT_FAMILY);
    }

	public void callJoinAsAdmin(View v)
    {
    	Intent intent = new Intent(this, ActJoinAsAdmin.class);
    	intent.putExtra("extra", displayFamilyName);
    	intent.putExtra("extra1", familyId);
        startActivityForResult(intent, JOIN_AS_ADMIN);
    }
	
	public void callCreateFamily(View v)
    {
    	Intent intent = new Intent(this, ActCreateFamily.class);
    	startActivityForResult(intent, CREATE_FAMILY);
    }

	/**
	 * callJoinFamily and callJoinSampleFamily open the same join screen, told apart only by the
	 * "extra" value 0 or 1; both report back under JOIN_FAMILY.
	 */
	public void callJoinFamily(View v)
    {
    	Intent intent = new Intent(this, ActJoinFamily.class);
    	intent.putExtra("extra", 0);
        startActivityForResult(intent, JOIN_FAMILY);
    }
	
	public void callJoinSampleFamily(View v)
    {
    	Intent intent = new Intent(this, ActJoinFamily.class);
    	intent.putExtra("extra", 1);
        startActivityForResult(intent, JOIN_FAMILY);
    }
	
	public void callAdminId(View v)
    {
    	Intent intent = new Intent(this, ActAdminEmail.class);
        startActivityForResult(intent, ADMIN_ID);
    }
	
	public void callFeedback(View v)
    {
    	Intent intent = new Intent(this, ActAddFeedback.class);
        startActivityForResult(intent, FEEDBACK);
    }
	
	@Override
	public void onPositiveClick(int position) {
		if (buttonClicked == MULTIPLE_FAMILIES) {
			// The radio keys carry family ids as strings, so the chosen row's key is parsed to an
			// int and turned back into text to find its summary entry, which is split on "_" just
			// as getFamilyInfo does for a single family.
			int selectedFamilyId = Integer.parseInt(EntRadioKeyValue.key[position]);
			String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY","");
			String selectedFamilyName = utility.getFamilyParamsFromList(familyNameListTemp, selectedFamilyId + "");
			String[] familyNameList = selectedFamilyName.split("_");
			
			familyId = familyNameList[0];
			familyName = familyNameList[1];
			displayFamilyName = familyNameList[2];
			createdBy = familyNameList[5];
		
			if (!familyNameList[4].equals("0")) {
				isFamilyAdmin = true;
			}else {
				isFamilyAdmin = false;
				// isFamily is reset only on the non-admin side; the admin side needs no reset
				// because processTheData checks isFamilyAdmin before isFamily.
				isFamily = true;	}		
			
			processTheData();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		buttonClicked = 0;
		
		// The admin join is checked on its own, outside the chain below, and redraws with the
		// display name and id the join screen returned.
		if (requestCode == JOIN_AS_ADMIN) {
			if(resultCode == RESULT_OK){
				displayFamilyName = data.getStringExtra("extra");
				familyId = data.getStringExtra("extra2");
				isFamilyAdmin = true;				
				processTheData();
			}			
		}
		// A quit or a join sends the parent tab host to tab 0, a new family to tab 1; getParent is
		// cast to TabActivity, so this needs the activity to run inside one.
		if (requestCode == QUIT_FAMILY) {
			if(resultCode == RESULT_OK){
				TabActivity parentActivity = (TabActivity) getParent();
				parentActivity.getTabHost().setCurrentTab(0);
			}			
		}
		else if (requestCode == CREATE_FAMILY) {
			if(resultCode == RESULT_OK){
				TabActivity parentActivity = (TabActivity) getParent();
				parentActivity.getTabHost().setCurrentTab(1);				
			}			
		}
		else if (requestCode == JOIN_FAMILY) {
			if(resultCode == RESULT_OK){
				TabActivity parentActivity = (TabActivity) getParent();
				parentActivity.getTabHost().setCurrentTab(0);				
			}			
		}
		// Now get the latest family list
		if (fetchDataFromServer == 1) {
			new GetUpdatedData().execute();
		}
	}
	
	@Override
	public void onBackPressed () {
		// Back does not leave at once; the activity finishes only if the user confirms in the exit
		// dialog.
		leaveTheApp();
		return;
 	}
	
	protected void leaveTheApp(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
		    		finish();
					break;
				default:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit))
			   .setPositiveButton(getString(R.string.yes), dialogClickListener)
			   .setNegativeButton(getString(R.string.no), dialogClickListener)
			   .show();
	}
	
	protected void getFamilyInfo () {
		//parse list to get the first value
		
		String familyNameListAll = sharedPreferences.getString("FAMILY_SUMMARY","");
		if (!familyNameListAll.equals("")) { // if there is at least 1 family returned
			// No comma means a single entry; e.g. "7_smith_Smith_x_0_42" gives familyId "7",
			// familyName "smith", displayFamilyName "Smith", createdBy "42", and no admin rights
			// because field 4 is "0". Field 3 is not read.
			if (!familyNameListAll.contains(",")) { //if there is only ONE family
				singleFamily = true;
				String[] familyNameList = familyNameListAll.split("_");
				familyId = familyNameList[0];
				familyName = familyNameList[1];
				displayFamilyName = familyNameList[2];
				createdBy = familyNameList[5];
			
				if (!familyNameList[4].equals("0")) {
					isFamilyAdmin = true;
				}else
					isFamilyAdmin = false;
				
				processTheData();
			}else { // if there are more families
				// Set before the dialog opens, since onPositiveClick ignores picks unless
				// buttonClicked is MULTIPLE_FAMILIES; the blank layout shows until a family is
				// picked.
				buttonClicked = MULTIPLE_FAMILIES;
				FragmentManager fm = getFragmentManager();
				utility.getFamilyParams(fm, familyNameListAll);	
				isFamily = false;
				processTheData();
			}
		}else { //If there are no families 
			isFamily = false;
			processTheData();
		}			
	}
	
	class GetUpdatedData extends AsyncTask<String, String, String> {
		protected ProgressDialog pDialog;
		String newFamilyName;


		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
			pDialog = new ProgressDialog(ActManageFamily.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.get_data));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			return;
		}

		/**
		 * Sends the known family ids and app version, then stores the returned data
		 * */
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			UtiServiceHandler sh = new UtiServiceHandler();

			String existingFamilyList = sharedPreferences.getString("FAMILY_SUMMARY","");
			String idList = ""; // to send just the id list
			// Sends only the leading ids, e.g. entries "7_a_..." and "9_b_..." become "7,9"; an
			// empty summary sends an empty id list.
			StringTokenizer st = new StringTokenizer(existingFamilyList, ",");
			while (st.hasMoreTokens())
			{
				String temp = st.nextToken();
				String[] familyNameList = temp.split("_");
				if (!idList.equals("")) {
					idList = idList.concat(",");
				}				
				idList = idList.concat(familyNameList[0]);
			}
			
			params.add(new BasicNameValuePair("existingFamilyIds", idList));
			
			try {
				// If the package lookup fails, the request goes out without appVersion.
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				 params.add(new BasicNameValuePair("appVersion",Integer.toString(pInfo.versionCode)));
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLGetData, UtiUtility.POST, params);
			try {
				if (jsonStr == null) {
					success = -1;
				} else {						
					JSONObject jsonObj = new JSONObject(jsonStr);
					// A reply without a "success" key counts as success; a reply that is not JSON
					// throws before this line and leaves success as it was.
					success = 1;					
					if (jsonObj.has("success"))
						success = jsonObj.getInt("success");
					
					if (success == 1)
					{
						// The returned data is stored through the database handler, then
						// db.setFamilySharedPrefs is handed the list read before the call; the
						// handler is closed in finally even if that step throws SQLException.
						db.prepReturnedData(jsonObj);
						try {
							db.setFamilySharedPrefs(existingFamilyList);
						} catch (SQLException sqle) {

						}
						finally {
							db.close();
						}
					}
				}
			} catch (JSONException e) {
				
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog
			pDialog.dismiss();
			// Runs on the UI thread, so the layout can be set here; it redraws from the family
			// fields already held and does not re-read FAMILY_SUMMARY.
			processTheData();
		}
	}
	
	
}
