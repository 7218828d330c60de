/*
 * Adds one member to a family, using the family id passed as the string extra "extra1".
 * getFamilyData loads that family's contacts from the local database. With no contacts, a short
 * layout asks only for name and gender. Otherwise the user picks an existing relative and a
 * relation, which sets the parent, spouse or child link ids and reveals the inputs. Saving
 * validates the fields and posts them from the insertMember task to a remote service. On success
 * the reply's contact list replaces contacts, the form is reset and the relative list is rebuilt.
 * The pending member lives in instance fields, while the three dates and several labels and
 * buttons are static.
 */
package com.calnerix.parivar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the radio-group listener and UtiAlertDialogRadio's positive-click callback;
 * onPositiveClick receives the choice from both the relative and the spouse dialogs.
 */
public class ActAddMember extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,
		UtiAlertDialogRadio.AlertPositiveListener {
	/**
	 * Static, so these dates outlive the instance that set them; onCreate and resetVariables null
	 * them, and doInBackground reads them when building the request.
	 */
	protected static Date birthDate = null;
	protected static Date marriageDate = null;
	protected static Date deathDate = null;
	/**
	 * Static views, reassigned by findViewById in processTheData each time a layout is set, so
	 * they point at the current layout's views.
	 */
	protected static TextView lblBirth;
	protected static TextView lblMarriage;
	protected static TextView lblDeath;
	protected static TextView lblRelativeName;
	protected static TextView lblLinkTo;
	protected static Button btnBirth;
	protected static Button btnMarriage;
	protected static Button btnDeath;
	/**
	 * Passed to Integer.parseInt in getFamilyData and sent as the "familyId" parameter, so it must
	 * hold a decimal integer.
	 */
	protected String familyId = "";
	protected String name = "";
	protected String surname = "";
	protected String info = "";
	/**
	 * -1 means no gender chosen yet; callAddMember rejects that unless interFamilyId is set, and
	 * resetVariables restores -1.
	 */
	protected int gender = -1;
	/**
	 * Link ids to existing contacts, with 0 meaning no link; onRelationsRadioButtonClicked fills
	 * them and doInBackground sends them as they are.
	 */
	protected int fatherId = 0;
	protected int motherId = 0;
	protected int isMarried = 0;
	protected int spouseId = 0;
	protected String address = "";
	protected String mobileNumber = "";
	protected String landlineNumber = "";
	protected String email = "";
	protected int isNoMore = 0;
	/**
	 * Set to the chosen relative's id when the new member is that relative's father or mother.
	 */
	protected int childId = 0;
	protected int relation = 0;
	protected int parentId = 0;
	/**
	 * Result code from the service reply: 1 for success, -1 when nothing usable came back, and any
	 * other value for a refusal reported as add_error.
	 */
	protected int success = -1;
	protected RadioGroup radioGroupGender;
	protected RadioGroup radiogroupRelations;
	/**
	 * Becomes 1 after the first successful save and is returned to the caller as "extra2" when the
	 * screen is left.
	 */
	protected int isMemberAdded = 0;
	/**
	 * Every contact of the family: first from the local database, then replaced by the list in
	 * each successful server reply.
	 */
	protected ArrayList<EntContact> contacts;
	protected RadioButton radioFather;
	protected RadioButton radioMother;
	protected RadioButton radioSpouse;
	protected RadioButton radioDaughter;
	protected RadioButton radioSon;

	static final int FEMALE = 0;
	static final int MALE = 1;

	/**
	 * Relation codes stored in relation; only FATHER, MOTHER, DAUGHTER, SON and SPOUSE are
	 * compared against it.
	 */
	static final int FATHER = 0;
	static final int MOTHER = 1;
	static final int DAUGHTER = 2;
	static final int SON = 5;
	static final int SPOUSE = 3;

	static final int DATE_DIALOG_BIRTH = 1;
	static final int DATE_DIALOG_MARRIAGE = 2;
	static final int DATE_DIALOG_DEATH = 3;

	/**
	 * Which date button was tapped, so the shared datePickerListener knows which date and label to
	 * update; reset to 0 after each pick.
	 */
	int cur = 0;

	UtiUtility utility;
	UtiDatabaseHandler databaseHandler;

	/**
	 * Tells onPositiveClick whether the radio dialog was opened to choose a relative
	 * (SELECT_RELATIVE) or an inter-family spouse (SELECT_SPOUSE).
	 */
	private int memberSelectionReason = 0;
	private final int SELECT_RELATIVE = 1;
	private final int SELECT_SPOUSE = 2;
	private Uri uriContact;
	private CheckBox chkIsNoMore;
	private Button btnRelation;
	private Button btnAddressBook;
	private Button btnInterFamily;
	private Button btnSave;
	SimpleDateFormat formatter;
	EditText etName;
	EditText etSurname;
	EditText etInfo;
	EditText etAddress;
	EditText etMobileNumber;
	EditText etLandlineNumber;
	EditText etEmail;
	EntContact selectedContact;
	/**
	 * Passed to the radio dialog under "position"; resetVariables sets it back to 0.
	 */
	int position = 0;
	TextView lblSpouseCount;
	private static final int CONTACT_PICKER_RESULT = 1001;
	/**
	 * id of the contact the new member is linked to
	 */
	int selectedContactId = 0;
	/**
	 * True while the family has no members and the short first-member layout is shown;
	 * resetVariables and onPostExecute branch on it.
	 */
	Boolean isFirstMember = true;
	/**
	 * Id of a spouse chosen through the inter-family dialog; while it is non-zero the name and
	 * gender check in callAddMember is skipped.
	 */
	protected int interFamilyId = 0;
	protected int interFamilyGender = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		// Clearing the static dates here comes before any layout or listener is set up.
		familyId = getIntent().getStringExtra("extra1");
		// The dates are static: none picked on an earlier, abandoned screen carries over.
		birthDate = marriageDate = deathDate = null;
		// Fills contacts before processTheData, which picks the layout from whether contacts is
		// empty.
		getFamilyData();

		if (contacts == null) {
			contacts = new ArrayList<EntContact>();
		}

		// A contact passed in under "extra2" is used as the relative directly, and addNewMember
		// then skips the relative dialog.
		selectedContact = (EntContact) getIntent().getSerializableExtra("extra2");
		if (selectedContact != null) {
			selectedContactId = selectedContact.getID();
		}

		processTheData();

	}

	/**
	 * Builds the screen for the current state of contacts, finds every view and attaches
	 * listeners; onPostExecute calls it again after the first member is saved, so the new
	 * setContentView replaces all earlier view references.
	 */
	private void processTheData() {
		// An empty or missing list means the family has no members yet, so only gender is asked
		// and no relative can be linked.
		if (contacts == null || contacts.size() == 0) {
			setContentView(R.layout.add_member_first);
			isFirstMember = true;
			radioGroupGender = (RadioGroup) findViewById(R.id.radiogroupGender);
			radioGroupGender.setOnCheckedChangeListener(this);
		} else {
			setContentView(R.layout.add_member);
			isFirstMember = false;
			btnRelation = (Button) findViewById(R.id.btnRelation);
			btnInterFamily = (Button) findViewById(R.id.btnInterFamily);
			btnAddressBook = (Button) findViewById(R.id.btnAddressBook);
			lblRelativeName = (TextView) findViewById(R.id.lblRelative);
			lblLinkTo = (TextView) findViewById(R.id.lblLinkTo);
			radiogroupRelations = (RadioGroup) findViewById(R.id.radiogroupRelations);
			radioFather = (RadioButton) findViewById(R.id.radiobuttonFather);
			radioMother = (RadioButton) findViewById(R.id.radiobuttonMother);
			radioSpouse = (RadioButton) findViewById(R.id.radiobuttonSpouse);
			radioDaughter = (RadioButton) findViewById(R.id.radiobuttonDaughter);
			radioSon = (RadioButton) findViewById(R.id.radiobuttonSon);
		}
		utility = new UtiUtility();

		lblBirth = (TextView) findViewById(R.id.lblBirthdate);
		btnBirth = (Button) findViewById(R.id.btnBirthdate);
		lblMarriage = (TextView) findViewById(R.id.lblMarriagedate);
		btnMarriage = (Button) findViewById(R.id.btnMarriageAnniversarydate);
		lblDeath = (TextView) findViewById(R.id.lblDeathdate);
		btnDeath = (Button) findViewById(R.id.btnDeathdate);
		etName = (EditText) findViewById(R.id.txtName);
		etSurname = (EditText) findViewById(R.id.txtSurname);
		etInfo = (EditText) findViewById(R.id.txtInfo);
		etAddress = (EditText) findViewById(R.id.txtAddress);
		etMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);
		etLandlineNumber = (EditText) findViewById(R.id.txtLandlineNumber);
		etEmail = (EditText) findViewById(R.id.txtEmail);
		btnSave = (Button) findViewById(R.id.btnSave);
		// Dates are shown and sent as year-month-day, for example 2015-03-07.
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		addListenerOnChkIsNoMore();
		addListenerOnButton();

		// Only the relation layout has a relative picker and inter-family button to set up.
		if (!isFirstMember)
			addNewMember();
	}

	/**
	 * Prepares relative selection: with a preset contact it shows that contact's relation options
	 * at once; otherwise it sorts contacts by name and binds the relation button to the radio
	 * dialog. It also binds the inter-family button each time, since resetVariables and
	 * onPostExecute call this again after every reset or save.
	 */
	protected void addNewMember() {
		if (selectedContact != null) {
			collateMemberData(selectedContact); // returns when invoked from advanced search
		} else {
			btnRelation.setFocusableInTouchMode(true);
			btnRelation.requestFocus();
			// Sorts contacts in place, so later lookups and the dialog list both follow name
			// order.
			Collections.sort(contacts, new EntContactChainedSorter(EntContactNameSorter.getInstance()));

			// The dialog list is built from this copy; copyContactsToEntity is called just before
			// the dialog can open, and onPositiveClick maps the chosen position back through
			// EntRadioKeyValue.key.
			ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
			utility.copyContactsToEntity(cloneContacts);

			// add listener to the button
			View.OnClickListener listenerRelative = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Set before showing the dialog so the shared onPositiveClick callback takes
					// the relative branch.
					memberSelectionReason = SELECT_RELATIVE;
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

		// After a Yes, lists candidate spouses for selectedContact from the family; choosing one
		// saves a member at once through onPositiveClick's SELECT_SPOUSE branch.
		View.OnClickListener listenerInterFamily = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogInterface.OnClickListener dialogClickListenerIntra = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ArrayList<EntContact> unmarriedContacts = new ArrayList<EntContact>();
							// Fills unmarriedContacts with clones of the contacts that match
							// selectedContact under getUnmarriedElements' rules; the dialog index
							// refers to this list after copyContactsToEntity.
							getUnmarriedElements(contacts, unmarriedContacts, selectedContact);
							if (!unmarriedContacts.isEmpty()) {
								Collections.sort(unmarriedContacts,
										new EntContactChainedSorter(EntContactNameSorter.getInstance()));
								utility.copyContactsToEntity(unmarriedContacts);
								memberSelectionReason = SELECT_SPOUSE;
								FragmentManager manager = getFragmentManager();
								UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
								Bundle b = new Bundle();
								b.putInt("position", position);
								alert.setArguments(b);
								alert.show(manager, "alert_dialog_radio");
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
								builder.setMessage(ActAddMember.this.getString(R.string.matching_error)).show();
								btnInterFamily.setVisibility(View.VISIBLE);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
				// selectedContact is dereferenced here. The button only becomes visible after the
				// Spouse option, which needs a chosen relative.
				String interFamilyMessage = getString(R.string.interFamily_message1) + " "
						+ selectedContact.getName() + " " + selectedContact.getSurname()
						+ getString(R.string.interFamily_message2) + "\n";
				builder.setMessage(interFamilyMessage)
						.setPositiveButton(ActAddMember.this.getString(R.string.yes), dialogClickListenerIntra)
						.setNegativeButton(ActAddMember.this.getString(R.string.no), dialogClickListenerIntra).show();

			}
		};
		btnInterFamily.setOnClickListener(listenerInterFamily);
	}

	/**
	 * Adds to unmarriedContacts a clone of each contact of the other gender that is neither a
	 * parent nor a child of sc and whose relation string starts within one character code of sc's.
	 * When sc has no relation strings yet, they are first built from the root found by
	 * utility.getRootId.
	 */
	protected void getUnmarriedElements(ArrayList<EntContact> contacts, ArrayList<EntContact> unmarriedContacts,
			EntContact sc) {
		if (contacts != null) {
			// Relation strings are computed only when sc lacks them; if no root contact is found,
			// the strings stay null and the loop below adds nothing.
			if (sc.getRelations() == null) {
				EntContact ctRoot = utility.getRequiredContact(contacts, utility.getRootId(contacts, sc));
				if (ctRoot != null) {
					databaseHandler = new UtiDatabaseHandler(this);
					databaseHandler.createRelationString(contacts, ctRoot, 0, 1, 1, "");
				}
			}
			for (EntContact ct : contacts) {
				// Excludes sc's own father and mother and every contact whose father or mother is
				// sc, so a spouse is never drawn from a direct parent or child.
				if ((ct.getIsMale() != sc.getIsMale()) && (ct.getFatherId() != sc.getID())
						&& (ct.getMotherId() != sc.getID()) && (sc.getFatherId() != ct.getID())
						&& (sc.getMotherId() != ct.getID()) && sc.getRelations() != null && ct.getRelations() != null) {

					// Compares the first characters of the two relation strings as numbers: first
					// characters '3' and '4' differ by 1 and qualify, '3' and '5' differ by 2 and
					// do not.
					if (Math.abs(sc.getRelations().charAt(0) - ct.getRelations().charAt(0)) <= 1) {
						EntContact cnB = ct.clone();
						unmarriedContacts.add(cnB);
					}
				}
			}
		}
	}

	/*****************************************************************************/
	// This method is to select the contact from the address book
	public void selectMemberFromAddress(View v) {
		// Opens the system contact picker only when the permission is already held; otherwise the
		// request started in isAddressbookPermissionGranted leads to onRequestPermissionsResult.
		if (isAddressbookPermissionGranted())
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
					CONTACT_PICKER_RESULT);
	}

	/**
	 * Below API 23 the permission is granted at install, so true is returned; on newer versions a
	 * missing grant starts the request with code 1 and returns false.
	 */
	public boolean isAddressbookPermissionGranted() {
		boolean result = true;
		// Here, thisActivity is the current activity
		if (Build.VERSION.SDK_INT >= 23) {
			if (ActAddMember.this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(ActAddMember.this, new String[] { Manifest.permission.READ_CONTACTS },
						1);
				result = false;
			}
		}
		return result;
	}

	/**
	 * this method will be called when user responds to the permission dialog of the android os. If user grants the
	 * permission, the contact picker is opened.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any grant opens the contact picker; requestCode is not checked, so this assumes the only
		// request is the contacts one.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// for cancellation, the arrays would be empty
		boolean isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		if (isGranted) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
					CONTACT_PICKER_RESULT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick with CONTACT_PICKER_RESULT is handled; on a cancel the fields are
		// left untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:
				// Get the URI that points to the selected contact
				uriContact = data.getData();
				// retrieve contact name
				String givenName = this.retrieveContactName();
				String phoneNumber = this.retrieveContactNumber();
				etName.setText(givenName);
				etMobileNumber.setText(phoneNumber);
				break;
			}
		}
	}

	/**
	 * Reads the picked contact's _ID from uriContact, then queries phone rows for that id limited
	 * to TYPE_MOBILE. Only the first row's number is returned, and null is returned when the
	 * contact has no mobile number.
	 */
	private String retrieveContactNumber() {
		String contactID = "";
		String contactNumber = null;
		// getting contacts ID
		Cursor cursorID = getContentResolver().query(uriContact, new String[] { ContactsContract.Contacts._ID }, null,
				null, null);
		// If the picked URI returns no row, contactID stays empty and the phone query matches that
		// empty id.
		if (cursorID.moveToFirst()) {
			contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
		}
		cursorID.close();

		Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
						+ ContactsContract.CommonDataKinds.Phone.TYPE + " = "
						+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
				new String[] { contactID }, null);
		if (cursorPhone.moveToFirst()) {
			contactNumber = cursorPhone
					.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		cursorPhone.close();
		return contactNumber;
	}

	/**
	 * Returns the display name from the first row of the picked contact, or null when the query
	 * returns no row.
	 */
	private String retrieveContactName() {
		String contactName = null;
		Cursor cursor = getContentResolver().query(uriContact, null, null, null, null);
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		cursor.close();
		return contactName;
	}

	/**
	 * callback for selection of the relative or of the inter-family spouse
	 * 
	 */
	@Override
	public void onPositiveClick(int position) {
		// The chosen position becomes a contact id through EntRadioKeyValue.key, parsed as an
		// integer, and that id is looked up in contacts; if no contact has the id, the choice is
		// ignored.
		selectedContactId = Integer.parseInt(EntRadioKeyValue.key[position]);
		selectedContact = utility.getRequiredContact(contacts, selectedContactId);
		if (selectedContact != null) {
			if (memberSelectionReason == SELECT_RELATIVE) {
				collateMemberData(selectedContact);
			} else if (memberSelectionReason == SELECT_SPOUSE) {
				// In the spouse path, every input is hidden and the member is saved at once;
				// callAddMember is not used, so only the link fields set earlier by the relation
				// choice are sent along with interFamilyId.
				interFamilyId = selectedContact.getID();

				((TextView) findViewById(R.id.lblName)).setVisibility(View.INVISIBLE);
				etName.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblSurname)).setVisibility(View.INVISIBLE);
				etSurname.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.lblInfo)).setVisibility(View.INVISIBLE);
				etInfo.setVisibility(View.INVISIBLE);
				((Button) findViewById(R.id.btnBirthdate)).setVisibility(View.INVISIBLE);
				((Button) findViewById(R.id.btnMarriageAnniversarydate)).setVisibility(View.INVISIBLE);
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
	 * Shows the chosen relative and the relation options that fit the relative's current links,
	 * then prefills surname and address. It first makes all options visible and enabled, then
	 * hides the ones the existing links rule out.
	 */
	private void collateMemberData(EntContact selectedContact) {
		lblRelativeName.setText(selectedContact.getName() + " " + selectedContact.getSurname());
		lblLinkTo.setVisibility(View.VISIBLE);
		lblLinkTo.setText(selectedContact.getIsMale() == MALE ? getString(R.string.linkToMale)
				: getString(R.string.linkToFemale));
		// Stored as given; the relation choice later decides the new member's own gender.
		interFamilyGender = selectedContact.getIsMale();
		radiogroupRelations.setVisibility(View.VISIBLE);
		// Assumes every child of the relations group is a RadioButton; the cast would fail
		// otherwise.
		for (int i = 0; i < radiogroupRelations.getChildCount(); i++) {
			((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(true);
			((RadioButton) radiogroupRelations.getChildAt(i)).setVisibility(View.VISIBLE);
		}
		radiogroupRelations.setOnCheckedChangeListener(this);
		radioSpouse.setText(selectedContact.getIsMale() == MALE ? getString(R.string.wife) : getString(R.string.husband));

		// Each count label is shown and underlined only when its count is above zero; tapping it
		// lists names through the callCalculate methods.
		TextView lblDaughterCount = (TextView) findViewById(R.id.lblDaughterCount);
		int daughterCount = getDaughterCount(selectedContact.getID());
		if (daughterCount > 0) {
			lblDaughterCount.setVisibility(View.VISIBLE);
			lblDaughterCount.setText(daughterCount + "");
			lblDaughterCount.setPaintFlags(lblDaughterCount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		TextView lblSonCount = (TextView) findViewById(R.id.lblSonCount);
		int sonCount = getSonCount(selectedContact.getID());
		if (sonCount > 0) {
			lblSonCount.setVisibility(View.VISIBLE);
			lblSonCount.setText(sonCount + "");
			lblSonCount.setPaintFlags(lblSonCount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		lblSpouseCount = (TextView) findViewById(R.id.lblSpouseCount);
		int spouseCount = getSpouseCount(selectedContact.getID());
		if (spouseCount > 0) {
			lblSpouseCount.setVisibility(View.VISIBLE);
			lblSpouseCount.setText(spouseCount + "");
			lblSpouseCount.setPaintFlags(lblSpouseCount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		// Becomes 1 when the relative's spouse exists in contacts and has a father or mother
		// recorded.
		int spouseHasParents = 0;
		if (selectedContact.getSpouseId() != 0) {
			EntContact spouseCt = utility.getRequiredContact(contacts, selectedContact.getSpouseId());
			if (spouseCt != null && (spouseCt.getFatherId() != 0 || spouseCt.getMotherId() != 0))
				spouseHasParents = 1;
			// Example: a relative with spouseId 9, where contact 9 has fatherId 12, gets
			// spouseHasParents 1, so Spouse is hidden; the same happens when the relative has a
			// spouse but no parents.
			if (spouseHasParents == 1 || (selectedContact.getFatherId() == 0 && selectedContact.getMotherId() == 0)) {
				radioSpouse.setVisibility(View.INVISIBLE);
				lblSpouseCount.setVisibility(View.INVISIBLE);
			}

			// With more than one contact naming the relative as spouse, the Son and Daughter
			// options and their counts are hidden.
			if (spouseCount > 1) {
				radioDaughter.setVisibility(View.INVISIBLE);
				radioSon.setVisibility(View.INVISIBLE);
				lblSonCount.setVisibility(View.INVISIBLE);
				lblDaughterCount.setVisibility(View.INVISIBLE);
			}
		}

		// A relative who already has a father cannot get another one, and neither can one whose
		// spouse has parents; the Mother check below follows the same rule.
		if (selectedContact.getFatherId() != 0 || spouseHasParents == 1)
			radioFather.setVisibility(View.INVISIBLE);

		if (selectedContact.getMotherId() != 0 || spouseHasParents == 1)
			radioMother.setVisibility(View.INVISIBLE);

		// The new member starts with the relative's surname and address, which the user can edit.
		etSurname.setText(selectedContact.getSurname());
		((EditText) findViewById(R.id.txtAddress)).setText(selectedContact.getAddress());
		// Stays disabled until resetVariables, so the relative cannot change while a relation is
		// being filled in.
		btnRelation.setEnabled(false);
	}

	/**
	 * Counts female contacts whose father or mother id equals id, over the list returned by
	 * getDistinctCloneContactList; getSonCount below is the same for male contacts.
	 */
	private int getDaughterCount(int id) {
		int count = 0;
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if (cloneContacts != null)
			for (EntContact ct : cloneContacts) {
				if ((ct.getIsMale() == FEMALE) && (ct.getFatherId() == id || ct.getMotherId() == id)) {
					count++;
				}
			}
		return count;
	}

	private int getSonCount(int id) {
		int count = 0;
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if (cloneContacts != null)
			for (EntContact ct : cloneContacts) {
				if ((ct.getIsMale() == MALE) && (ct.getFatherId() == id || ct.getMotherId() == id)) {
					count++;
				}
			}
		return count;
	}

	/**
	 * Lists the names of selectedContactId's daughters, one per line; with none found, the dialog
	 * shows an empty message.
	 */
	public void callCalculateDaughterCount(View v) {
		String daughter = "";
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if (cloneContacts != null)
			for (EntContact ct : cloneContacts) {
				if (ct.getIsMale() == FEMALE && (ct.getFatherId() == selectedContactId || ct.getMotherId() == selectedContactId))
					daughter = daughter.concat(ct.getName()).concat("\n");
			}
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
		builder.setMessage(daughter).show();
	}

	public void callCalculateSonCount(View v) {
		String son = "";
		ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(contacts);
		if (cloneContacts != null)
			for (EntContact ct : cloneContacts) {
				if (ct.getIsMale() == MALE && (ct.getFatherId() == selectedContactId || ct.getMotherId() == selectedContactId))
					son = son.concat(ct.getName()).concat("\n");
			}
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
		builder.setMessage(son).show();

	}

	/**
	 * Counts contacts whose spouseId equals id, over the full contacts list rather than the
	 * distinct copy.
	 */
	private int getSpouseCount(int id) {
		int count = 0;
		if (contacts != null)
			for (EntContact ct : contacts) {
				if (ct.getSpouseId() == id) {
					count++;
				}
			}
		return count;
	}

	/**
	 * Lists the names of all contacts whose spouseId equals selectedContactId, one per line.
	 */
	public void callCalculateSpouseCount(View v) {
		String spouse = "";
		if (contacts != null)
			for (EntContact ct : contacts) {
				if (ct.getSpouseId() == selectedContactId)
					spouse = spouse.concat(ct.getName()).concat("\n");
			}
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
		builder.setMessage(spouse).show();
	}

	// shows all the input fields of the member
	private void enableAll() {
		((TextView) findViewById(R.id.lblName)).setVisibility(View.VISIBLE);
		etName.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblSurname)).setVisibility(View.VISIBLE);
		etSurname.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblInfo)).setVisibility(View.VISIBLE);
		etInfo.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnBirthdate)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnMarriageAnniversarydate)).setVisibility(View.VISIBLE);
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

	/*
	 * Listener for the relations radio button group
	 */
	public void onRelationsRadioButtonClicked(View view) {
		// Turns the chosen relation into link fields for the new member: gender, relation, parent
		// ids, spouse id and child id. It then locks the relation options and shows all inputs, so
		// a different relation needs a Reset.
		boolean checked = ((RadioButton) view).isChecked();
		// The address-book shortcut becomes available once any relation is chosen.
		btnAddressBook.setVisibility(View.VISIBLE);
		switch (view.getId()) {
		case R.id.radiobuttonFather:
			if (checked) {
				gender = MALE;
				relation = FATHER;
				// When the relative already has a mother, the new father is linked to her as
				// spouse and takes her marriage anniversary if one is stored; the Mother case
				// mirrors this with the father.
				int parentMotherId = selectedContact.getMotherId();
				if (parentMotherId != 0) {
					EntContact cmot = utility.getRequiredContact(contacts, parentMotherId);
					if (cmot != null) {
						ActAddMember.marriageDate = cmot.getMarriageAnniversary();
					}
					if (marriageDate != null) {
						lblMarriage.setText(formatter.format(marriageDate));
						lblMarriage.setVisibility(View.VISIBLE);
					}
					isMarried = 1;
					spouseId = parentMotherId;
				}
			}
			break;
		case R.id.radiobuttonMother:
			if (checked) {
				gender = FEMALE;
				relation = MOTHER;
				int parentFatherId = selectedContact.getFatherId();
				if (parentFatherId != 0) {
					EntContact cfat = utility.getRequiredContact(contacts, parentFatherId);
					if (cfat != null) {
						ActAddMember.marriageDate = cfat.getMarriageAnniversary();
					}
					if (marriageDate != null) {
						lblMarriage.setText(formatter.format(marriageDate));
						lblMarriage.setVisibility(View.VISIBLE);
					}
					isMarried = 1;
					spouseId = parentFatherId;
				}
			}
			break;
		case R.id.radiobuttonSon:
			if (checked)
				gender = MALE;
			relation = SON;
			break;
		case R.id.radiobuttonDaughter:
			if (checked)
				gender = FEMALE;
			relation = DAUGHTER;
			break;
		case R.id.radiobuttonSpouse:
			// Only relation depends on the checked state; the inter-family button and the spouse
			// count label change on every click.
			if (checked)
				relation = SPOUSE;
			btnInterFamily.setVisibility(View.VISIBLE);
			lblSpouseCount.setVisibility(View.INVISIBLE);
			break;
		}

		// Finds the chosen relative in contacts to fill the link ids; if it is absent, only the
		// gender and relation set above remain.
		for (EntContact ct : contacts) {
			if (selectedContactId == ct.getID()) {
				if (relation == FATHER || relation == MOTHER) {
					childId = ct.getID();
				} else if (relation == DAUGHTER || relation == SON) {
					// Example: a male relative with id 7 and spouseId 9 gives fatherId 7 and
					// motherId 9; a relative with no spouse leaves the other parent id at 0.
					if (ct.getIsMale() == MALE) {
						fatherId = selectedContactId;
						motherId = ct.getSpouseId();
					} else {
						motherId = selectedContactId;
						fatherId = ct.getSpouseId();
					}
				} else if (relation == SPOUSE) {
					spouseId = ct.getID();

					marriageDate = ct.getMarriageAnniversary();
					if (marriageDate != null) {
						lblMarriage.setText(formatter.format(marriageDate));
						lblMarriage.setVisibility(View.VISIBLE);
					}
					isMarried = 1;
					int sopuseGender = ct.getIsMale();
					// The new spouse takes the opposite gender: a relative with isMale 1 gives
					// gender 0, and any value other than 0 gives 0.
					gender = (sopuseGender == 0 ? 1 : 0);
				}
				btnSave.setVisibility(View.VISIBLE);
				break;
			}
		}

		btnSave.setVisibility(View.VISIBLE);

		// make the radio button group disabled
		for (int i = 0; i < radiogroupRelations.getChildCount(); i++) {
			((RadioButton) radiogroupRelations.getChildAt(i)).setEnabled(false);
		}

		// Inputs stay hidden until a relation has been chosen.
		enableAll();
	}

	/*
	 * Listener for the gender radio button group
	 */
	public void onGenderRadioButtonClicked(View view) {
		// Stores MALE or FEMALE only for the checked button; a click that leaves it unchecked
		// changes nothing.
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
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
	 * Each button records its dialog id in cur before showDialog, because datePickerListener is
	 * shared by all three dates.
	 */
	public void addListenerOnButton() {

		btnBirth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cur = DATE_DIALOG_BIRTH;
				showDialog(DATE_DIALOG_BIRTH);
			}

		});

		btnMarriage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cur = DATE_DIALOG_MARRIAGE;
				showDialog(DATE_DIALOG_MARRIAGE);
			}

		});

		btnDeath.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cur = DATE_DIALOG_DEATH;
				showDialog(DATE_DIALOG_DEATH);
			}

		});
	}

	/** Create a new dialog for date picker */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker opens on today's date, whichever date it is for.
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dp = null;

		switch (id) {
		case DATE_DIALOG_BIRTH:
			cur = DATE_DIALOG_BIRTH;
			break;
		case DATE_DIALOG_MARRIAGE:
			cur = DATE_DIALOG_MARRIAGE;
			break;
		case DATE_DIALOG_DEATH:
			cur = DATE_DIALOG_DEATH;
			break;
		}
		// open datepicker dialog.
		// set date picker for current date
		if (Build.VERSION.SDK_INT == 24) {

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			// On API level 24 only this notice is shown and null is returned, so no picker appears
			// and the dates stay unset unless picked elsewhere.
			AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
			builder = new AlertDialog.Builder(ActAddMember.this);
			builder.setMessage(
					"Android version 7.0 does not support Datepicker functionality. Please upgrade the mobile to Android version 7.1.2 or above. You may proceed without adding the date.\n")
					.setPositiveButton(ActAddMember.this.getString(R.string.ok), dialogClickListener).show();

		} else {
			// Dates after the current moment cannot be picked.
			dp = new DatePickerDialog(this, datePickerListener, year, month, day);
			dp.getDatePicker().setMaxDate(System.currentTimeMillis());
			Calendar minCal = Calendar.getInstance();
			// Sets a fixed earliest selectable date; the time fields are zeroed so the limit falls
			// at the start of that day.
			minCal.set(1653, 0, 1, 0, 0, 0);
			dp.getDatePicker().setMinDate(minCal.getTimeInMillis());
		}
		return dp;
	}

	// stores the picked date and shows it in the matching label
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			// The Calendar keeps the current time of day; only year, month and day come from the
			// picker.
			if (cur == DATE_DIALOG_BIRTH) {
				Calendar cal = Calendar.getInstance();
				cal.set(selectedYear, selectedMonth, selectedDay);
				birthDate = cal.getTime();
				lblBirth.setText(formatter.format(birthDate));
			} else if (cur == DATE_DIALOG_MARRIAGE) {
				Calendar cal = Calendar.getInstance();
				cal.set(selectedYear, selectedMonth, selectedDay);
				marriageDate = cal.getTime();
				lblMarriage.setText(formatter.format(marriageDate));
			} else if (cur == DATE_DIALOG_DEATH) {
				Calendar cal = Calendar.getInstance();
				cal.set(selectedYear, selectedMonth, selectedDay);
				deathDate = cal.getTime();
				lblDeath.setText(formatter.format(deathDate));
			}
			// showDialog caches each dialog by id and calls onCreateDialog only the first time.
			// Removing it here makes the next tap build a fresh one. Each date button sets cur,
			// so a cached picker, left with Cancel, still sets its own date.
			removeDialog(cur);
			// Cleared so a later pick cannot be routed to a stale target before a date button sets
			// cur again.
			cur = 0;

		}
	};

	public void addListenerOnChkIsNoMore() {

		// Looked up here because later code, including resetVariables and enableAll, uses
		// chkIsNoMore.
		chkIsNoMore = (CheckBox) findViewById(R.id.chkNoMore);
		chkIsNoMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// is chkIsNoMore checked?
				if (((CheckBox) v).isChecked()) {
					lblDeath.setVisibility(View.VISIBLE);
					btnDeath.setVisibility(View.VISIBLE);
					etAddress.setVisibility(View.INVISIBLE);
					etMobileNumber.setVisibility(View.INVISIBLE);
					etLandlineNumber.setVisibility(View.INVISIBLE);
					etEmail.setVisibility(View.INVISIBLE);
					// callAddMember reads isNoMore and sends empty contact details when it is 1,
					// even if the fields still hold text.
					isNoMore = 1;

				} else {
					lblDeath.setVisibility(View.INVISIBLE);
					btnDeath.setVisibility(View.INVISIBLE);
					etAddress.setVisibility(View.VISIBLE);
					etMobileNumber.setVisibility(View.VISIBLE);
					etLandlineNumber.setVisibility(View.VISIBLE);
					etEmail.setVisibility(View.VISIBLE);
					isNoMore = 0;
				}

			}
		});
	}

	/**
	 * This method is for implementing double tap proof. The "Save" button will be disabled if the user clicks it. The
	 * button will be enabled in,
	 * 
	 * 1. onPostExecute - after the insert
	 * 
	 * 2. showNoNameMessage - if no name is provided
	 * 
	 * 3. showDuplicateNameMessage - if duplicate or invalid combination is provided.
	 * 
	 * 
	 * @param view
	 */
	public void callAddMember(View view) {
		// Save is disabled before any check, and every return path below turns it back on; a save
		// that starts a request turns it back on in onPostExecute.
		btnSave.setEnabled(false);
		name = etName.getText().toString();
		name = name.trim();

		// A set interFamilyId skips the name and gender requirement.
		if (interFamilyId == 0) {
			if ((name == null) || (name.length() == 0) || gender == -1) {
				showNoNameMessage();
				btnSave.setEnabled(true);
				return;
			}
		}
		// The child check runs when either parent id is set; only if it does not, a set spouseId
		// triggers the duplicate-spouse check instead.
		if ((fatherId != 0 || motherId != 0) && utility.isDuplicateChild(contacts, name, fatherId, motherId)) {
			// Duplicate siblings not allowed.
			showDuplicateNameMessage();
			btnSave.setEnabled(true);
			return;
		} else if (spouseId != 0 && utility.isDuplicateSpouse(contacts, name, spouseId)) {
			// Duplicate spouse not allowed.
			showDuplicateNameMessage();
			btnSave.setEnabled(true);
			return;
		}

		surname = (etSurname.getText() == null ? "" : etSurname.getText().toString());
		surname = surname.trim();

		info = (etInfo.getText() == null ? "" : etInfo.getText().toString());
		info = info.trim();
		// A member marked as no longer alive gets empty address, phone and email, whatever the
		// fields contain.
		if (isNoMore == 0) {
			address = (etAddress.getText() == null ? "" : ((EditText) findViewById(R.id.txtAddress)).getText()
					.toString());
			address = address.trim();
			mobileNumber = (etMobileNumber.getText() == null ? "" : ((EditText) findViewById(R.id.txtMobileNumber))
					.getText().toString());
			mobileNumber = mobileNumber.trim();
			landlineNumber = (etLandlineNumber.getText() == null ? "" : ((EditText) findViewById(R.id.txtLandlineNumber))
					.getText().toString());
			landlineNumber = landlineNumber.trim();
			email = (etEmail.getText() == null ? "" : ((EditText) findViewById(R.id.txtEmail)).getText().toString());
			email = email.trim();
		} else {
			address = "";
			mobileNumber = "";
			landlineNumber = "";
			email = "";
		}

		// The request reads the instance fields filled above when it runs, so they must all be set
		// before execute.
		new insertMember().execute();
	}

	public void showDuplicateNameMessage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
		builder.setMessage(getString(R.string.duplicate)).show();
	}

	public void showNoNameMessage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
		builder.setMessage(getString(R.string.mandatory_error)).show();
	}

	/**
	 * calls the method for resetting variables when the reset button is clicked.
	 * 
	 * @param view
	 */
	public void resetVariables(View view) {
		resetVariables();
	}

	/**
	 * Resets all variables in the class to its initial values. This method is called from -
	 * 
	 * 1. After successful add of the member.
	 * 
	 * 2. When 'Reset' button is clicked.
	 * 
	 */
	protected void resetVariables() {
		// Also runs after a save, so the next member starts with no links, dates or relation.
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
		lblBirth.setText(null);
		lblMarriage.setText(null);
		lblDeath.setText(null);
		interFamilyId = 0;
		if (!isFirstMember) {
			((TextView) findViewById(R.id.lblDaughterCount)).setText(null);
			((TextView) findViewById(R.id.lblSonCount)).setText(null);
			((TextView) findViewById(R.id.lblSpouseCount)).setText(null);
		}
		((EditText) findViewById(R.id.txtAddress)).setText(null);
		((EditText) findViewById(R.id.txtMobileNumber)).setText(null);
		((EditText) findViewById(R.id.txtLandlineNumber)).setText(null);
		((EditText) findViewById(R.id.txtEmail)).setText(null);
		chkIsNoMore.setChecked(false);
		btnDeath.setVisibility(View.INVISIBLE);

		etName.setText(null);
		((TextView) findViewById(R.id.lblName)).setVisibility(View.INVISIBLE);

		etName.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblSurname)).setVisibility(View.INVISIBLE);
		etSurname.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.lblInfo)).setVisibility(View.INVISIBLE);
		etInfo.setVisibility(View.INVISIBLE);
		if (btnAddressBook != null)
			btnAddressBook.setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btnBirthdate)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btnMarriageAnniversarydate)).setVisibility(View.INVISIBLE);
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
		// The first-member layout has no relation to pick, which would show the inputs again.
		if (isFirstMember)
			enableAll();
		if (!isFirstMember) {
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
			// Rebuilds the relative list and button listeners from the current contacts, which may
			// have just been replaced by the server reply.
			addNewMember();
		}
	}

	public void callHome(View view) {
		navigateToManageFamily();
	}

	@Override
	public void onBackPressed() {
		navigateToManageFamily();
	}

	/**
	 * Leaving always asks for confirmation; a Yes returns RESULT_OK with isMemberAdded under
	 * "extra2", so the caller learns whether anything was saved.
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
					ActAddMember.this.finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_screen))
				.setPositiveButton(getString(R.string.yes), dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener).show();
	}

	/**
	 * Posts the member and refreshes contacts from the reply. It must be started only after
	 * callAddMember or onPositiveClick has filled the fields it reads.
	 */
	class insertMember extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user cannot interact with the form until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(ActAddMember.this, R.style.Theme_Dialog);
			pDialog.setMessage(ActAddMember.this.getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * creating New Member
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Builds the form fields the service expects; integers are sent as decimal strings.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("surname", surname));
			params.add(new BasicNameValuePair("info", info));
			params.add(new BasicNameValuePair("gender", "" + gender));
			params.add(new BasicNameValuePair("fatherId", "" + fatherId));
			params.add(new BasicNameValuePair("motherId", "" + motherId));
			params.add(new BasicNameValuePair("isMarried", "" + isMarried));
			params.add(new BasicNameValuePair("spouseId", "" + spouseId));
			params.add(new BasicNameValuePair("address", address));
			String birth;
			// A missing date is sent as the literal "0000-00-00"; set dates use formatter's
			// year-month-day form.
			if (birthDate == null)
				birth = "0000-00-00";
			else
				birth = formatter.format(birthDate);
			params.add(new BasicNameValuePair("birthDate", birth));
			String marriage;
			if (marriageDate == null)
				marriage = "0000-00-00";
			else
				marriage = formatter.format(marriageDate);
			params.add(new BasicNameValuePair("marriageAnniversary", marriage));

			params.add(new BasicNameValuePair("mobileNumber", mobileNumber));
			params.add(new BasicNameValuePair("landlineNumber", landlineNumber));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("isNoMore", "" + isNoMore));
			String death;
			if (deathDate == null)
				death = "0000-00-00";
			else
				death = formatter.format(deathDate);
			params.add(new BasicNameValuePair("deathAnniversary", death));
			params.add(new BasicNameValuePair("childId", "" + childId));
			params.add(new BasicNameValuePair("familyId", "" + familyId));
			params.add(new BasicNameValuePair("interFamilyId", "" + interFamilyId));
			// passing the version of the app.
			PackageInfo pInfo;
			// If the package lookup fails, the appVersion field is left out and the request still
			// goes ahead.
			try {
				pInfo = ActAddMember.this.getPackageManager().getPackageInfo(ActAddMember.this.getPackageName(), 0);
				String versionName = pInfo.versionName;
				params.add(new BasicNameValuePair("appVersion", "" + pInfo.versionCode));
			} catch (PackageManager.NameNotFoundException e) {
			}

			UtiServiceHandler sh = new UtiServiceHandler();
			// Sent by POST to the address in UtiUtility.extURLaddMember.
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLaddMember, UtiUtility.POST, params);
			success = -1;
			try {
				// An empty reply leaves success at -1, so onPostExecute then reports a connection
				// error. A reply that is not valid JSON is passed over the same way.
				if (jsonStr.compareTo("") != 0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
					// Only a reply with success 1 replaces contacts, with all entries from its
					// "Contacts" array.
					if (success == 1) {
						// When contacts is null the removal is skipped, but the add below still
						// uses the list.
						if (contacts != null)
							contacts.removeAll(contacts);
						JSONArray jsonArray = jsonObj.getJSONArray("Contacts");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonobject = jsonArray.getJSONObject(i);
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
		 * After completing background task
		 * */
		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActAddMember.this);
			btnSave.setEnabled(true);
			// A first-member save resets the short form, then calls processTheData, which picks
			// the relation layout only if the reply filled contacts.
			if (success == 1) {
				isMemberAdded = 1;
				builder.setMessage(getString(R.string.add_success)).show();
				resetVariables();
				if (isFirstMember) {
					isFirstMember = false;
					processTheData();
				} else {
					addNewMember();
				}
			} else if (success == -1) {
				// success is -1 when the reply was empty, was not JSON, or had no "success" field.
				builder.setMessage(getString(R.string.internet_error)).show();
			} else {
				builder.setMessage(getString(R.string.add_error)).show();
			}
		}

	}

	/**
	 * Registered on both radio groups but does nothing; gender and relation are set by the View
	 * handlers instead.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	/**
	 * Loads this family's contacts from the local database into contacts; if an SQLException is
	 * thrown, the list keeps its earlier value.
	 */
	private void getFamilyData() {
		UtiDatabaseHandler db = new UtiDatabaseHandler(this);
		try {
			contacts = db.getAllContacts(Integer.parseInt(familyId));
		} catch (SQLException sqlGetFamilyException) {
			db.close();
		} finally {
			// Closes the handler on every path, including after the catch has already closed it
			// once.
			db.close();
		}
	}
}
