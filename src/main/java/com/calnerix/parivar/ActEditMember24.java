/*
 * Edits one family member's profile. onCreate fills the form from the EntContact passed in the
 * launching intent. callEditMember trims and validates the input, and the updateMember task posts
 * it to the edit-member service. Shared fields carry the data between these steps: callEditMember
 * writes the names, contact strings and dates, the task reads them in the background, and on a
 * positive success code it copies them into memberToEdit. The no-more checkbox sets isNoMore,
 * which decides whether the death date or the contact fields are shown and sent. Leaving goes
 * through a yes/no dialog that returns memberToEdit and isMemberUpdated to the caller.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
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

public class ActEditMember24 extends FragmentActivity {

    /**
     * Request code that onActivityResult matches to recognise the contact picker's result.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    static final int DATE_DIALOG_BIRTH = 1;
    static final int DATE_DIALOG_MARRIAGE = 2;
    static final int DATE_DIALOG_DEATH = 3;
    protected int _id = 0;
    protected String name = "";
    protected String surname = "";
    protected String info = "";
    protected String address = "";
    protected String mobileNumber = "";
    protected String landlineNumber = "";
    protected String email = "";
    /**
     * 1 when the member is marked no more, 0 otherwise. It is set by isChecked and the checkbox
     * listener and sent as the isNoMore parameter.
     */
    protected int isNoMore = 0;
    protected String familyId = "";
    /**
     * Result code read from the service reply. -1 means no usable reply, a positive value means
     * saved, and anything else is shown as a save error.
     */
    protected int success = -1;
    protected EntContact memberToEdit;
    /**
     * Set to 1 after a successful save and returned to the caller as extra2, so the caller can
     * tell that memberToEdit changed.
     */
    protected int isMemberUpdated = 0;
    EditText etName;
    EditText etSurname;
    EditText etInfo;
    EditText etBirth;
    EditText etMarriage;
    EditText etDeath;
    EditText etAddress;
    EditText etMobileNumber;
    EditText etLandlineNumber;
    EditText etEmail;
    protected static TextView lblBirth;
    protected static Button btnAddressBook;
    protected static TextView lblDeath;
    protected static TextView lblMarriage;
    SimpleDateFormat formatter;
    /**
     * These are static, so they belong to the class rather than one screen. callEditMember
     * replaces them with parsed, shifted values, which onPostExecute then stores in memberToEdit.
     */
    protected static Date birthDate = null;
    protected static Date marriageDate = null;
    protected static Date deathDate = null;
    int cur = 0;
    private int day;
    private int month;
    private int year;
    private CheckBox chkIsNoMore;
    /**
     * Value sent for any date that is left empty or at the yyyy-MM-dd hint.
     */
    private String defaultDate = "0000-00-00";
    String stringBirth = defaultDate;
    String stringMarriage = defaultDate;
    String stringDeath = defaultDate;
    UtiUtility utility;
    /**
     * Contact chosen in the picker. It is set in onActivityResult and read by
     * retrieveContactNumber.
     */
    private Uri uriContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtiUtility.applySharedTheme(this);

        setContentView(R.layout.edit_member_24);
        // The same pattern shows dates and parses typed ones, and it matches the yyyy-MM-dd hint
        // text placed in empty date fields.
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        // The member arrives as a serializable extra and the family id as a string. memberToEdit
        // must not be null, because its id is read on the next lines.
        memberToEdit = (EntContact) getIntent().getSerializableExtra("extra");
        familyId = getIntent().getStringExtra("extra1");
        this._id = memberToEdit.getID();

        etName = (EditText) findViewById(R.id.txtName);
        etName.setText(memberToEdit.getNameWithoutTitle());
        etSurname = (EditText) findViewById(R.id.txtSurname);
        etSurname.setText(memberToEdit.getSurname());
        etInfo = (EditText) findViewById(R.id.txtInfo);
        etInfo.setText(memberToEdit.getInfo());
        lblBirth = (TextView) findViewById(R.id.lblBirthdate);
        birthDate = memberToEdit.getBirthDate();
        etBirth = (EditText) findViewById(R.id.txtBirthdate);
        // A null date shows the literal hint yyyy-MM-dd, which callEditMember later turns back
        // into defaultDate.
        etBirth.setText((birthDate == null) ? "yyyy-MM-dd" : formatter.format(birthDate));
        lblMarriage = (TextView) findViewById(R.id.lblMarriagedate);
        marriageDate = memberToEdit.getMarriageAnniversary();
        etMarriage = (EditText) findViewById(R.id.txtMarriageAnniversarydate);
        etMarriage.setText((marriageDate == null) ? "yyyy-MM-dd" : formatter.format(marriageDate));
        // When the instance count is above 1, the marriage date is hidden. callEditMember still
        // reads and sends its text.
        if (memberToEdit.getInstanceCount() > 1) {
            etMarriage.setVisibility(View.INVISIBLE);
            lblMarriage.setVisibility(View.INVISIBLE);
        }
        lblDeath = (TextView) findViewById(R.id.lblDeathdate);
        deathDate = memberToEdit.getDeathAnniversary();
        etDeath = (EditText) findViewById(R.id.txtDeathdate);
        etDeath.setText((deathDate == null) ? "yyyy-MM-dd" : formatter.format(deathDate));

        btnAddressBook = (Button) findViewById(R.id.btnAddressBook);
        etAddress = (EditText) findViewById(R.id.txtAddress);
        etAddress.setText(memberToEdit.getAddress());
        etMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);
        etMobileNumber.setText(memberToEdit.getMobileNumber());
        etLandlineNumber = (EditText) findViewById(R.id.txtLandlineNumber);
        etLandlineNumber.setText(memberToEdit.getLandlineNumber());
        etEmail = (EditText) findViewById(R.id.txtEmail);
        etEmail.setText(memberToEdit.getEmailId());
        chkIsNoMore = (CheckBox) findViewById(R.id.chkNoMore);
        // A member already marked no more starts with the death date shown and the contact fields
        // and address book button hidden.
        if (memberToEdit.getIsNoMore() == 1) {
            chkIsNoMore.setChecked(true);
            isChecked();
        }
        utility = new UtiUtility();
        // The listener is attached after the initial state is set, so only user taps reach it.
        addListenerOnChkIsNoMore();
    }

    /**
     * Keeps the layout and isNoMore in step with the checkbox. Checking calls isChecked;
     * unchecking hides the death date, shows the contact fields again and sets isNoMore to 0.
     */
    public void addListenerOnChkIsNoMore() {
        chkIsNoMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    isChecked();
                } else {
                    lblDeath.setVisibility(View.INVISIBLE);
                    etDeath.setVisibility(View.INVISIBLE);
                    etAddress.setVisibility(View.VISIBLE);
                    etMobileNumber.setVisibility(View.VISIBLE);
                    etLandlineNumber.setVisibility(View.VISIBLE);
                    etEmail.setVisibility(View.VISIBLE);
                    btnAddressBook.setVisibility(View.VISIBLE);
                    isNoMore = 0;
                }
            }
        });
    }

    /**
     * Switches to the no-more layout: the death date is shown, and the address book button and
     * contact fields are hidden. Setting isNoMore to 1 makes callEditMember validate the death
     * date and send empty contact fields.
     */
    protected void isChecked() {
        lblDeath.setVisibility(View.VISIBLE);
        etDeath.setVisibility(View.VISIBLE);
        btnAddressBook.setVisibility(View.INVISIBLE);
        etAddress.setVisibility(View.INVISIBLE);
        etMobileNumber.setVisibility(View.INVISIBLE);
        etLandlineNumber.setVisibility(View.INVISIBLE);
        etEmail.setVisibility(View.INVISIBLE);
        isNoMore = 1;
    }

    /**
     * Opens the contact picker only when READ_CONTACTS is already held. Otherwise the permission
     * is requested, and onRequestPermissionsResult opens the picker once it is granted.
     */
    public void selectMemberFromAddress(View view) {
        if (isAddressbookPermissionGranted()) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, CONTACT_PICKER_RESULT);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true. From API 23 on, it
     * returns false and requests READ_CONTACTS with request code 1 whenever the permission is not
     * yet granted.
     */
    public boolean isAddressbookPermissionGranted() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            } else {
                flag = false;
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 1);
            }
        }
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since only one permission is ever requested. The
        // request code is not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //resume tasks needing this permission
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, CONTACT_PICKER_RESULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker gives a different result code, so the mobile number field keeps its
        // text.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    // handle contact results
                    uriContact = data.getData();
                    // retrieveContactNumber returns null when the contact has no mobile number,
                    // and setting null text leaves the field empty.
                    String phoneNumber = retrieveContactNumber();
                    etMobileNumber.setText(phoneNumber);
                    break;
            }
        }
    }

    /**
     * Resolves the picked contact with two queries: first its _ID from the picker's URI, then a
     * phone number of type mobile for that contact id. It returns null when no such number exists.
     */
    private String retrieveContactNumber() {
        String contactNumber = null;
        String contactID = "";
        // getting contacts ID
        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        // If the URI yields no row, contactID stays empty and the phone query runs with an empty
        // id.
        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();
        // The contact id is bound as a selection argument, while the mobile type constant is
        // concatenated into the selection text.
        Cursor cursorPhone = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactID},
                null);
        // When a contact has several mobile numbers, only the first row returned is used.
        if (cursorPhone.moveToFirst()) {
            contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        cursorPhone.close();

        return contactNumber;
    }

    /**
     * Validates the form and, when every check passes, stores the trimmed values in the shared
     * fields and starts updateMember. A failed check clears flagSuccess, and later date checks are
     * skipped after that.
     */
    public void callEditMember(View view) {
        this.name = (etName.getText() == null) ? "" : etName.getText().toString();
        this.name = this.name.trim();
        boolean flagSuccess = true;

        // An empty or blank name is the only mandatory-field error. It also skips every date
        // check.
        if (this.name == null || this.name.length() == 0) {
            flagSuccess = false;
            showErrorMessage(getString(R.string.mandatory_error));
        }
        // birthdate,marriage and deathanniversary
        stringBirth = etBirth.getText().toString();
        // Example: the untouched hint yyyy-MM-dd becomes 0000-00-00. The text 1967-08-23 passes
        // verifyDate, is parsed as local midnight of that day and then moved by OFFSETFROMUTC
        // seconds plus one hour. Text that fails verifyDate blocks the save.
        if (flagSuccess && stringBirth != null && stringBirth.compareTo("") != 0) {
            if (stringBirth.compareTo("yyyy-MM-dd") == 0) {
                stringBirth = defaultDate;
            } else if (!utility.verifyDate(stringBirth)) {
                flagSuccess = false;
                stringBirth = null;
                showErrorMessage("Please add Birthdate in yyyy-MM-dd Format, like 1967-08-23");
            } else {
                try {
                    birthDate = formatter.parse(stringBirth);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(birthDate);
                    // Only the Date stored into memberToEdit is shifted. The string sent to the
                    // service stays as typed.
                    calendar.add(Calendar.SECOND, utility.OFFSETFROMUTC);
                    calendar.add(Calendar.HOUR, 1);
                    birthDate = calendar.getTime();
                } catch (ParseException pe) {
                    showErrorMessage("Please add Birthdate in yyyy-MM-dd Format, like 1967-08-23");
                }
            }
        }
        // Handled the same way as the birth date. The value is read even when the field is hidden
        // for members with more than one instance.
        stringMarriage = etMarriage.getText().toString();
        if (flagSuccess && stringMarriage != null && stringMarriage.compareTo("") != 0) {
            if (stringMarriage.compareTo("yyyy-MM-dd") == 0) {
                stringMarriage = defaultDate;
            } else if (!utility.verifyDate(stringMarriage)) {
                stringMarriage = null;
                flagSuccess = false;
                showErrorMessage("Please add Marriage date in yyyy-MM-dd Format, like 1967-08-23");
            } else {
                try {
                    marriageDate = formatter.parse(stringMarriage);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(marriageDate);
                    calendar.add(Calendar.SECOND, utility.OFFSETFROMUTC);
                    calendar.add(Calendar.HOUR, 1);
                    marriageDate = calendar.getTime();
                } catch (ParseException pe) {
                    showErrorMessage("Please add marriageDate in yyyy-MM-dd Format, like 1967-08-23");
                }
            }
        }
        stringDeath = etDeath.getText().toString();
        // The death date is validated only for members marked no more. For living members
        // deathDate is cleared below and no death date is sent.
        if (flagSuccess && isNoMore == 1 && stringDeath != null && stringDeath.compareTo("") != 0) {
            if (stringDeath.compareTo("yyyy-MM-dd") == 0) {
                stringDeath = defaultDate;
            } else if (!utility.verifyDate(stringDeath)) {
                stringDeath = null;
                flagSuccess = false;
                showErrorMessage("Please add date of death in yyyy-MM-dd Format, like 1967-08-23");
            } else {
                try {
                    deathDate = formatter.parse(stringDeath);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(deathDate);
                    calendar.add(Calendar.SECOND, utility.OFFSETFROMUTC);
                    calendar.add(Calendar.HOUR, 1);
                    deathDate = calendar.getTime();
                } catch (ParseException pe) {
                    showErrorMessage("Please add DeathDate in yyyy-MM-dd Format, like 1967-08-23");
                }
            }
        }
        // Reached only when the name and every date that was checked passed.
        if (flagSuccess) {
            this.surname = (etSurname.getText() == null) ? "" : etSurname.getText().toString();
            this.surname = this.surname.trim();
            this.info = (etInfo.getText() == null) ? "" : etInfo.getText().toString();
            this.info = this.info.trim();
            // For a living member, the death date is cleared and the contact fields are read. For
            // a member no more, the contact fields are sent empty, whatever the hidden fields
            // still hold.
            if (isNoMore == 0) {
                deathDate = null;
                stringDeath = defaultDate;
                this.address = (etAddress.getText() == null) ? "" : ((EditText) findViewById(R.id.txtAddress)).getText().toString();
                this.address = this.address.trim();
                this.mobileNumber = (etMobileNumber.getText() == null) ? "" : ((EditText) findViewById(R.id.txtMobileNumber)).getText().toString();
                this.mobileNumber = this.mobileNumber.trim();
                this.landlineNumber = (etLandlineNumber.getText() == null) ? "" : ((EditText) findViewById(R.id.txtLandlineNumber)).getText().toString();
                this.landlineNumber = this.landlineNumber.trim();
                this.email = (etEmail.getText() == null) ? "" : ((EditText) findViewById(R.id.txtEmail)).getText().toString();
                this.email = this.email.trim();
            } else {
                this.address = "";
                this.mobileNumber = "";
                this.landlineNumber = "";
                this.email = "";
            }
            // The task reads the fields set above from its background thread, so they must be
            // complete before execute.
            new updateMember().execute();
        }
    }

    /**
     * Shows the message in a plain dialog with no buttons; the user dismisses it by tapping
     * outside or pressing back.
     */
    public void showErrorMessage(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error).show();
    }

    public void resetVariables(View view) {
        resetVariables();
    }

    /**
     * Puts the form back to memberToEdit's text values and restores isNoMore from it. The three
     * dates come from the birthDate, marriageDate and deathDate fields, which callEditMember may
     * already have replaced with parsed values.
     */
    protected void resetVariables() {
        etName.setText(memberToEdit.getNameWithoutTitle());
        etSurname.setText(memberToEdit.getSurname());
        etInfo.setText(memberToEdit.getInfo());
        etBirth.setText((birthDate == null) ? "yyyy-MM-dd" : formatter.format(birthDate));
        etMarriage.setText((marriageDate == null) ? "yyyy-MM-dd" : formatter.format(marriageDate));
        etDeath.setText((deathDate == null) ? "yyyy-MM-dd" : formatter.format(deathDate));
        etAddress.setText(memberToEdit.getAddress());
        etMobileNumber.setText(memberToEdit.getMobileNumber());
        etLandlineNumber.setText(memberToEdit.getLandlineNumber());
        etEmail.setText(memberToEdit.getEmailId());
        // The checkbox shows the saved state; isNoMore is restored from memberToEdit on the next
        // line.
        chkIsNoMore.setChecked(memberToEdit.getIsNoMore() != 0);

        isNoMore = memberToEdit.getIsNoMore();
        // Hides the marriage field again for members with more than one instance, as onCreate
        // does.
        if (memberToEdit.getInstanceCount() > 1) {
            lblMarriage.setVisibility(View.INVISIBLE);
            etMarriage.setVisibility(View.INVISIBLE);
        }
        // Returns success to -1, the value that means no service reply yet.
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
     * Asks for confirmation before leaving. On yes it returns RESULT_OK with memberToEdit as extra
     * and isMemberUpdated as extra2, then finishes; on no the dialog just closes.
     */
    private void navigateToManageFamily() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_screen)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Posts the edited member in the background. It relies on callEditMember having filled the
     * shared fields before execute.
     */
    class updateMember extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActEditMember24.this, R.style.Theme_Dialog);
            pDialog.setMessage(getString(R.string.add_progress));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the form stays blocked until the reply arrives.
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
            // Both null and the hint text are sent as defaultDate. The same rule is applied to the
            // marriage and death strings below.
            stringBirth = (stringBirth != null && stringBirth.compareTo("yyyy-MM-dd") != 0) ? stringBirth : defaultDate;
            params.add(new BasicNameValuePair("birthDate", stringBirth));
            stringMarriage = (stringMarriage != null && stringMarriage.compareTo("yyyy-MM-dd") != 0) ? stringMarriage : defaultDate;
            params.add(new BasicNameValuePair("marriageAnniversary", stringMarriage));
            params.add(new BasicNameValuePair("mobileNumber", mobileNumber));
            params.add(new BasicNameValuePair("landlineNumber", landlineNumber));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("isNoMore", "" + isNoMore));
            stringDeath = (stringDeath != null && stringDeath.compareTo("yyyy-MM-dd") != 0) ? stringDeath : defaultDate;
            params.add(new BasicNameValuePair("deathAnniversary", stringDeath));
            params.add(new BasicNameValuePair("familyId", "" + familyId));

            UtiServiceHandler sh = new UtiServiceHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(UtiUtility.extURLEditMember, UtiUtility.POST, params);

            // Starting from -1 makes a missing reply show the internet error in onPostExecute.
            success = -1;
            try {
                // An empty response or a body without an integer "success" leaves success at -1.
                if (jsonStr.compareTo("") != 0) {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    success = jsonObj.getInt("success");
                }
            } catch (JSONException e) {

            }

            return null;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread after the request; the progress dialog is closed before any
            // result message is shown.
            pDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(ActEditMember24.this);
            // On success, the edits are copied into memberToEdit and isMemberUpdated is set before
            // navigateToManageFamily runs. A yes in the exit dialog therefore returns the updated
            // member, and the success message is shown together with that dialog.
            if (success > 0) {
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
                navigateToManageFamily();
                builder.setMessage(getString(R.string.add_success)).show();
            } else if (success == -1) {
                builder.setMessage(getString(R.string.internet_error)).show();
            } else {
                builder.setMessage(getString(R.string.add_error)).show();
            }
        }
    }
}
