/*
 * Screen that joins a person from the current family to a member of another family by sending the
 * person's parent pair, the chosen member and both family ids to a web service. The user moves
 * through these steps in order. The relation button picks the person. A daughter or son radio sets
 * fatherId and motherId from that person and their spouse. The family button picks a target
 * family, the member button picks a matching member, and save posts the request. Every dialog
 * choice returns through onPositiveClick, and radioButtonSelection, set just before each dialog
 * opens, tells which step the position belongs to.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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
 * Implementing AlertPositiveListener routes every UtiAlertDialogRadio choice into onPositiveClick;
 * onCheckedChanged does nothing, and the relation is read in onRelationsRadioButtonClicked
 * instead.
 */
public class ActAttachTree extends FragmentActivity implements OnCheckedChangeListener, UtiAlertDialogRadio.AlertPositiveListener {

	protected RadioButton radioDaughter,radioSon;
	protected ArrayList<EntContact> contacts;
	protected UtiDatabaseHandler db;
	protected SharedPreferences sharedPreferences;
	/**
	 * Comes from the intent under extra1; it is sent as familyId on save and passed to
	 * getFamilyParams when the family chooser opens.
	 */
	protected String familyId="";
	/**
	 * Family and member picked in the TREE_BUTTON and MEMBER_BUTTON steps; both ids are sent on
	 * save.
	 */
	protected int attachFamilyId;
	protected int attachFamilyContactId;
	/**
	 * Parent pair set in onRelationsRadioButtonClicked; 0 until a relation is chosen and again
	 * after resetVariables.
	 */
	protected int fatherId =0;
	protected int motherId =0;
	/**
	 * DAUGHTER and SON have the same values as FEMALE and MALE, so callSelectMember compares
	 * relation directly with getIsMale: choosing daughter offers only female members.
	 */
	protected int relation =0; static final int DAUGHTER = 0;static final int SON = 1;
	
	/* 0 - blank 
	   1 - motheroriginalfamilymember List 	
	   2 -Show TreeList of families from TF
	   3 - Show familymember list*/
	private int radioButtonSelection =0;
	
	private final int ORIG_MEMBER_BUTTON=1;
	private final int TREE_BUTTON=2;
	private final int MEMBER_BUTTON=3;
	
	protected static TextView lblRelativeName, lblLinkTo;
	protected static TextView lblDaughterCount,lblSonCount, lblFamilyName, lblFamilyMember;
	private Button btnRelation, btnSelectFamily, btnSelectMember,btnSave;
	protected ArrayList<EntContact> attachedContactList;
	protected RadioGroup radiogroupRelations;
	
	/**
	 * -1 means no usable reply, 1 success, any other value a rejected add; written on the
	 * background thread and read in onPostExecute.
	 */
	protected int success=-1;
	protected int isTreeAdded =0; //to send data back to prev activity
	UtiUtility utility;
	static final int FEMALE = 0;
	static final int MALE = 1;
	EntContact selectedContact;
	/**
	 * selectedContactId holds the id of the person picked in the first step; the child lists and
	 * the parent derivation read it.
	 */
	int cur=0;int position=0; int selectedContactId =0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Set dynamic theme
		UtiUtility.applySharedTheme(this);
		
		db = new UtiDatabaseHandler(this);
		sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		// Contacts of the current family arrive serialized under extra; a missing extra becomes an
		// empty list so the sorting and loops below still run.
		contacts = (ArrayList<EntContact>) getIntent().getSerializableExtra("extra");
		if (contacts == null)
			contacts = new ArrayList<EntContact>();
		familyId = getIntent().getStringExtra("extra1");
		setContentView(R.layout.attach_tree);
		btnRelation = (Button) findViewById(R.id.btnRelation);
		lblRelativeName = (TextView) findViewById(R.id.lblRelative);
		lblLinkTo = (TextView) findViewById(R.id.lblLinkTo);
		radiogroupRelations = (RadioGroup) findViewById(R.id.radiogroupRelations);
		radioDaughter = (RadioButton) findViewById(R.id.radiobuttonDaughter);
		radioSon = (RadioButton) findViewById(R.id.radiobuttonSon);
		btnSelectFamily = (Button) findViewById(R.id.btnSelectFamily);
		lblFamilyName = (TextView) findViewById(R.id.lblFamilyName);
		btnSelectMember = (Button) findViewById(R.id.btnSelectMember);
		lblFamilyMember = (TextView) findViewById(R.id.lblFamilyMember);
		utility = new UtiUtility();
		btnSave = (Button)findViewById(R.id.btnSave);		
		// Runs last because it uses the views looked up above.
		addNewTree();
	}
	
	protected void addNewTree() {		
		btnRelation.setFocusableInTouchMode(true);
		btnRelation.requestFocus();
		// Sorts the caller's list in place with a chained sorter holding one name comparator, so
		// later passes over contacts see it in name order.
		Collections.sort(contacts,new EntContactChainedSorter(new Comparator[] { new EntContactNameSorter().getInstance() }));
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		// callSelectMember hands its own member list to copyContactsToEntity before opening its
		// dialog, so resetVariables reruns this method to hand over the contact list again before
		// a new pick.
		utility.copyContactsToEntity(cloneContacts);

		
		OnClickListener listenerRelative = new OnClickListener() {
			@Override
			public void onClick(View v) { 	
				// Marks the pick as the first step so onPositiveClick treats the returned position
				// as a contact id.
				radioButtonSelection = ORIG_MEMBER_BUTTON;
				FragmentManager manager = getFragmentManager();
				UtiAlertDialogRadio alert = new UtiAlertDialogRadio();						
				Bundle b = new Bundle();
				b.putInt("position", position);
				alert.setArguments(b);
				alert.show(manager, "alert_dialog_radio");
			}
		};
		btnRelation.setOnClickListener(listenerRelative);
	}
		
	@Override
	public void onPositiveClick(int position) {
		if(radioButtonSelection==ORIG_MEMBER_BUTTON) {		
			// The key at the chosen position is parsed as a contact id; if getRequiredContact
			// finds no match, the screen stays as it was.
			selectedContactId = Integer.parseInt(EntRadioKeyValue.key[position]);
			selectedContact = utility.getRequiredContact(contacts, selectedContactId);
			if(selectedContact!=null)
				collateMemberData(selectedContact);
		}
		else if(radioButtonSelection==TREE_BUTTON) {
			int selectedFamilyId = Integer.parseInt(EntRadioKeyValue.key[position]);
			String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY","");
			// Summary fields are split on "_": field 4 equal to "0" leads to the no-admin message,
			// and field 2 is shown as the family name. Only a family you administer is kept.
			String[] separated = utility.getFamilyParamsFromList(familyNameListTemp, ""+selectedFamilyId).split("_");
			if(separated[4].equals("0")) {
				showAlertMessage(getString(R.string.no_admin_message));
			}
			else {
				attachFamilyId = selectedFamilyId;
				lblFamilyName.setText(separated[2]);
				// On SQLException attachedContactList keeps whatever it held before; the database
				// is closed either way.
				try {
					attachedContactList = db.getAllContacts(attachFamilyId);
				} catch (SQLException e) {
					db.close();				
				} finally {
					db.close();				
				}
				// The member step becomes visible only after an administered family has been
				// chosen.
				btnSelectMember.setVisibility(View.VISIBLE);
				lblFamilyMember.setVisibility(View.VISIBLE);
			}
		}
		else if(radioButtonSelection==MEMBER_BUTTON) {
			// Only the label changes here; attachFamilyContactId keeps the id that save will send.
			attachFamilyContactId = Integer.parseInt(EntRadioKeyValue.key[position]);
			EntContact seletedMember = utility.getRequiredContact(attachedContactList, attachFamilyContactId);
			if(seletedMember!=null)
				lblFamilyMember.setText(seletedMember.getName()+" "+seletedMember.getSurname());
		}
	}
	
	/**
	 * Fills the first step's labels and shows the daughter and son choice for the picked person. A
	 * count of 0 leaves its label untouched, so after a reset it stays hidden. The relation button
	 * is then disabled so the person can't change until reset.
	 */
	private void collateMemberData(EntContact selectedContact) {
		lblRelativeName.setText(selectedContact.getName()+" "+selectedContact.getSurname());
		lblLinkTo.setVisibility(View.VISIBLE);
		lblLinkTo.setText((selectedContact.getIsMale() == MALE)?getString(R.string.linkToMale):getString(R.string.linkToFemale));
		radiogroupRelations.setVisibility(View.VISIBLE);
		for(int i=0; i<radiogroupRelations.getChildCount(); i++)
		{
			((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(true); 
			((RadioButton) radiogroupRelations.getChildAt(i)).setVisibility(View.VISIBLE); 
		}
		radiogroupRelations.setOnCheckedChangeListener(this);	
		//find daughter count 
		lblDaughterCount = (TextView) findViewById(R.id.lblDaughterCount);
		int daughterCount = getDaughterCount(selectedContact.getID());
		if(daughterCount>0)
		{
			lblDaughterCount.setVisibility(View.VISIBLE);
			lblDaughterCount.setText(""+daughterCount);
			lblDaughterCount.setPaintFlags(lblDaughterCount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);			
		}
		
		//find son count
		lblSonCount = (TextView) findViewById(R.id.lblSonCount);
		int sonCount = getSonCount(selectedContact.getID());
		if(sonCount>0)
		{
			lblSonCount.setVisibility(View.VISIBLE);
			lblSonCount.setText(""+sonCount);
			lblSonCount.setPaintFlags(lblSonCount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}		
		btnRelation.setEnabled(false);
		btnSelectFamily.setEnabled(true);
	}
	
	/**
	 * Counts female contacts whose father or mother id equals id, over the list from
	 * getDistinctCloneContactList. Example: for id 7, two females with fatherId 7 and one male
	 * with motherId 7 give 2 here and 1 from getSonCount.
	 */
	private int getDaughterCount(int id) {
		int fCount = 0;  
		ArrayList<EntContact>filterList = utility.getDistinctCloneContactList(contacts);
		if(filterList!=null) {
			for (EntContact ct : filterList) {
				if (ct.getIsMale() == FEMALE)
				{
					if(ct.getFatherId()==id || ct.getMotherId() == id )
					{				
						fCount++;						
					}
				}
			}
		}
		return fCount;
	}

	/**
	 * Same walk as getDaughterCount with MALE in place of FEMALE.
	 */
	private int getSonCount(int id) {
		int fCount = 0; 
		ArrayList<EntContact>filterList = utility.getDistinctCloneContactList(contacts);
		if(filterList!=null) {
			for (EntContact ct : filterList) {
				if(ct.getIsMale() == MALE)
				{
					if(ct.getFatherId()==id || ct.getMotherId()==id)
					{
						fCount++;
						
					}
				}
			}
		}
		return fCount;
	}

	/**
	 * Builds the names of the selected person's daughters, one per line, using selectedContactId
	 * rather than a parameter, and shows them in a plain dialog; with no match the message is
	 * empty.
	 */
	public void callCalculateDaughterCount(View v) {
		String daughter = "";
		ArrayList<EntContact>filterList = utility.getDistinctCloneContactList(contacts);
		if(filterList!=null) {
			for (EntContact ct : filterList) {
				if (ct.getIsMale() == FEMALE)
				{
					if(ct.getFatherId()==selectedContactId || ct.getMotherId() == selectedContactId )
					{				
						daughter = daughter.concat(ct.getName()).concat("\n");						
					}
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(daughter)
     		   .show();
	}
	
	/**
	 * Son counterpart of callCalculateDaughterCount, filtered on MALE.
	 */
	public void callCalculateSonCount(View v) {
		String son="";
		ArrayList<EntContact>filterList = utility.getDistinctCloneContactList(contacts);
		if(filterList!=null) {
			for (EntContact ct : filterList) {
				if(ct.getIsMale() == MALE)
				{
					if(ct.getFatherId()==selectedContactId || ct.getMotherId()==selectedContactId)
					{
						son = son.concat(ct.getName()).concat("\n");
					}
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(son)
		   	   .show();
	}
			
	/**
	 * Records daughter or son, then takes the parent pair from the picked person and their spouse.
	 * Example: a male with id 12 and spouse 15 gives fatherId 12 and motherId 15; a female with id
	 * 12 and spouse 15 gives motherId 12 and fatherId 15.
	 */
	public void onRelationsRadioButtonClicked(View view){
		boolean checked = ((RadioButton) view).isChecked();
		switch(view.getId()) {
		case R.id.radiobuttonDaughter:
			if (checked)
				relation = DAUGHTER;
			break;
		case R.id.radiobuttonSon:
			if (checked)
				relation = SON;
			break;				
		}
		// Both relations lead to the same parent pair; relation itself only steers the gender
		// filter in callSelectMember.
		for(EntContact ct:contacts) {		
			if(selectedContactId == ct.getID()) {
				if(relation == DAUGHTER || relation == SON) {
					if (ct.getIsMale() == MALE) {
						fatherId = selectedContactId;
						motherId = ct.getSpouseId();						
					} 
					else {
						motherId = selectedContactId;
						fatherId = ct.getSpouseId();					
					}
				}
			}
		}
		btnSelectFamily.setVisibility(View.VISIBLE);
		// The radios are disabled so relation, and with it the member filter, stays fixed until
		// resetVariables enables them again.
		for(int i=0; i<radiogroupRelations.getChildCount(); i++)
		{((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(false); }				
		enableAll();
	}
	
	/**
	 * An empty summary, or one with no comma, shows the no-admin message. Otherwise the family
	 * chooser opens through getFamilyParams, and its choice returns to onPositiveClick as the
	 * TREE_BUTTON step.
	 */
	public void callSelectFamily(View v)
	{
		String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY","");
		if(!familyNameListTemp.equals(""))
		{
			if(!familyNameListTemp.contains(","))
			{
				showAlertMessage(getString(R.string.no_admin_message));
			}
			else{
				radioButtonSelection = TREE_BUTTON;
					FragmentManager manager = getFragmentManager();
					utility.getFamilyParams(manager, familyNameListTemp, false, familyId);
			}			
		}
		else{
			showAlertMessage(getString(R.string.no_admin_message));
		}		
	}
	
	/**
	 * Needs attachedContactList from the family step. Offers members whose gender equals relation,
	 * who have neither a father nor a mother id, and who pass the check on the first character of
	 * their relations string.
	 */
	public void callSelectMember(View v)
	{
		radioButtonSelection = MEMBER_BUTTON;
		//Copy only the same gender members 
		ArrayList<EntContact> genderContacts = new ArrayList<EntContact>(); 
		for(EntContact ct:attachedContactList) {
			if(ct.getIsMale() == relation) {
				if(ct.getFatherId()==0 && ct.getMotherId()==0 && ct.getRelations().charAt(0)!=0x01) {
					genderContacts.add(ct);
				}
			}
		}
		
		// With no candidate, the no-member message is shown and save stays hidden.
		if(genderContacts.size()!=0) {
			utility.copyContactsToEntity(genderContacts);		
			FragmentManager manager = getFragmentManager();
			UtiAlertDialogRadio alert = new UtiAlertDialogRadio();						
			Bundle b = new Bundle();
			b.putInt("position", position);
			alert.setArguments(b);
			alert.show(manager, "alert_dialog_radio");		
			// Save appears as soon as the member dialog opens, before a member has been picked.
			btnSave.setVisibility(View.VISIBLE);
		}
		else{
			showAlertMessage(getString(R.string.no_member_message));
		}
	} 
	
	private void enableAll() {
		((Button) findViewById(R.id.btnCancel)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnReset)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Save is disabled while the request runs so a second tap can't start another; onPostExecute
	 * enables it again.
	 */
	public void callAttachTree(View view) {	
		btnSave.setEnabled(false);		
		new insertAttachTree().execute();
	} 
	
	/**
	 * Same reset as the method below, reachable from a View callback.
	 */
	public void resetVariables(View view) {
		resetVariables();
	}
	
	/**
	 * Returns the screen to the first step. It clears the parent pair, relation, result code and
	 * labels, and hides the later steps. It enables the relation radios and button again and
	 * reruns addNewTree.
	 */
	protected void resetVariables() {
		fatherId =0;
		motherId =0;
		relation =0;	
		success =-1;
		position=0;
		((Button) findViewById(R.id.btnCancel)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btnReset)).setVisibility(View.INVISIBLE);
		btnSave.setVisibility(View.INVISIBLE);
		btnSelectFamily.setVisibility(View.INVISIBLE);
		btnSelectMember.setVisibility(View.INVISIBLE);		
		lblRelativeName.setText(null);
		lblFamilyName.setText(null);
		lblFamilyMember.setText(null);
		radiogroupRelations.clearCheck();
		btnRelation.setEnabled(true);
		for(int i=0; i<radiogroupRelations.getChildCount(); i++)
		{((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(true); }
		radiogroupRelations.setVisibility(View.INVISIBLE);
		lblLinkTo.setVisibility(View.INVISIBLE);
		selectedContact = null;
		lblDaughterCount.setVisibility(View.INVISIBLE);
		lblSonCount.setVisibility(View.INVISIBLE);
		addNewTree();
	}
	
	/**
	 * The OK button's listener is empty, so OK only closes the dialog.
	 */
	public void showAlertMessage(String message) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {	    	
			@Override
			public void onClick(DialogInterface dialog, int which) {		}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setMessage(message).setNeutralButton(getString(R.string.ok), dialogClickListener).show();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}

	/**
	 * Home and back both go through the exit confirmation instead of closing at once.
	 */
	public void callHome(View view) {
		navigateToManageFamily();
	}
	
	@Override
	public void onBackPressed() { 
		navigateToManageFamily();
	}
	
	/**
	 * Asks before leaving: yes returns isTreeAdded under extra2 with RESULT_OK and finishes, no
	 * keeps the screen open.
	 */
	private void navigateToManageFamily() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
					//return the result to the calling activity
		        	Intent returnIntent = new Intent();
		        	returnIntent.putExtra("extra2",isTreeAdded);
		        	setResult(RESULT_OK,returnIntent);
		        	finish();
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_screen)).setPositiveButton(getString(R.string.yes), dialogClickListener)
		    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
	}
	
	/**
	 * Sends the attach request off the UI thread behind a progress dialog that can't be cancelled,
	 * then reports the outcome from the activity's success field.
	 */
	class insertAttachTree extends AsyncTask<String, String, String> {
    	private ProgressDialog pDialog;
    	/**
         * Before starting background thread Show Progress Dialog
         * */
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pDialog = new ProgressDialog(ActAttachTree.this,R.style.Theme_Dialog);
    		pDialog.setMessage(getString(R.string.add_progress));
    		pDialog.setIndeterminate(false);
    		pDialog.setCancelable(false);
    		pDialog.show();
    	}
    	@Override
    	protected String doInBackground(String... args) {
    		// The five values are read from the activity fields when the task runs and are sent as
    		// form pairs.
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("attachFamilyContactId", attachFamilyContactId+""));
    		params.add(new BasicNameValuePair("familyId", familyId+""));
    		params.add(new BasicNameValuePair("attachFamilyId", attachFamilyId+""));
    		params.add(new BasicNameValuePair("fatherId", fatherId+""));
    		params.add(new BasicNameValuePair("motherId", motherId+""));    		     		    		
    		
    		UtiServiceHandler sh = new UtiServiceHandler();
    		String jsonStr= sh.makeServiceCall(UtiUtility.extURLAttachTree, UtiUtility.POST,params);
    		// Checking for SUCCESS TAG
    		success = -1;
    		try {
    			if(jsonStr.compareTo("")!=0) { 
    				JSONObject jsonObj = new JSONObject(jsonStr);
    				// When the response is empty or not valid JSON, success stays -1, which
    				// onPostExecute reports as an internet error.
    				success = jsonObj.getInt("success");		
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
    		pDialog.dismiss();
    		AlertDialog.Builder builder = new AlertDialog.Builder(ActAttachTree.this);
    		btnSave.setEnabled(true);
    		// On 1 the caller's result flag is set and the screen is reset for another attach; -1
    		// means no reply or an unreadable one; any other value shows the add error.
    		if(success==1)
    		{
    			isTreeAdded =1;// added successfully
    			builder.setMessage(getString(R.string.add_success)).show();    			
    			resetVariables();
    		}
    		else if(success==-1) {
    			builder.setMessage(getString(R.string.internet_error)).show();
    		}
    		else
    		{
    			builder.setMessage(getString(R.string.add_error)).show();
    		}
    	}
	}
}
