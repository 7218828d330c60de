/*
 * Sends an invitation text that carries the family name and family id. The text goes to a phone
 * number picked from the device contacts, or to family members chosen in a checkbox dialog.
 * callFamilyList loads the family's contacts from the local database and fills the shared
 * EntRadioKeyValue key/value arrays with members who have a mobile number, then shows the dialog.
 * The dialog's positive callback maps the chosen positions back through those arrays to build the
 * address list for callSMS. The contact picker path returns through onActivityResult. Back and
 * home both finish with RESULT_CANCELED.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ActInviteMembers extends FragmentActivity
						  implements UtiAlertDialogRadio.AlertPositiveListener, UtiAlertDialogCheckBox.AlertPositiveListener {
	/**
	 * Request code that ties callContactList's picker to its branch in onActivityResult.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	protected ArrayList<EntContact> contacts;
	protected UtiDatabaseHandler db;
	protected SharedPreferences sharedPreferences;
	protected String familyId = "";
	protected String familyName = "";
	protected String adminId = ""; 	
	protected Button btnSave;
	/**
	 * Set by copyMobileContactsToEntity; true when no loaded contact has a non-empty mobile
	 * number.
	 */
	boolean isMobileListEmpty = false;
	UtiUtility utility;
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		db = new UtiDatabaseHandler(this);
		this.setContentView(R.layout.invite_members);
		utility = new UtiUtility();
		sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		familyId = getIntent().getStringExtra("extra1");
		familyName = getIntent().getStringExtra("extra");
		TextView lblInviteMembers = (TextView) findViewById(R.id.lblInviteMembers);
		lblInviteMembers.setText(lblInviteMembers.getText() + " - " + familyName);
		TextView lblInviteInfo = (TextView) findViewById(R.id.lblInviteInfo);
		lblInviteInfo.setText(getString(R.string.family_id_1) + "\n" 
				+ familyName + "\n" 
				+ familyId + "\n\n"								
				+ getString(R.string.family_id_2) + "\n"
				+ lblInviteInfo.getText() + "\n");
		
		getFamilyInfo();		
	}	
	
	/**
	 * Only RESULT_OK is handled. For the picker, the first row of the returned URI gives the phone
	 * number in column 0.
	 */
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		 if (resultCode == RESULT_OK) {

		  switch (reqCode) {
		  	case (CONTACT_PICKER_RESULT) :
		  		Cursor c = null;
		  		String phoneNumber = "";   
		  		  		
		  		try { 
		  			Uri uri = data.getData();
		             
		            c = getContentResolver().query(uri, new String[]{ 
		               ContactsContract.CommonDataKinds.Phone.NUMBER,   
		               ContactsContract.CommonDataKinds.Phone.TYPE },    
		               null, null, null);
		             
		            if (c != null && c.moveToFirst()) {
		            	phoneNumber = c.getString(0);
		            	c.getInt(1);	              		            	    
		            }
		        } catch (Exception e) {
		             
		        } finally {	                 
		        	 if (c != null) {
		        		 c.close();	                     
		        	 }	                 
		        	 // This runs in finally, so the SMS screen opens even if the query threw or
		        	 // found no row; the address is then the empty string.
		        	 callSMS(phoneNumber);
		        }
		  	break;
		  }

		 }
	}

	public void showMessage(String strMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMessage).show();
	}
	
	/**
	 * getFamilyDetails must run first, because copyMobileContactsToEntity iterates the contacts
	 * list it loads.
	 */
	public void callFamilyList(View view) {
		getFamilyDetails();
		
		FragmentManager manager = this.getFragmentManager();
		copyMobileContactsToEntity();
		if (!isMobileListEmpty) {
		    UtiAlertDialogCheckBox dialog = new UtiAlertDialogCheckBox();
		    Bundle b = new Bundle();
		    b.putInt("position", 0);		
		    dialog.setArguments(b);
		    dialog.show(manager, "alert_dialog_radio");
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.show_id_nomember)).show();
		}
	}
	
	/**
	 * Asks for a single phone entry; the chosen URI comes back to onActivityResult under
	 * CONTACT_PICKER_RESULT.
	 */
	public void callContactList(View view) {  		
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	    startActivityForResult(intent, CONTACT_PICKER_RESULT);
	}
	
	public void callHome(View view) {
		navigateToShowTree();
	}	
	
	@Override
	public void onBackPressed() {
		navigateToShowTree();	    	    
	}
	
	private void navigateToShowTree() {			
	    Intent returnIntent = new Intent(); 
	    setResult(RESULT_CANCELED, returnIntent); 
	    finish();
	}
	
	protected void getFamilyInfo() {
		if (familyId.compareTo("") != 0) {
			
		}
	}
	
	/**
	 * Radio callback. It maps the position to a family id via EntRadioKeyValue.key, finds that
	 * family in the FAMILY_SUMMARY preference, and splits the returned string on "_". Fields 0, 1
	 * and 4 become the id, name and admin id.
	 */
	public void onPositiveClick(int position) {
		
		int selectedFamilyId = Integer.parseInt(EntRadioKeyValue.key[position]);
		String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY", "");		
			
		String[] separated = utility.getFamilyParamsFromList(familyNameListTemp, "" + selectedFamilyId).split("_");			 
		familyId = separated[0];
		familyName = separated[1];
		adminId = separated[4];			
	
		if (familyId.compareTo("") != 0) {			
		}
	}
	
	/**
	 * Checkbox callback. Each selected position is looked up in EntRadioKeyValue.key for a contact
	 * id, whose mobile number is taken from contacts. Each number is followed by a comma, so
	 * picking numbers 111 and 222 gives "111,222,".
	 */
	@Override
	public void onPositiveClick(ArrayList<Integer> mSelectedItems) {
		String mobileList = "";
		for (Integer position : mSelectedItems) {
			int selectedFamilyId = Integer.parseInt(EntRadioKeyValue.key[position]);		
			mobileList = mobileList.concat(utility.getRequiredContact(contacts, selectedFamilyId).getMobileNumber())
					                     .concat(",");
		}
		callSMS(mobileList);
	}
	
	/**
	 * Shares a plain-text message, invite_sms_1 + family name + newline + family id, with the
	 * recipients placed in the "address" extra.
	 */
	private void callSMS(String mobileList) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra("address", mobileList);  
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_sms_1)
												+ familyName
												+ "\n" 
												+ familyId);	
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}
	
	/**
	 * The family id string is parsed to an int to query that family's contacts. The database
	 * handle is closed in finally on every path.
	 */
	protected void getFamilyDetails() {
		int fid;
		try {
			fid = Integer.parseInt(familyId);
			contacts = db.getAllContacts(fid);
		} catch (SQLException e) {
			db.close();
		} finally {
			db.close();
		}
		
	}	
	
	/**
	 * Builds two parallel comma-separated strings, "Name Surname" entries and ids, from members
	 * with a non-empty mobile number. A comma goes before every entry but the first. Splitting
	 * both keeps index i pointing at the same member. For example, member 3 (Ann Lee, has a
	 * mobile) and member 5 (no mobile) give key ["3"] and value ["Ann Lee"].
	 */
	protected void copyMobileContactsToEntity() {
		String memberNames = "", memberIds = "";
		
		// Reset before the scan so a result from an earlier call cannot carry over.
		isMobileListEmpty = true;
		for (EntContact ct : contacts) {
			// Ensure that only members who has registered mobile numbers are listed to be invited
			if (ct.getMobileNumber() != null && ct.getMobileNumber().compareTo("") != 0) {
				if (!memberNames.equals("")) {
					memberNames = memberNames.concat(",");
					memberIds = memberIds.concat(",");
				}				
				memberNames = memberNames.concat(ct.getName() + " " + ct.getSurname());
				memberIds = memberIds.concat(ct.getID() + "");
				isMobileListEmpty = false;
			}			
		}
						
		// Copy comma-separated strings from memberNames and memberIds into key & value
	    EntRadioKeyValue.key = memberIds.split(",");
	    EntRadioKeyValue.value = memberNames.split(",");
	}	
}
