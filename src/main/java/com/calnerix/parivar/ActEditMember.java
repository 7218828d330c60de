/*
 * Edits one family member passed in through the intent: names, notes, three optional dates and
 * contact details, which are then posted to a web service. onCreate fills the widgets from the
 * member and wires the listeners. The date buttons open managed date picker dialogs, and their one
 * shared listener reads cur to decide which date to store. callEditMember copies the trimmed input
 * into fields, and the updateMember background task posts them and stores the reply code in
 * success. onPostExecute turns that code into a message and, on success, writes the values back
 * into the member. Back, the home action and a successful save all lead to a Yes/No prompt that
 * returns the member and an updated flag to the caller.
 */
package com.calnerix.parivar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

public class ActEditMember extends FragmentActivity  {
	/**
	 * Request code for the contact picker; onActivityResult matches on it.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	/**
	 * These ids serve both as showDialog ids and as values of cur, so they must stay distinct and
	 * non-zero, since cur 0 means no date dialog is open.
	 */
	static final int DATE_DIALOG_BIRTH = 1;
	static final int DATE_DIALOG_MARRIAGE = 2;
	static final int DATE_DIALOG_DEATH = 3;
	/**
	 * These widgets and dates are static, so every instance of this activity in the process shares
	 * them. onCreate overwrites them, and the date listener, delete handlers and reset all read or
	 * write them.
	 */
	protected static Button btnBirth;
	protected static Button btnMarriage;
	protected static Button btnAddressBook;
	protected static Button btnDeath;
	protected static Button btnDeleteBirth;
	protected static Button btnDeleteDeath;
	protected static Button btnDeleteMarriage;
	protected static TextView lblBirth;
	protected static TextView lblDeath;
	protected static TextView lblMarriage;
	/**
	 * A null date means none: its label is empty, its delete button stays hidden, and the upload
	 * sends 0000-00-00.
	 */
	protected static Date birthDate = null;
	protected static Date marriageDate = null;
	protected static Date deathDate = null;
	EditText etName;
	EditText etSurname;
	EditText etInfo;
	EditText etAddress;
	EditText etMobileNumber;
	EditText etLandlineNumber;
	EditText etEmail;
	/**
	 * Pattern yyyy-MM-dd, used both for the labels and for the posted dates.
	 */
	SimpleDateFormat formatter;

	/**
	 * Member read from the "extra" intent extra. onCreate calls getID on it, so it must not be
	 * null. Its setters run only after the server reports success.
	 */
	protected EntContact memberToEdit;
	protected int _id = 0;
	/**
	 * callEditMember fills these with trimmed input. The background task posts them, and
	 * onPostExecute copies them into the member.
	 */
	protected String name = "";
	protected String surname = "";
	protected String info = "";
	protected String address = "";
	protected String mobileNumber = "";
	protected String landlineNumber = "";
	protected String email = "";
	/**
	 * Is 1 while the no-more box is checked and 0 otherwise. isChecked and the checkbox listener
	 * set it, and it is posted as isNoMore.
	 */
	protected int isNoMore = 0;
	protected String familyId = "";
	private CheckBox chkIsNoMore;
	private Uri uriContact;
	/**
	 * Reply code: -1 means no usable reply, a positive value means saved, and any other value is
	 * an error.
	 */
	protected int success = -1;
	/**
	 * Set to 1 after a successful save and returned to the caller as "extra2".
	 */
	protected int isMemberUpdated = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.edit_member);
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The caller passes the member as a serializable "extra" and the family id as the string
		// "extra1".
		memberToEdit = (EntContact)getIntent().getSerializableExtra("extra");
		familyId = getIntent().getStringExtra("extra1");
		_id = memberToEdit.getID();
		etName = findViewById(R.id.txtName);
		etName.setText(memberToEdit.getNameWithoutTitle());
		etSurname = findViewById(R.id.txtSurname);
		etSurname.setText(memberToEdit.getSurname());
		etInfo = findViewById(R.id.txtInfo);
		etInfo.setText(memberToEdit.getInfo());
		lblBirth = findViewById(R.id.lblBirthdate);
		birthDate = memberToEdit.getBirthDate();
		// For example, a birth date of 5 January 2001 shows as 2001-01-05.
		lblBirth.setText(birthDate == null? "" : formatter.format(birthDate));
		btnBirth = findViewById(R.id.btnBirthdate);
		btnDeleteBirth = findViewById(R.id.btnDeleteBirthdate);
		if(birthDate != null){
			btnDeleteBirth.setVisibility(View.VISIBLE);
		}
		lblMarriage = findViewById(R.id.lblMarriagedate);
		marriageDate = memberToEdit.getMarriageAnniversary();
		lblMarriage.setText(marriageDate == null? "" : formatter.format(marriageDate));
		btnMarriage = findViewById(R.id.btnMarriageAnniversarydate);
		btnDeleteMarriage = findViewById(R.id.btnDeleteMarriagedate);
		if(marriageDate != null){
			btnDeleteMarriage.setVisibility(View.VISIBLE);
		}
		if(memberToEdit.getInstanceCount() > 1){
			//Marriage date is not editable if more than 1 instance of marriage/adoption.
			lblMarriage.setVisibility(View.INVISIBLE);
			btnMarriage.setVisibility(View.INVISIBLE);
		}
		lblDeath = findViewById(R.id.lblDeathdate);
		deathDate = memberToEdit.getDeathAnniversary();
		lblDeath.setText(deathDate == null? "" : formatter.format(deathDate));
		btnDeath = findViewById(R.id.btnDeathdate);
		btnDeleteDeath = findViewById(R.id.btnDeleteDeathdate);
		if(deathDate != null){
			btnDeleteDeath.setVisibility(View.VISIBLE);
		}
		btnAddressBook = findViewById(R.id.btnAddressBook);
		etAddress = findViewById(R.id.txtAddress);
		etAddress.setText(memberToEdit.getAddress());
		etMobileNumber = findViewById(R.id.txtMobileNumber);
		etMobileNumber.setText(memberToEdit.getMobileNumber());
		etLandlineNumber = findViewById(R.id.txtLandlineNumber);
		etLandlineNumber.setText(memberToEdit.getLandlineNumber());
		etEmail = findViewById(R.id.txtEmail);
		etEmail.setText(memberToEdit.getEmailId());
		chkIsNoMore = findViewById(R.id.chkNoMore);
		// isChecked touches the death and contact views, so this call must stay after all the
		// findViewById calls above.
		if(memberToEdit.getIsNoMore() == 1){
			chkIsNoMore.setChecked(true);
			isChecked();
		}
		addListenerOnChkIsNoMore();
		addListenerOnButton();
	}

	public void addListenerOnButton(){
		// showDialog runs onCreateDialog only the first time for each id. After that it shows the
		// cached dialog, which is why onDateSet removes it.
		btnBirth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//calls onCreateDialog() with ID 1
				cur = DATE_DIALOG_BIRTH;
				showDialog(DATE_DIALOG_BIRTH);
			}

		});
		btnMarriage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//calls onCreateDialog() with ID 2
				cur = DATE_DIALOG_MARRIAGE;
				showDialog(DATE_DIALOG_MARRIAGE);
			}

		});
		btnDeath.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//calls onCreateDialog() with ID 3
				cur = DATE_DIALOG_DEATH;
				showDialog(DATE_DIALOG_DEATH);
			}

		});
	}

	/**
	 * Holds the id of the date dialog that is open. Each date button sets it, also for a cached
	 * picker, and onDateSet reads it to pick the field. It is 0 after a date is set.
	 */
	int cur = 0;
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			// The picker gives a 0-based month, as Calendar.set expects. Picking 2001, 0, 5 gives
			// a date that formats as 2001-01-05. The time of day stays at the current time, but
			// the formatter drops it.
			if(cur == DATE_DIALOG_BIRTH){
				Calendar cal=Calendar.getInstance();
				cal.set(selectedYear, selectedMonth, selectedDay);
				birthDate = cal.getTime();
				lblBirth.setText(formatter.format(birthDate));
				btnDeleteBirth.setVisibility(View.VISIBLE);
			}else if(cur == DATE_DIALOG_MARRIAGE){
				Calendar cal=Calendar.getInstance();
				cal.set(selectedYear, selectedMonth, selectedDay);
				marriageDate = cal.getTime();
				lblMarriage.setText(formatter.format(marriageDate));
				btnDeleteMarriage.setVisibility(View.VISIBLE);
			}else if(cur == DATE_DIALOG_DEATH){
				Calendar cal=Calendar.getInstance();
				cal.set(selectedYear, selectedMonth, selectedDay);
				deathDate = cal.getTime();
				lblDeath.setText(formatter.format(deathDate));
				btnDeleteDeath.setVisibility(View.VISIBLE);
			}
			// Dropping the cached dialog makes the next showDialog rebuild it through
			// onCreateDialog, seeded from the date just stored.
			removeDialog(cur);
			cur = 0;
		}};

		@Override
		protected Dialog onCreateDialog(int id) {
			// Stays null on API level 24, so no picker is returned there.
			DatePickerDialog dp = null;
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			switch (id) {
				case DATE_DIALOG_BIRTH:
					cur = DATE_DIALOG_BIRTH;
					if(birthDate != null){
						// Date.getYear counts from 1900 and getMonth is 0-based, matching the
						// picker. For 15 March 1990, getYear is 90, so year becomes 1990, month 2
						// and day 15.
						year = birthDate.getYear() + 1900;
						month = birthDate.getMonth();
						day = birthDate.getDate();
					}
					break;
				case DATE_DIALOG_MARRIAGE:
					cur = DATE_DIALOG_MARRIAGE;
					if(marriageDate != null){
						year = marriageDate.getYear() + 1900;
						month = marriageDate.getMonth();
						day = marriageDate.getDate();
					}
					break;
				case DATE_DIALOG_DEATH:
					cur = DATE_DIALOG_DEATH;
					if(deathDate != null){
						year = deathDate.getYear() + 1900;
						month = deathDate.getMonth();
						day = deathDate.getDate();
					}
					break;
			}
			// On API level 24 only an information message is shown, in place of a picker.
			if (Build.VERSION.SDK_INT == 24) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				};
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Android version 7.0 does not support Datepicker functionality. Please upgrade the mobile to Android version 7.1.2 or above.\n")
						.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
			} else {
				// create a new DatePickerDialog with values you want to show
				dp = new DatePickerDialog(this, datePickerListener, year, month, day);
				// Dates after today cannot be picked. The lower bound is 1 January of the year set
				// below, because month 0 is January.
				dp.getDatePicker().setMaxDate(System.currentTimeMillis());
				Calendar minCal = Calendar.getInstance();
				// This Calendar.set overload leaves the milliseconds at their current value, so
				// the bound can be up to a second past midnight.
				minCal.set(1653, 0, 1, 0, 0, 0);
				dp.getDatePicker().setMinDate(minCal.getTimeInMillis());
			}
			return dp;
		}

		/**
		 * Asks for confirmation before clearing the birth date. Only an OK button is set, so
		 * closing the prompt any other way keeps the date.
		 */
		public void deleteBirthdate(View view){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Clearing to null hides the delete button again, and the next save
							// posts 0000-00-00 for this date.
							birthDate = null;
							lblBirth.setText(null);
							btnDeleteBirth.setVisibility(View.INVISIBLE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//do nothing
							break;
					}
				}
			};

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.delete) + "?")
					.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
		}

		/**
		 * Same confirm-then-clear flow as deleteBirthdate, for the marriage date.
		 */
		public void deleteMarriagedate(View view){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							marriageDate = null;
							lblMarriage.setText(null);
							btnDeleteMarriage.setVisibility(View.INVISIBLE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//do nothing
							break;
					}
				}
			};

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.delete) + "?")
					.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
		}

		/**
		 * Same confirm-then-clear flow, for the death date.
		 */
		public void deleteDeathdate(View view){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							deathDate = null;
							lblDeath.setText(null);
							btnDeleteDeath.setVisibility(View.INVISIBLE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//do nothing
							break;
					}
				}
			};

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.delete) + "?")
					.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
		}

		/**
		 * Unchecking hides the death date controls and shows the contact fields again. The stored
		 * death date is kept here, but callEditMember sets it to null when isNoMore is 0.
		 */
		public void addListenerOnChkIsNoMore() {
			chkIsNoMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						isChecked();
					} else {
						lblDeath.setVisibility(View.INVISIBLE);
						btnDeath.setVisibility(View.INVISIBLE);
						btnAddressBook.setVisibility(View.VISIBLE);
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
		 * Sets the no-more state: death date controls shown, address-book button and contact
		 * fields hidden. onCreate and the checkbox listener both call this to keep the view and
		 * isNoMore in step.
		 */
		protected void isChecked(){
			lblDeath.setVisibility(View.VISIBLE);
			btnDeath.setVisibility(View.VISIBLE);
			btnAddressBook.setVisibility(View.INVISIBLE);
			etAddress.setVisibility(View.INVISIBLE);
			etMobileNumber.setVisibility(View.INVISIBLE);
			etLandlineNumber.setVisibility(View.INVISIBLE);
			etEmail.setVisibility(View.INVISIBLE);
			isNoMore = 1;
		}

		/**
		 * Opens the system contact picker only when contact access is already granted. Otherwise
		 * the permission request started below resumes the flow in onRequestPermissionsResult.
		 */
		public void selectMemberFromAddress(View v) {
			if(isAddressbookPermissionGranted()){
				Intent iContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(iContact, CONTACT_PICKER_RESULT);
			}
		}

	/**
	 * Below API 23, permissions are granted at install, so this returns true. Otherwise it returns
	 * false while a request is pending.
	 */
	public boolean isAddressbookPermissionGranted() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code is not checked. The only request in this class uses code 1, and a
		// granted first result reopens the picker.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Intent iContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(iContact, CONTACT_PICKER_RESULT);
		}
	}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A cancelled pick returns without RESULT_OK, so the mobile field is left as it is.
			if (resultCode == RESULT_OK){
				switch (requestCode) {
					//Return from Address Book where member is picked, get mobile number
					case CONTACT_PICKER_RESULT:
						uriContact = data.getData();
						String phoneNumber = retrieveContactNumber();
						etMobileNumber.setText(phoneNumber);
						break;
				}
			}
		}

		/**
		 * Two queries: the first reads the contact's _ID from the picked URI, and the second finds
		 * that contact's phone rows of type mobile. If no row matches, contactID stays empty and
		 * no phone row is found.
		 */
		private String retrieveContactNumber() {
			String contactNumber=null;
			String contactID="";
			Cursor cursorID = getContentResolver().query(uriContact,
					new String[]{ContactsContract.Contacts._ID},
					null,null,null);

			if (cursorID.moveToFirst()) {
				contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
			}

			cursorID.close();

			Cursor cursorPhone  = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},

					(ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ? AND "+ ContactsContract.CommonDataKinds.Phone.TYPE+" = "+ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE),
					new String[]{contactID},
					null);

			if(cursorPhone.moveToFirst()) {
				int col=cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				contactNumber=cursorPhone.getString(col);
			}

			cursorPhone.close();
			// Returns the first mobile number found, or null if there is none. TextView.setText
			// treats null as empty text.
			return contactNumber;
		}

		/**
		 * Runs only when the trimmed name is non-empty. Otherwise it shows the mandatory-field
		 * message and posts nothing.
		 */
		public void callEditMember(View view) {
			name = etName.getText() == null ? "" : etName.getText().toString();
			name = name.trim();
			if (name == null || name.length() == 0){
				showNoNameMessage();
			}else {
				surname = etSurname.getText() == null? "" : etSurname.getText().toString();
				surname = surname.trim();
				info = etInfo.getText() == null? "" : etInfo.getText().toString();
				info = info.trim();
				// When the member is not marked no-more, any death date is dropped and the contact
				// fields are read. When marked, the contact values are sent as empty strings.
				if (isNoMore == 0) {
					deathDate = null;
					address = etAddress.getText() == null ? "" : ((EditText) findViewById(R.id.txtAddress)).getText().toString();
					address = address.trim();
					mobileNumber = etMobileNumber.getText() == null ? "" : ((EditText) findViewById(R.id.txtMobileNumber)).getText().toString();
					mobileNumber = mobileNumber.trim();
					landlineNumber = etLandlineNumber.getText() == null ? "" : ((EditText) findViewById(R.id.txtLandlineNumber)).getText().toString();
					landlineNumber = landlineNumber.trim();
					email = etEmail.getText() == null ? "" : ((EditText) findViewById(R.id.txtEmail)).getText().toString();
					email = email.trim();
				} else {
					address = "";
					mobileNumber = "";
					landlineNumber = "";
					email = "";
				}
				// An AsyncTask runs only once, so each save starts a new task.
				new updateMember().execute();
			}
		}

		public void showNoNameMessage(){
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.mandatory_error)).show();
		}

		/**
		 * View-argument wrapper, so a button can trigger the reset.
		 */
		public void resetVariables(View view) {
			resetVariables();
		}

		/**
		 * Puts the text fields and the checkbox back to the member's stored values. The date
		 * labels are rebuilt from the current birthDate, marriageDate and deathDate fields, not
		 * from the member.
		 */
		protected void resetVariables() {
			etName.setText(memberToEdit.getNameWithoutTitle());
			etSurname.setText(memberToEdit.getSurname());
			etInfo.setText(memberToEdit.getInfo());
			lblBirth.setText(birthDate == null ? "" : formatter.format(birthDate));
			lblMarriage.setText(marriageDate == null ? "" : formatter.format(marriageDate));
			lblDeath.setText(deathDate == null ? "" : formatter.format(deathDate));
			etAddress.setText(memberToEdit.getAddress());
			etMobileNumber.setText(memberToEdit.getMobileNumber());
			etLandlineNumber.setText(memberToEdit.getLandlineNumber());
			etEmail.setText(memberToEdit.getEmailId());
			// setChecked does not fire the click listener, so contact and death visibility is not
			// changed here. Only isNoMore is reset.
			chkIsNoMore.setChecked(memberToEdit.getIsNoMore() != 0);
			isNoMore = memberToEdit.getIsNoMore();
			if (birthDate != null) {
				btnDeleteBirth.setVisibility(View.VISIBLE);
			} else {
				btnDeleteBirth.setVisibility(View.INVISIBLE);
			}
			if (marriageDate != null) {
				btnDeleteMarriage.setVisibility(View.VISIBLE);
			} else {
				btnDeleteMarriage.setVisibility(View.INVISIBLE);
			}
			if (deathDate != null) {
				btnDeleteDeath.setVisibility(View.VISIBLE);
			} else {
				btnDeleteDeath.setVisibility(View.INVISIBLE);
			}
			if (memberToEdit.getInstanceCount() > 1) {
				//Marriage date is not editable if more than 1 instance of marriage/adoption.
				lblMarriage.setVisibility(View.INVISIBLE);
				btnMarriage.setVisibility(View.INVISIBLE);
				btnDeleteMarriage.setVisibility(View.INVISIBLE);
			}
			// Resets the reply code to -1, the no-reply value.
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
		 * Yes returns RESULT_OK with the member and the updated flag, even when nothing was saved
		 * (the flag is then 0). No keeps the screen open.
		 */
		private void navigateToManageFamily(){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent returnIntent = new Intent();
							returnIntent.putExtra("extra", memberToEdit);
							returnIntent.putExtra("extra2", isMemberUpdated);
							setResult(RESULT_OK, returnIntent);
							finish();
							break;

						case DialogInterface.BUTTON_NEGATIVE:

							//No button clicked
							break;
					}
				}
			};

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exit_screen))
					.setPositiveButton(getString(R.string.yes), dialogClickListener)
					.setNegativeButton(getString(R.string.no), dialogClickListener).show();
		}

		/**
		 * Posts the edited values on a background thread between a progress dialog and a result
		 * message. It reads the activity fields that callEditMember set just before execute.
		 */
		class updateMember extends AsyncTask<String, String, String> {

			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(ActEditMember.this,  R.style.Theme_Dialog);
				pDialog.setMessage(getString(R.string.add_progress));
				pDialog.setIndeterminate(false);
				// Cannot be cancelled, so the user waits until onPostExecute dismisses it.
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected String doInBackground(String... args) {

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("_id", "" + _id));
				params.add(new BasicNameValuePair("name", name));
				params.add(new BasicNameValuePair("surname", surname));
				params.add(new BasicNameValuePair("info", info));
				params.add(new BasicNameValuePair("address", address));
				// Null dates are posted as the literal 0000-00-00. Set dates use the yyyy-MM-dd
				// formatter.
				String birth = birthDate == null ? "0000-00-00" : formatter.format(birthDate);
				params.add(new BasicNameValuePair("birthDate", birth));
				String marriage = marriageDate == null ? "0000-00-00" : formatter.format(marriageDate);
				params.add(new BasicNameValuePair("marriageAnniversary", marriage));
				params.add(new BasicNameValuePair("mobileNumber", mobileNumber));
				params.add(new BasicNameValuePair("landlineNumber", landlineNumber));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("isNoMore", "" + isNoMore));
				String death = deathDate == null ? "0000-00-00" : formatter.format(deathDate);
				params.add(new BasicNameValuePair("deathAnniversary", death));
				params.add(new BasicNameValuePair("familyId", "" + familyId));

				// getting JSON string from URL
				UtiServiceHandler sh = new UtiServiceHandler();
				// The reply is parsed only when it is non-empty. See the existing comment inside
				// the try block for how success is set.
				String jsonStr = sh.makeServiceCall(UtiUtility.extURLEditMember, UtiUtility.POST, params);

				success = -1;
				try {
					// An empty reply, or JSON without an integer "success", leaves success at
					// -1, the value that means no reply.
					if(jsonStr.compareTo("") != 0) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						success = jsonObj.getInt("success");
					}
				}catch (JSONException e){
				}
				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {
				pDialog.dismiss();

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(ActEditMember.this);
				// Only a positive code updates the member. Code -1 shows the internet error, and
				// every other code shows the generic error.
				if(success > 0) {
					memberToEdit.setName(name);
					memberToEdit.setSurname(surname);
					memberToEdit.setInfo(info);
					memberToEdit.setBirthDate(birthDate);
					memberToEdit.setMarriageAnniversary(marriageDate);
					memberToEdit.setDeathAnniversary(deathDate);
					memberToEdit.setAddress(address);
					memberToEdit.setMobileNumber(mobileNumber);
					memberToEdit.setLandlineNumber(landlineNumber);
					memberToEdit.setEmailId(email);
					memberToEdit.setIsNoMore(isNoMore);
					isMemberUpdated = 1;
					// The exit prompt and the success message are both shown here, one after the
					// other.
					navigateToManageFamily();
					builder.setMessage(getString(R.string.add_success)).show();
				}else if(success == -1){
					builder.setMessage(getString(R.string.internet_error)).show();
				}else{
					builder.setMessage(getString(R.string.add_error)).show();
				}
			}
		}
	}
