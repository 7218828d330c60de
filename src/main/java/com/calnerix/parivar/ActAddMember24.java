/*
 * Adds one member to a family tree: either the first member, or one linked to an existing member
 * as father, mother, spouse, son or daughter, or matched as spouse to a candidate from the
 * family's own list. onCreate loads the family's contacts from the local database, and
 * processTheData shows the first-member layout when that list is empty and the linking layout
 * otherwise. In the linking layout the member to link to comes from the intent or from a radio
 * dialog answered through onPositiveClick. collateMemberData then limits which relations are
 * offered, and onRelationsRadioButtonClicked fills the parent, child and spouse ids kept in
 * fields. callAddMember validates the form and starts insertMember, which posts those fields,
 * replaces contacts with the server's list and resets the screen for the next member; callHome and
 * the back key both lead to a confirmation that returns isMemberAdded.
 */
package com.calnerix.parivar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the radio dialog's positive listener so onPositiveClick receives the chosen index,
 * and the RadioGroup listener whose callback is empty; both radio groups register this activity.
 */
public class ActAddMember24 extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Contacts of the family, loaded in getFamilyData and replaced by the server's list after each
	 * successful insert; an empty list makes processTheData use the first-member layout.
	 */
	protected ArrayList<EntContact> contacts;
	protected String name = "";
	protected String surname = "";
	protected String info = "";
	
	/**
	 * Gender codes as stored on contacts and sent to the server; gender stays -1 until a choice is
	 * made, and callAddMember rejects -1 unless a spouse match is being sent.
	 */
	static final int MALE = 1;
	static final int FEMALE = 0;
	protected int gender = -1;
	
	/**
	 * Values of relation, set in onRelationsRadioButtonClicked; relation starts at 0, which equals
	 * FATHER.
	 */
	static final int FATHER = 0;
	static final int MOTHER = 1;
	static final int DAUGHTER = 2;
	static final int SPOUSE = 3;
	static final int SON = 5;

	/**
	 * Ids of the new member's father, mother and spouse, filled by the relation handler and posted
	 * as they are; 0 means none.
	 */
	protected int fatherId = 0;
	protected int motherId = 0;
	protected int isMarried = 0;
	protected int spouseId = 0;
	protected String address = "";
	/**
	 * These dates are static, so they outlive a single instance. onCreate and resetVariables set
	 * them back to null.
	 */
	protected static Date birthDate = null;
	/**
	 * Filled from the other parent or from the spouse when a relation is chosen; callAddMember
	 * uses it when the marriage field still shows the placeholder.
	 */
	protected static Date marriageDate = null;
	protected String mobileNumber = "";
	protected String landlineNumber = "";
	protected String email = "";
	protected int isNoMore = 0;
	protected static Date deathDate = null;	
	/**
	 * Id of the linked member when the new member is added as their father or mother; 0 otherwise.
	 */
	protected int childId = 0;
	protected int relation = 0;
	protected String familyId = "";
	
	protected int parentId = 0;	
	/**
	 * Result code from the server: 1 added, -1 no usable reply, any other value a refusal;
	 * onPostExecute picks its message from it.
	 */
	protected int success = -1;
	/**
	 * Set to 1 after any successful insert and never cleared by resetVariables, so the result
	 * returned on leaving tells whether this screen added anyone.
	 */
	protected int isMemberAdded = 0;
	static final int DATE_DIALOG_BIRTH = 1;
	static final int DATE_DIALOG_MARRIAGE = 2;
	static final int DATE_DIALOG_DEATH = 3;
	/**
	 * Date strings as posted; "0000-00-00" is what goes out when no date was given, while
	 * "yyyy-MM-dd" is the placeholder text shown in the empty fields.
	 */
	String stringBirth = "0000-00-00";
	String stringMarriage = "0000-00-00";	
	String stringDeath = "0000-00-00";
	
	//Identifies why the alert dialog radio box was opened.
	private int memberSelectionReason = 0;//0 for none and continue  1 for relation 2 for inter family
	
	/**
	 * Values for memberSelectionReason; onPositiveClick does nothing for any other value,
	 * including the initial 0.
	 */
	private final int SELECT_RELATIVE = 1;
	private final int SELECT_SPOUSE = 2;
	EntContact selectedContact;
	//selectedContact points to the selected contact on both cases: relation and inter family.
	
	int position = 0;
	/**
	 * Id of the member being linked to, set from the intent or from the dialog; the child and
	 * spouse listings and the relation handler look the member up by it.
	 */
	int selectedContactId = 0;

	/**
	 * Decides which layout processTheData shows and which views resetVariables may touch, since
	 * the relation views are only looked up in the linking layout.
	 */
	Boolean isFirstMember = true;//Addition of the 1st member
	
	/**
	 * Static labels, reassigned by processTheData each time a layout is set.
	 */
	protected static TextView lblBirth;
	protected static TextView lblRelativeName;
	protected static TextView lblLinkTo;
	protected static TextView lblMarriage;
	protected static TextView lblDeath;
	private CheckBox chkIsNoMore;
	
	protected RadioGroup radiogroupRelations;
	protected RadioButton radioFather;
	protected RadioButton radioMother;
	protected RadioButton radioSpouse;
	protected RadioButton radioDaughter;
	protected RadioButton radioSon;	
	
	protected RadioGroup radioGroupGender;
	
	private Button btnRelation;
	private Button btnInterFamily;
	private Button btnAddressBook;
	    
	/**
	 * Set by onActivityResult from the picker and read by retrieveContactName and
	 * retrieveContactNumber, which must run after it.
	 */
	private Uri uriContact;
    private static final int CONTACT_PICKER_RESULT = 1001;
    
    TextView lblSpouseCount;
    
    /**
     * Nonzero when the member picked in the spouse dialog is sent as interFamilyId; callAddMember
     * then skips the name and gender check, and resetVariables sets it back to 0.
     */
    protected int interFamilyId = 0;
    protected int interFamilyGender = 0;
    
    UtiUtility utility;
    UtiDatabaseHandler databaseHandler;

	/**
	 * familyId must be read before getFamilyData, which parses it; a contact passed under "extra2"
	 * makes addNewMember go straight to collateMemberData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		
		this.familyId = this.getIntent().getStringExtra("extra1");
		// The dates are static: none taken over on an earlier, abandoned screen carries over.
		birthDate = marriageDate = deathDate = null;
		// On a database error contacts stays null, which the check below turns into an empty list
		// and so into the first-member layout.
		getFamilyData();		
		
		if(contacts == null){
			contacts = new ArrayList<>();
		}

		this.familyId = getIntent().getStringExtra("extra1");
		// Optional member to link to, passed by the caller; when present the relative dialog is
		// skipped.
		selectedContact=(EntContact) this.getIntent().getSerializableExtra("extra2");
		if (selectedContact != null){
			selectedContactId = selectedContact.getID();
		}
		
		processTheData();
		
	}	
	
	/**
	 * Chooses the layout from contacts and binds the views; it runs again after the first member
	 * is saved so the screen turns into the linking layout.
	 */
	private void processTheData(){
		
		if((contacts != null)&&(contacts.size() != 0)){
			setContentView(R.layout.add_member_24);
			isFirstMember = false;
			
			btnRelation   = (Button) findViewById(R.id.btnRelation);	
			btnInterFamily = (Button) findViewById(R.id.btnInterFamily);
			btnAddressBook = (Button) findViewById(R.id.btnAddressBook);			
			lblRelativeName = (TextView) findViewById(R.id.lblRelative);
			lblLinkTo = (TextView) findViewById(R.id.lblLinkTo);
			
			radiogroupRelations  = (RadioGroup) findViewById(R.id.radiogroupRelations);
			radioFather  = (RadioButton) findViewById(R.id.radiobuttonFather);
			radioMother  = (RadioButton) findViewById(R.id.radiobuttonMother);
			radioSpouse  = (RadioButton) findViewById(R.id.radiobuttonSpouse);
			radioDaughter  = (RadioButton) findViewById(R.id.radiobuttonDaughter);
			radioSon  = (RadioButton) findViewById(R.id.radiobuttonSon);
		}else{
			setContentView(R.layout.add_member_first_24);
			isFirstMember = true;
			
			radioGroupGender  = (RadioGroup) findViewById(R.id.radiogroupGender);
			radioGroupGender.setOnCheckedChangeListener(this);
		}
		
		utility = new UtiUtility();
		lblBirth = (TextView) findViewById(R.id.lblBirthdate);
		// The placeholder text doubles as the empty value: callAddMember and doInBackground both
		// turn "yyyy-MM-dd" into "0000-00-00".
		etBirth  = (EditText) findViewById(R.id.txtBirthdate);
		etBirth.setText("yyyy-MM-dd");
		
		lblMarriage = (TextView) findViewById(R.id.lblMarriagedate);
		etMarriage = (EditText) findViewById(R.id.txtMarriageAnniversarydate);
		etMarriage.setText("yyyy-MM-dd");
		
		lblDeath = (TextView) findViewById(R.id.lblDeathdate);
		etDeath = (EditText) findViewById(R.id.txtDeathdate);
		etDeath.setText("yyyy-MM-dd");
		
		etName = (EditText) findViewById(R.id.txtName);		
		etSurname = (EditText) findViewById(R.id.txtSurname);
		etInfo = (EditText) findViewById(R.id.txtInfo);
		etAddress = (EditText) findViewById(R.id.txtAddress);
		etMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);
		etLandlineNumber = (EditText) findViewById(R.id.txtLandlineNumber);
		etEmail = (EditText) findViewById(R.id.txtEmail);
		btnSave   =  (Button) findViewById(R.id.btnSave);
		
		// Formats marriageDate for display and for the posted marriage string.
		formatter = new SimpleDateFormat("yyyy-MM-dd"); 
		addListenerOnChkIsNoMore();
		
		
		// Only the linking layout has the relation and inter-family buttons that addNewMember
		// wires.
		if (isFirstMember == false) {
			addNewMember();
		}
	}
	
	/**
	 * Wires the relation and inter-family buttons. With a member already selected it shows the
	 * relation choices at once; otherwise the relation button opens a radio dialog over the
	 * family. It is called again after each reset so the sort and the listeners are refreshed.
	 */
	protected void addNewMember(){
		
		if(selectedContact != null){
			//A contact is already selected: begin linking to it directly
			collateMemberData(selectedContact);
		}else{
			
			//By default, from add member home, focus is not set to button relation. Have to explicitly get focus to avoid painting two button.
			btnRelation.setFocusableInTouchMode(true);
			btnRelation.requestFocus();			
			// Sorts contacts in place by name, so later code that walks contacts sees this order;
			// the distinct clone list handed to copyContactsToEntity follows the same order.
			Collections.sort(contacts,new EntContactChainedSorter(new Comparator[]{new EntContactNameSorter().getInstance()}));			
			ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(this.contacts);			
			utility.copyContactsToEntity(cloneContacts);
			// Marks the dialog as a relative pick so onPositiveClick passes the chosen member to
			// collateMemberData.
			View.OnClickListener listenerRelative = new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					//Let the user select a family member from the radio box
					memberSelectionReason = SELECT_RELATIVE;
                    FragmentManager manager = getFragmentManager();
                    UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
                    Bundle b=new Bundle();
                    b.putInt("position", position);
                    alert.setArguments(b);
                    alert.show(manager, "alert_dialog_radio");
				}
			};
			
			btnRelation.setOnClickListener(listenerRelative);
			
		}
		
		// The inter-family button is made visible only by the Spouse choice and by the no-match
		// branch below, both after a member is selected, so selectedContact is set when this runs
		// and its name fills the question.
		View.OnClickListener listenerInterFamily = new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				DialogInterface.OnClickListener dialogClickListenerIntra = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
				    	case DialogInterface.BUTTON_POSITIVE:

				    		ArrayList<EntContact> unmarriedContacts = new ArrayList<>();
				    		// Candidates are taken relative to selectedContact, the member the new
				    		// spouse would be joined to.
				    		getUnmarriedElements(contacts,unmarriedContacts, selectedContact);
				    		// An empty candidate list shows the matching error instead of an empty
				    		// dialog.
				    		if (!unmarriedContacts.isEmpty()){

					    		// The candidates replace the dialog entries; onPositiveClick still
					    		// looks the chosen id up in the full contacts list.
					    		Collections.sort(unmarriedContacts,new EntContactChainedSorter(new Comparator[]{new EntContactNameSorter().getInstance()}));			
								utility.copyContactsToEntity(unmarriedContacts);
								
								// Marks this as a spouse pick, so onPositiveClick sends the member
								// at once instead of showing relation choices.
								memberSelectionReason = SELECT_SPOUSE;
				                FragmentManager manager = getFragmentManager();
				                UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
				                Bundle b=new Bundle();
				                b.putInt("position", position);
				                alert.setArguments(b);
				                alert.show(manager, "alert_dialog_radio");
				    		}else{
				    			AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember24.this);
				    			builder.setMessage(getString(R.string.matching_error)).show();
				    			btnInterFamily.setVisibility(View.VISIBLE);
				    		}
				            break;
				            
				    	case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				    	}					
					
					}
				};
		        AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember24.this);
	            
		        String interFamilyMessage = getString(R.string.interFamily_message1) + " "+
					selectedContact.getName() + " " +
					selectedContact.getSurname() +
					getString(R.string.interFamily_message2) + "\n";
		        
		        builder.setMessage(interFamilyMessage).setPositiveButton(getString(R.string.yes), dialogClickListenerIntra)
				.setNegativeButton(getString(R.string.no), dialogClickListenerIntra).show();
			}
		};
	
		btnInterFamily.setOnClickListener(listenerInterFamily);
	}
	
	/**
	 * Collects clones of the members that could be matched with sc: opposite gender, neither
	 * parent nor child of sc, and within one generation step of sc judged by the first character
	 * of each relation string. sc itself is never added because its gender equals its own. Clones
	 * are added, so sorting the result leaves contacts unchanged; nothing is added when contacts
	 * is null.
	 */
	protected void getUnmarriedElements(ArrayList<EntContact> contacts, ArrayList<EntContact> unmarriedContacts, EntContact sc){
	
		if(contacts != null){
			// Relation strings are built on demand: when sc has none, createRelationString is run
			// over the whole list from the root found for sc.
			if (sc.getRelations()==null){
				int ctRootId = utility.getRootId(contacts, sc);
				EntContact ctRoot = utility.getRequiredContact(contacts, ctRootId);
				if(ctRoot != null){
					databaseHandler = new UtiDatabaseHandler(ActAddMember24.this);
					databaseHandler.createRelationString(contacts, ctRoot, 0, 1, 1, "");
				}
			}
			
			for(EntContact ct : contacts){
				// Example: with sc's relation string starting with '3', members starting with '2',
				// '3' or '4' pass, compared as char codes; members without a relation string are
				// dropped.
				if(
					(ct.getIsMale() != sc.getIsMale())
					&& (ct.getFatherId() != sc.getID())
					&& (ct.getMotherId() != sc.getID())
					&& (sc.getFatherId() != ct.getID())
					&& (sc.getMotherId() != ct.getID())						
					&&(sc.getRelations() != null)
					&&(ct.getRelations() != null)
					&&(Math.abs(sc.getRelations().charAt(0) - ct.getRelations().charAt(0)) <= 1)
				){
					//It is an existing family: RelationString should be not null
					EntContact cnB = ct.clone();
					unmarriedContacts.add(cnB);
				}
			}
		}
	}

	/**
	 * Opens the system contact picker if READ_CONTACTS is already granted; otherwise the
	 * permission is requested and onRequestPermissionsResult opens the picker once it is granted.
	 */
	public void selectMemberFromAddress(View v){
		if(isAddressbookPermissionGranted()) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
	}

	/**
	 * Below Android 6.0 permissions are granted at install, so true is returned; from 6.0 a
	 * missing grant triggers a request with code 1 and returns false.
	 */
	public boolean isAddressbookPermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
				return false;
			}
		}else{
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT: {
				uriContact = data.getData();
				String contactName = retrieveContactName();
				String contactNumber = retrieveContactNumber();
				etName.setText(contactName);
				etMobileNumber.setText(contactNumber);
			}
			break;
			}
		}
	}

	/**
	 * Two queries: the picked URI gives the contact _ID, then the phone table is searched for that
	 * id with type mobile. Only the first row of each is read; with no mobile number it returns
	 * null, and with no id row the search uses an empty id.
	 */
	private String retrieveContactNumber() {
		String contactID="";
		String contactNumber = null;
		
		Cursor cursorID = getContentResolver().query(uriContact, 
				new String[]{ContactsContract.Contacts._ID},    
				null, null, null);
		if (cursorID.moveToFirst()) 
			contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
		cursorID.close();
		
		// The id goes in as a bound argument, while the mobile type constant is joined into the
		// selection text.
		Cursor cursorPhone = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {Phone.NUMBER},
				Phone.CONTACT_ID +" = ? AND "+Phone.TYPE+" = "+Phone.TYPE_MOBILE,
				new String[]{contactID},
				null);
		if (cursorPhone.moveToFirst()) 
			contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(Phone.NUMBER));
		cursorPhone.close();
		
		return contactNumber;
	}
	
	/**
	 * Reads DISPLAY_NAME from the first row of the picked URI; null when the cursor is empty.
	 */
	private String retrieveContactName() {
		String contactName = null;
		
		Cursor cursor = getContentResolver().query(uriContact, null, null, null, null);
		
		if (cursor.moveToFirst()) 
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		cursor.close();
		
		return contactName;		
	}	
	
	/**
	 * The dialog index is turned into a contact id through EntRadioKeyValue.key and the contact is
	 * then found in contacts; an id not found there ends the handler with no change.
	 */
	@Override
	public void onPositiveClick(int position) {
		//User has made a selection in AlterDialogRadio and clicked ok.
		//The selection is for relation with a family member OR a family member to join a family
		selectedContactId = Integer.parseInt(EntRadioKeyValue.key[position]);
		
		selectedContact = utility.getRequiredContact(contacts, selectedContactId);
		if (selectedContact != null){

			if(memberSelectionReason == SELECT_RELATIVE){
				collateMemberData(selectedContact);
			}else if(memberSelectionReason == SELECT_SPOUSE ){
				// For a spouse pick the entry fields are hidden and insertMember starts without
				// going through callAddMember, so the post carries whatever the other fields
				// already hold together with interFamilyId.
				interFamilyId = selectedContact.getID();			
				((TextView) findViewById(R.id.lblName)).setVisibility(View.INVISIBLE);
				etName.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblSurname)).setVisibility(View.INVISIBLE);
				etSurname.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblInfo)).setVisibility(View.INVISIBLE);
				etInfo.setVisibility(View.INVISIBLE);
				etBirth.setVisibility(View.INVISIBLE);
				etMarriage.setVisibility(View.INVISIBLE);
				chkIsNoMore.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblAddress)).setVisibility(View.INVISIBLE);
				etAddress.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblMobile)).setVisibility(View.INVISIBLE);
				etMobileNumber.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblLandline)).setVisibility(View.INVISIBLE);
				etLandlineNumber.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblEmail)).setVisibility(View.INVISIBLE);
				etEmail.setVisibility(View.INVISIBLE);				
				
				new insertMember().execute();
			}
		}
	}
	
	/**
	 * Shows the chosen member and limits which relations are offered. Example: a member with
	 * spouseId 7 whose spouse has a father loses Father, Mother and Spouse; if two contacts name
	 * the member as spouse, Son and Daughter are hidden too. Surname and address are prefilled,
	 * and the relation button stays disabled until reset.
	 */
	private void collateMemberData(EntContact selectedContact){
		String str = selectedContact.getName()+ " " +selectedContact.getSurname();
		lblRelativeName.setText(str);		
		lblLinkTo.setVisibility(View.VISIBLE);
		lblLinkTo.setText(selectedContact.getIsMale() == MALE ? getString(R.string.linkToMale) : getString(R.string.linkToFemale));

		//Remember gender of the linked member.
		interFamilyGender = selectedContact.getIsMale();
		
		radiogroupRelations.setVisibility(View.VISIBLE);
		for (int i = 0; i < radiogroupRelations.getChildCount(); i++) {
			((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(true);
			((RadioButton) radiogroupRelations.getChildAt(i)).setVisibility(View.VISIBLE);
		}
		// The listener registered here is this activity's empty onCheckedChanged; the relation
		// choice itself is handled by onRelationsRadioButtonClicked.
		radiogroupRelations.setOnCheckedChangeListener(this);
		
		// The Spouse button is relabelled to the gender opposite the member's.
		radioSpouse.setText(selectedContact.getIsMale() == MALE ? getString(R.string.wife) : getString(R.string.husband));
		
		//Daughter count
		TextView lblDaughterCount =(TextView) this.findViewById(R.id.lblDaughterCount);
		// Each count is shown underlined only when above zero; the callCalculate methods list the
		// names behind it.
		int daughterCount = getDaughterCount(selectedContact.getID());
		if(daughterCount > 0){
			lblDaughterCount.setVisibility(View.VISIBLE);
	        lblDaughterCount.setText(""+daughterCount);
	        lblDaughterCount.setPaintFlags(lblDaughterCount.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		}
        
        TextView lblSonCount =(TextView) this.findViewById(R.id.lblSonCount);
        int sonCount = getSonCount(selectedContact.getID());
		if(sonCount > 0){
			lblSonCount.setVisibility(View.VISIBLE);
			lblSonCount.setText(""+sonCount);
			lblSonCount.setPaintFlags(lblSonCount.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		}
  
		//Spouse count
		lblSpouseCount =(TextView) this.findViewById(R.id.lblSpouseCount);
        int spouseCount = getSpouseCount(selectedContact.getID());
		if(spouseCount > 0){
			lblSpouseCount.setVisibility(View.VISIBLE);
			lblSpouseCount.setText(""+spouseCount);
			lblSpouseCount.setPaintFlags(lblSpouseCount.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		}		
		
		//If spouse has parents, donot add selected contact as father or mother
		boolean spouseHasParents = false;
		if (selectedContact.getSpouseId()!= 0){
			EntContact spouseCt = utility.getRequiredContact(contacts, selectedContact.getSpouseId());
			if ((spouseCt != null)&&(spouseCt.getFatherId()!=0 || spouseCt.getMotherId()!=0)) {
				spouseHasParents = true;
			}
			// Spouse is hidden when the member's spouse already has parents, or when the member
			// has no parents recorded.
			if( (spouseHasParents == true)||(selectedContact.getFatherId()==0 && selectedContact.getMotherId()==0)){
				radioSpouse.setVisibility(View.INVISIBLE);
				lblSpouseCount.setVisibility(View.INVISIBLE);
			}
			//With more than one spouse, children cannot be added here
			if(spouseCount > 1){
				radioDaughter.setVisibility(View.INVISIBLE);
				radioSon.setVisibility(View.INVISIBLE);
				lblSonCount.setVisibility(View.INVISIBLE);
				lblDaughterCount.setVisibility(View.INVISIBLE);					
			}
		}
				
		// A parent slot already filled is not offered again, and neither parent is offered when
		// the spouse has parents.
		if(selectedContact.getFatherId()!=0 || spouseHasParents){
			radioFather.setVisibility(View.INVISIBLE);
		}
		if(selectedContact.getMotherId()!=0 || spouseHasParents){
			radioMother.setVisibility(View.INVISIBLE);
		}
		
		//For ease of user
		etSurname.setText(selectedContact.getSurname());
		((EditText) findViewById(R.id.txtAddress)).setText(
				selectedContact.getAddress());
		
		btnRelation.setEnabled(false);
	}
	
	
	/**
	 * Counts daughters over the distinct clone list, matching id against either parent;
	 * getSonCount below is the same test for sons.
	 */
	private int getDaughterCount(int id){
		int count = 0;
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if(cloneContacts != null){
			for(EntContact ct : cloneContacts){				
				if(ct.getIsMale() == FEMALE && (ct.getFatherId() == id || ct.getMotherId() == id)){
					count++;
				}			
			}
		}
		return count;
	}
	
	private int getSonCount(int id){
		int count = 0;
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if(cloneContacts != null){
			for(EntContact ct : cloneContacts){
				if(ct.getIsMale() == MALE && (ct.getFatherId() == id || ct.getMotherId() == id)){
					count++;
				}			
			}
		}
		return count;
	}	
	
	/**
	 * Lists the names of the daughters of selectedContactId one per line in a dialog, which is
	 * empty when there are none.
	 */
	public void callCalculateDaughterCount(View v){
		String daughter = "";
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if(cloneContacts != null){
			for(EntContact ct : cloneContacts){				
				if(ct.getIsMale() == FEMALE && (ct.getFatherId() == selectedContactId || ct.getMotherId() == selectedContactId)){
					daughter = daughter.concat(ct.getName()).concat("\n");
				}			
			}
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(daughter).show();
	}

	/**
	 * Same listing as for daughters, for sons of selectedContactId.
	 */
	public void callCalculateSonCount(View v){
		String son = "";
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if(cloneContacts != null){
			for(EntContact ct : cloneContacts){				
				if(ct.getIsMale() == MALE && (ct.getFatherId() == selectedContactId || ct.getMotherId() == selectedContactId)){
					son = son.concat(ct.getName()).concat("\n");
				}			
			}
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(son).show();			
	}	
	
	/**
	 * Counts contacts whose spouseId is id, walking contacts directly rather than the distinct
	 * clone list used for children; a count above 1 hides the child options in collateMemberData.
	 */
	private int getSpouseCount(int id){
		int count = 0;
		if(contacts != null){
			for(EntContact ct : contacts){				
				if(ct.getSpouseId() == id){
					count++;
				}			
			}
		}
		return count;
	}
	
	/**
	 * Lists the names of all contacts whose spouseId equals selectedContactId, one per line.
	 */
	public void callCalculateSpouseCount(View v){
		String spouse = "";
		if(contacts != null){
			for(EntContact ct : contacts){				
				if(ct.getSpouseId() == selectedContactId){
					spouse = spouse.concat(ct.getName()).concat("\n");
				}			
			}
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(spouse).show();
	}
	
	/**
	 * Shows the whole entry form and its buttons once a relation is chosen; the death field stays
	 * as the no-more checkbox left it.
	 */
	private void enableAll(){
		((TextView) findViewById(R.id.lblName)).setVisibility(View.VISIBLE);
		etName.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblSurname)).setVisibility(View.VISIBLE);
		etSurname.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblInfo)).setVisibility(View.VISIBLE);
		etInfo.setVisibility(View.VISIBLE);
		etBirth.setVisibility(View.VISIBLE);
		etMarriage.setVisibility(View.VISIBLE);
		lblBirth.setVisibility(View.VISIBLE);
		lblMarriage.setVisibility(View.VISIBLE);
		chkIsNoMore.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblAddress)).setVisibility(View.VISIBLE);
		etAddress.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblMobile)).setVisibility(View.VISIBLE);
		etMobileNumber.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblLandline)).setVisibility(View.VISIBLE);
		etLandlineNumber.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblEmail)).setVisibility(View.VISIBLE);
		etEmail.setVisibility(View.VISIBLE);
		
		((Button) findViewById(R.id.btnCancel)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnReset)).setVisibility(View.VISIBLE);
		btnSave.setVisibility(View.VISIBLE);		
	}
	
	
	/**
	 * Turns the chosen relation into the ids that insertMember posts. Example: linking to male
	 * member 12 whose spouseId is 15 and choosing Daughter gives fatherId 12, motherId 15 and
	 * gender 0; choosing Father for a member whose mother is 15 gives childId 12, spouseId 15,
	 * isMarried 1 and her marriage date.
	 */
	public void onRelationsRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();		  
		String marriageDay;
		
		// The address book button becomes usable only after a relation is picked.
		btnAddressBook.setVisibility(View.VISIBLE);
		
		switch(view.getId()) {
		case R.id.radiobuttonDaughter:
			if (checked){
				gender = FEMALE;
			}
			this.relation = DAUGHTER;
			break;
		case R.id.radiobuttonSon:
			if (checked){
				gender = MALE;
			}
			this.relation = SON;
			break;
		// Spouse sets no gender here; the lookup below gives the gender opposite the linked
		// member's.
		case R.id.radiobuttonSpouse:
			if (checked){
				this.relation = SPOUSE;
			}
			btnInterFamily.setVisibility(View.VISIBLE);
			lblSpouseCount.setVisibility(View.INVISIBLE);
			break;
		case R.id.radiobuttonMother:
			if (checked) {
				gender = FEMALE;		
				this.relation = MOTHER;
				// When the member already has a father, the new mother is recorded as his spouse
				// with his marriage date.
				int parentFatherId = this.selectedContact.getFatherId();
				if (parentFatherId != 0){
					EntContact cfat = utility.getRequiredContact(contacts, parentFatherId);
					if(cfat != null){
						marriageDate=cfat.getMarriageAnniversary();
					}
					if(marriageDate != null){
						marriageDay= formatter.format(marriageDate);
						lblMarriage.setText(marriageDay);		
						lblMarriage.setVisibility(View.VISIBLE);
					}
					isMarried = 1;
					this.spouseId = parentFatherId;
				}
			}
			break;
		case R.id.radiobuttonFather:
			if (checked){
				gender = MALE;		
				this.relation = FATHER;
				int parentMotherId = selectedContact.getMotherId();
				if (parentMotherId != 0){
					EntContact cmot = utility.getRequiredContact(contacts, parentMotherId);
					if(cmot != null){
						marriageDate = cmot.getMarriageAnniversary();		
					}
					if(marriageDate != null){
						marriageDay= formatter.format(marriageDate);
						lblMarriage.setText(marriageDay);		
						lblMarriage.setVisibility(View.VISIBLE);		
					}
					isMarried = 1;							
					this.spouseId = parentMotherId;
				}
			}
			break;
		}
		
		// Finds the linked member by selectedContactId; if it is absent none of the ids below
		// change.
		for (EntContact ct : contacts) {
			if (selectedContactId == ct.getID()) {
				if (this.relation == FATHER || this.relation == MOTHER) {
					childId = ct.getID();
				} else if (this.relation == DAUGHTER || this.relation == SON) {

					// For a child, the linked member fills the parent slot matching their gender
					// and their spouseId fills the other, which is 0 when they have no spouse.
					if (ct.getIsMale() == MALE) {
						fatherId = selectedContactId;
						motherId = ct.getSpouseId();
					} else {
						motherId = selectedContactId;
						fatherId = ct.getSpouseId();
					}

				}else if (this.relation == SPOUSE) {

					spouseId = ct.getID();
					marriageDate = ct.getMarriageAnniversary();
					// For auto populating purpose
					if (marriageDate != null) {
						marriageDay = formatter.format(marriageDate);
						lblMarriage.setText(marriageDay);
						lblMarriage.setVisibility(View.VISIBLE);
					}
			    		
					isMarried = 1;
					//The spouse gets the opposite gender
					int sopuseGender = ct.getIsMale();
					gender = (sopuseGender == FEMALE) ? MALE : FEMALE;

				}
				btnSave.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		btnSave.setVisibility(View.VISIBLE);
		
		//Disable further access until reset
		for (int i = 0; i < radiogroupRelations.getChildCount(); i++) {
			((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(false);
		}		

		enableAll();			
	}
	
	/**
	 * Used in the first-member layout, where gender must be chosen directly before saving.
	 */
	public void onGenderRadioButtonClicked(View view) {
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    switch(view.getId()) {
	        case R.id.radiobuttonMale:
	            if (checked)
	                gender = MALE;
	            break;
	        case R.id.radiobuttonFemale:
	            if (checked)        
	            	gender = FEMALE;	                
	            break;
	    }
	}	
	
	/**
	 * Ticking the no-more box shows the death date and hides the address, phone and email inputs,
	 * and callAddMember then sends those four as empty; unticking reverses both.
	 */
	public void addListenerOnChkIsNoMore() {
		chkIsNoMore = (CheckBox) findViewById(R.id.chkNoMore);

		chkIsNoMore.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					lblDeath.setVisibility(View.VISIBLE);
					etDeath.setVisibility(View.VISIBLE);
					etAddress.setVisibility(View.INVISIBLE);
					etMobileNumber.setVisibility(View.INVISIBLE);
					etLandlineNumber.setVisibility(View.INVISIBLE);
					etEmail.setVisibility(View.INVISIBLE);
					isNoMore = 1;
				} else {
					lblDeath.setVisibility(View.INVISIBLE);
					etDeath.setVisibility(View.INVISIBLE);
					etAddress.setVisibility(View.VISIBLE);
					etMobileNumber.setVisibility(View.VISIBLE);
					etLandlineNumber.setVisibility(View.VISIBLE);
					etEmail.setVisibility(View.VISIBLE);
					isNoMore = 0;
				}
			}
		});

	}	
	
	EditText etName;
	EditText etSurname;
	EditText etInfo;
	EditText etAddress;
	EditText etMobileNumber;
	EditText etLandlineNumber;
	EditText etEmail;
	EditText etDeath;
	EditText etBirth;
	EditText etMarriage;
	private Button btnSave;
	SimpleDateFormat formatter;	
	
	/**
	 * Validates and then starts insertMember. Save is disabled first and re-enabled on each
	 * failure path or by onPostExecute. Checks run in the order name and gender, birth, marriage,
	 * death, and only the first failure is reported because each later check needs flagSuccess.
	 */
	public void callAddMember(View view) {
		btnSave.setEnabled(false);

		name = etName.getText().toString();
		
		if(name != null){
			name = name.trim();
		}
        boolean flagSuccess = true;
		if ((interFamilyId == 0) && ((name == null) || (name.length() == 0) || (gender == -1))) {
            flagSuccess = false;
            showErrorMessage(getString(R.string.mandatory_error));
			btnSave.setEnabled(true);
		}
		
		// A field still showing the placeholder becomes "0000-00-00", an empty field stays empty
		// and skips verifyDate, and any other text must pass verifyDate.
		stringBirth = etBirth.getText().toString();
        if (flagSuccess){
			if ((stringBirth != null) && (stringBirth.compareTo("") != 0) ){
				if(stringBirth.compareTo("yyyy-MM-dd") == 0){
					stringBirth="0000-00-00";
				}else if (!utility.verifyDate(stringBirth)) {
                    flagSuccess = false;
					stringBirth = null;
					showErrorMessage("Please add Birthdate in yyyy-MM-dd Format, like 1967-08-23");
					btnSave.setEnabled(true);
				}
			}			
		}
		
        stringMarriage = etMarriage.getText().toString();
        // A marriage date taken from the other parent or the spouse stands while none is typed.
        if (marriageDate != null && stringMarriage.compareTo("yyyy-MM-dd") == 0) stringMarriage = formatter.format(marriageDate);
        // Example: a marriageDate of 1990-05-01 with an untouched field gives "1990-05-01", which
        // then passes through verifyDate like typed text.
        if (flagSuccess){
			if ((stringMarriage != null) && (stringMarriage.compareTo("") != 0) ){
				if(stringMarriage.compareTo("yyyy-MM-dd") == 0){
					stringMarriage="0000-00-00";
				}else if (!utility.verifyDate(stringMarriage)) {
					stringMarriage = null;
                    flagSuccess = false;
					showErrorMessage("Please add Marriage date in yyyy-MM-dd Format, like 1967-08-23");
					btnSave.setEnabled(true);
				}
			}			
		}

        stringDeath = etDeath.getText().toString();
        if (flagSuccess){
			// The death date is checked only when the no-more box is ticked; otherwise its text
			// goes on unchecked.
			if (isNoMore == 1 && (stringDeath != null) && (stringDeath.compareTo("") != 0) ){
				if(stringDeath.compareTo("yyyy-MM-dd") == 0){
					stringDeath="0000-00-00";
				}else if (!utility.verifyDate(stringDeath)) {
					stringDeath = null;
                    flagSuccess = false;
					showErrorMessage("Please add date of death in yyyy-MM-dd Format, like 1967-08-23");
					btnSave.setEnabled(true);
				}
			}			
		}		
				
		if (flagSuccess) {
					
			surname = (etSurname.getText()==null)?"":etSurname.getText().toString();
			if(surname != null){
				surname = surname.trim();
			}
			info = (etInfo.getText()==null)?"":etInfo.getText().toString();
			if(info != null){
				info = info.trim();
			}			

			// Address, phone and email are kept only for a member who is not marked as no more.
			if (isNoMore == 0) {
				address = (etAddress.getText()==null)?"":((EditText) findViewById(R.id.txtAddress)).getText().toString();
				if(address != null){
					address = address.trim();
				}
				mobileNumber = (etMobileNumber.getText()==null)?"":((EditText) findViewById(R.id.txtMobileNumber)).getText().toString();
				if(mobileNumber != null){
					mobileNumber = mobileNumber.trim();
				}
				landlineNumber = (etLandlineNumber.getText()==null)?"":((EditText) findViewById(R.id.txtLandlineNumber)).getText().toString();
				if(landlineNumber != null){
					landlineNumber = landlineNumber.trim();
				}
				email = (etEmail.getText()==null)?"":((EditText) findViewById(R.id.txtEmail)).getText().toString();
				if(email != null){
					email = email.trim();
				}
			}else{
				address = "";
				mobileNumber = "";
				landlineNumber = "";
				email = "";				
			}
			
			new insertMember().execute();
		}		
	}
	
	public void showErrorMessage(String error){
        AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember24.this);
        builder.setMessage(error).show();		
	}

	/**
	 * Posts the collected fields to the add-member service and, on success, rebuilds contacts from
	 * the reply. It reads the activity's fields directly, so they must all be set before execute
	 * is called.
	 */
	class insertMember extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the screen is blocked until onPostExecute dismisses it.
			pDialog = new ProgressDialog(ActAddMember24.this,R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Adding member
		 * */
		@Override
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("surname", surname));
			params.add(new BasicNameValuePair("info", info));
			params.add(new BasicNameValuePair("gender",
					"" + gender));
			params.add(new BasicNameValuePair("fatherId", ""
					+ fatherId));
			params.add(new BasicNameValuePair("motherId", ""
					+ motherId));
			params.add(new BasicNameValuePair("isMarried", ""
					+ isMarried));
			params.add(new BasicNameValuePair("spouseId", ""
					+ spouseId));
			params.add(new BasicNameValuePair("address", address));
			// Null and placeholder dates are sent as "0000-00-00"; an empty string is sent as
			// empty.
			stringBirth = ((stringBirth != null) && (stringBirth.compareTo("yyyy-MM-dd")!=0))?stringBirth:"0000-00-00";

			stringMarriage = ((stringMarriage != null) && (stringMarriage.compareTo("yyyy-MM-dd")!=0))?stringMarriage:"0000-00-00";


			params.add(new BasicNameValuePair("birthDate", stringBirth));
			params.add(new BasicNameValuePair("marriageAnniversary", stringMarriage));
			params.add(new BasicNameValuePair("mobileNumber", mobileNumber));
			params.add(new BasicNameValuePair("landlineNumber", landlineNumber));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("isNoMore", ""
					+ isNoMore));
			stringDeath = ((stringDeath != null) && (stringDeath.compareTo("yyyy-MM-dd")!=0))?stringDeath:"0000-00-00";
			params.add(new BasicNameValuePair("deathAnniversary", stringDeath));
			params.add(new BasicNameValuePair("childId", ""
					+ childId));
			params.add(new BasicNameValuePair("familyId", ""
					+ familyId));

			params.add(new BasicNameValuePair("interFamilyId", ""
					+ interFamilyId));

		    // appVersion carries the numeric versionCode; if the package lookup fails the
		    // parameter is left out.
		    try {
		        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		        String versionName = pInfo.versionName;
				params.add(new BasicNameValuePair("appVersion", ""+ pInfo.versionCode));		        
		    } catch (PackageManager.NameNotFoundException e) {
		    }
		    
			// getting JSON string from URL
			UtiServiceHandler sh = new UtiServiceHandler();
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLaddMember,
					UtiUtility.POST, params);

			JSONObject jsonObj;
			success = -1;
			try {
				// success stays -1 when the reply is empty or parsing fails before "success" is
				// read, which onPostExecute shows as a connection error.
				if (jsonStr.compareTo("") != 0) {
					jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");

					if (success == 1) {

						// On success contacts is emptied and refilled from the reply's Contacts
						// array here on the background thread, before onPostExecute runs on the UI
						// thread.
						if (contacts != null) {
							contacts.removeAll(contacts);
						}

						JSONArray jsonArray = jsonObj
								.getJSONArray("Contacts");
						JSONObject jsonobject;
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonobject = jsonArray.getJSONObject(i);
							EntContact contact = new EntContact();
							utility.fillContactFromJson(contact, jsonobject);
							contacts.add(contact);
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
			// Save is re-enabled whatever the outcome.
			pDialog.dismiss();

	        AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember24.this);            
            btnSave.setEnabled(true);
            
			if (success == 1) {
				isMemberAdded = 1;
				builder.setMessage(getString(R.string.add_success)).show();
				resetVariables();
				// After the first member, the list is no longer empty if the reply carried
				// contacts, so processTheData switches to the linking layout; for later members
				// only addNewMember is needed.
				if (isFirstMember == true){
					isFirstMember = false;
					processTheData();
				}else{
					addNewMember();
				}
			} else if (success == -1) {
				builder.setMessage(getString(R.string.internet_error)).show();
			} else {
				builder.setMessage(getString(R.string.add_error)).show();
			}
		}
	}

	/**
	 * Button entry point for the reset.
	 */
	public void resetVariables(View view) {
		resetVariables();
	}

	/**
	 * Clears the per-member fields and hides the entry form so the next member starts from the
	 * relation choice; familyId, selectedContactId and isMemberAdded are kept. In the linking
	 * layout it also clears the relation choice, drops selectedContact and calls addNewMember so
	 * the relative dialog is wired again.
	 */
	protected void resetVariables() {
		name = "";
		surname = "";
		info = "";
		
		gender = -1;
		fatherId = 0;
		motherId = 0;
		isMarried = 0;
		spouseId = 0;
		address = "";
		birthDate = null;
		marriageDate = null;
		mobileNumber = "";
		landlineNumber = "";
		email = "";
		isNoMore = 0;
		deathDate = null;
		childId = 0;
		relation = 0;
		parentId = 0;

		success = -1;
		position = 0;
		
		etBirth.setText("yyyy-MM-dd");
		etMarriage.setText("yyyy-MM-dd");
		etDeath.setText("yyyy-MM-dd");
		
		interFamilyId = 0;
		
		// These count labels exist only in the linking layout.
		if(isFirstMember == false){
			((TextView) findViewById(R.id.lblDaughterCount)).setText(null);
			((TextView) findViewById(R.id.lblSonCount)).setText(null);
			((TextView) findViewById(R.id.lblSpouseCount)).setText(null);
		}
		((EditText) findViewById(R.id.txtAddress)).setText(null);
		((EditText) findViewById(R.id.txtMobileNumber)).setText(null);
		((EditText) findViewById(R.id.txtLandlineNumber)).setText(null);        
		((EditText) findViewById(R.id.txtEmail)).setText(null);
		chkIsNoMore.setChecked(false); 
		
		// The death field is hidden to match the checkbox unticked above.
		etDeath.setVisibility(View.INVISIBLE);
		lblDeath.setVisibility(View.INVISIBLE);

		etName.setText(null);

		((TextView) findViewById(R.id.lblName)).setVisibility(View.INVISIBLE);
		etName.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblSurname)).setVisibility(View.INVISIBLE);
		etSurname.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblInfo)).setVisibility(View.INVISIBLE);
		etInfo.setVisibility(View.INVISIBLE);
		if(btnAddressBook != null){
			btnAddressBook.setVisibility(View.INVISIBLE);
		}
		
		etBirth.setVisibility(View.INVISIBLE);
		etMarriage.setVisibility(View.INVISIBLE);
		lblBirth.setVisibility(View.INVISIBLE);
		lblMarriage.setVisibility(View.INVISIBLE);
		chkIsNoMore.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblAddress)).setVisibility(View.INVISIBLE);
		etAddress.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblMobile)).setVisibility(View.INVISIBLE);
		etMobileNumber.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblLandline)).setVisibility(View.INVISIBLE);
		etLandlineNumber.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblEmail)).setVisibility(View.INVISIBLE);
		etEmail.setVisibility(View.INVISIBLE);
		
		((Button) findViewById(R.id.btnCancel)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btnReset)).setVisibility(View.INVISIBLE);
		btnSave.setVisibility(View.INVISIBLE);
		
		if( isFirstMember == false){
			lblRelativeName.setText(null);
			radiogroupRelations.clearCheck();
			btnRelation.setEnabled(true);
			for (int i = 0; i < radiogroupRelations.getChildCount(); i++) {
				((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(true);				
			}
			radiogroupRelations.setVisibility(View.INVISIBLE);
			lblLinkTo.setVisibility(View.INVISIBLE);
			radioFather.setVisibility(View.VISIBLE);
			radioMother.setVisibility(View.VISIBLE);
			radioSpouse.setVisibility(View.VISIBLE);

			btnInterFamily.setVisibility(View.INVISIBLE);			
			selectedContact = null;
			addNewMember();
		}
	}

	/**
	 * Both radio groups register this activity, but their changes are handled by the click methods
	 * instead.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}	
	
	public void callHome(View view){
		navigateToManageFamily();
	}
	
	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	/**
	 * Asks for confirmation; on yes it returns RESULT_OK with isMemberAdded under "extra2" and
	 * finishes, and on no the screen stays.
	 */
	private void navigateToManageFamily() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					Intent returnIntent = new Intent();
					returnIntent.putExtra("extra2", isMemberAdded);
					setResult(RESULT_OK, returnIntent);
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
				
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_screen))
		.setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();		
	}

	/**
	 * Loads the family's contacts from the local database by parsing familyId as an int. On
	 * SQLException contacts keeps its current value, null on first run; the database handler is
	 * closed either way.
	 */
	private void getFamilyData(){
		int fId = 0;
		UtiDatabaseHandler db = new UtiDatabaseHandler(ActAddMember24.this);
		try{
			fId = Integer.parseInt(familyId);
			contacts = db.getAllContacts(fId);
  		} catch (SQLException e) {
			return;
		} finally {
			db.close();
		}			
	}
}
