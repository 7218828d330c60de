/*
 * Lets the user pick a parent from one family and reorder that parent's children, then sends the
 * new sibling order to a remote service. onCreate reads the family's contacts from the local
 * database and keeps only those who are a father or mother of another contact. It sorts them by
 * name and hands distinct copies to UtiUtility before wiring the selection button. onPositiveClick
 * turns the dialog choice into a contact id and lists that parent's children. callArrangeSiblings
 * joins their ids and sequence numbers and runs insertSiblingSequence, whose result decides the
 * message shown and the flag returned to the calling screen on exit.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActArrangeSiblings extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener{

	/**
	 * Holds -1 until the background task parses a response; the task writes it and onPostExecute
	 * reads it.
	 */
	protected int success = -1;
	/**
	 * Children of the selected parent in display order; null after a reset.
	 */
	protected ArrayList<EntContact> siblings ;
	/**
	 * Only family members who appear as another contact's father or mother.
	 */
	protected ArrayList<EntContact> contacts;
	private ListView lv;
	private AdaArrangeSiblingsAdapter arrangeSiblingAdapter;
	RequestParams params = new RequestParams();
	int position =0;
	ProgressDialog prgDialog;
	AlertDialog.Builder builder;
	UtiUtility utility;
	EntContact selectedContact;
	int selectedContactId =0;
	protected EntContact ct;
	protected String familyId;
	private Button btnRelation;
	protected static TextView lblRelativeName;
	/**
	 * The two lists are comma-separated and in matching order, one entry per sibling.
	 */
	String idList = "";
	String seqList = "";
	private Button btnSave;
	/**
	 * Set to 1 after a successful save and returned to the caller as "extra2".
	 */
	int isArrangeSiblingAdded =0;
	/**
	 * Every contact of the family; stays null if the database read fails.
	 */
	ArrayList<EntContact> allContactList =null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		utility=new UtiUtility();
		setContentView(R.layout.arrange_siblings);
		btnSave = (Button) findViewById(R.id.btnSave);
		prgDialog = new ProgressDialog(this, R.style.Theme_Dialog);
		builder = new AlertDialog.Builder(this);
		// Parsed as an int in getFamilyData, so it must hold a numeric family id.
		familyId = getIntent().getStringExtra("extra1"); 
		btnRelation=(Button) findViewById(R.id.btnRelation);
		lblRelativeName=(TextView)findViewById(R.id.lblRelative);
		getFamilyData();
		if(contacts ==null) {
			contacts = new ArrayList<EntContact>();
		}

		// The selection button is wired only when at least one contact has a child; otherwise
		// tapping it does nothing.
		if(contacts!=null && !contacts.isEmpty()) {
			btnRelation.setFocusableInTouchMode(true);
			btnRelation.requestFocus();
			Collections.sort(contacts,
					new EntContactChainedSorter(
							new Comparator[] { EntContactNameSorter.getInstance() }));
			ArrayList<EntContact> cloneContacts=utility.getDistinctCloneContactList(contacts);
			utility.copyContactsToEntity(cloneContacts);
			enableSelection();
		}
	}

	public void enableSelection(){
		View.OnClickListener listenerRelative = new View.OnClickListener() {
			@Override
			public void onClick(View frmview) {
				FragmentManager fm = getFragmentManager();
				UtiAlertDialogRadio alert = new UtiAlertDialogRadio();  
				Bundle b  = new Bundle();
				b.putInt("position", position);
				alert.setArguments(b);

				alert.show(fm, "alert_dialog_radio");				
			}
		};   	
		btnRelation.setOnClickListener(listenerRelative);
	}

	@Override
	public void onPositiveClick(int position) {
		// The dialog reports the index of the chosen row, and the key at that index is parsed as
		// the contact id.
		selectedContactId =Integer.parseInt(EntRadioKeyValue.key[position]);
		selectedContact = utility.getRequiredContact(contacts, selectedContactId);
		lblRelativeName.setText(selectedContact.getName());
		lblRelativeName.setVisibility(View.VISIBLE);
		// Children are taken from allContactList rather than contacts, so children without
		// children of their own are still listed.
		siblings = getNextGeneration(allContactList,selectedContactId);
		arrangeSiblingAdapter = new AdaArrangeSiblingsAdapter(this, siblings); 
		lv=(ListView) findViewById(R.id.list_siblings);
		lv.setVisibility(View.VISIBLE);
		lv.setItemsCanFocus(true);
		lv.setAdapter(arrangeSiblingAdapter);

		Button buttonAdd=(Button)findViewById(R.id.btnCancel);
		buttonAdd.setVisibility(View.VISIBLE);
		buttonAdd=(Button)findViewById(R.id.btnReset);
		buttonAdd.setVisibility(View.VISIBLE);
		btnSave.setVisibility(View.VISIBLE);
	}


	public void resetVariables(View arg0){
		resetVariables();
	}

	/**
	 * lv is assigned only in onPositiveClick, which is also where the reset button becomes
	 * visible, so a reset always follows a selection.
	 */
	protected void resetVariables(){
		lblRelativeName.setText("");
		siblings=null;
		lblRelativeName.setVisibility(View.INVISIBLE);
		lv.setVisibility(View.INVISIBLE);
		Button buttonAdd=(Button)findViewById(R.id.btnCancel);
		buttonAdd.setVisibility(View.INVISIBLE);
		buttonAdd=(Button)findViewById(R.id.btnReset);
		buttonAdd.setVisibility(View.INVISIBLE);
		btnSave.setVisibility(View.INVISIBLE);
		btnSave.setEnabled(true);
		enableSelection();
	}

	public void callHome(View view) {
		navigateToManageFamily();
	}

	public void onBackPressed() {
		navigateToManageFamily();
	}

	/**
	 * Asks for confirmation first; Yes returns RESULT_OK with the saved flag and closes, while No
	 * keeps the user on this screen.
	 */
	private void navigateToManageFamily(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent returnIntent = new Intent();
					returnIntent.putExtra("extra2", isArrangeSiblingAdded);
					setResult(RESULT_OK,returnIntent);  
					finish(); 
					break;

				case DialogInterface.BUTTON_NEGATIVE:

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
	 * Keeps a contact when any contact in the family names it as father or mother. For example, if
	 * A is B's father and B is C's mother, contacts becomes {A, B}. On SQLException allContactList
	 * stays null and contacts stays empty.
	 */
	private void getFamilyData() {
		UtiDatabaseHandler db = new UtiDatabaseHandler(this);
		contacts = new ArrayList<EntContact>();
		try {
			allContactList = db.getAllContacts(Integer.parseInt(familyId));
		} catch(SQLException sqle) {
			db.close();
		} finally {
			db.close();
		}
		if(allContactList !=null) {
			for (EntContact ctp : allContactList) {
				boolean retain = false;
				for (EntContact ctc : allContactList) {
					if(ctc.getFatherId()==ctp.getID() || ctc.getMotherId()==ctp.getID()) {
						retain = true;
						break;
					}
				}
				if(retain) {
					contacts.add(ctp);
				}
			}
		}
	}

	/**
	 * Edits the matching contacts in place, so a filled-in birth date stays on the objects in the
	 * list passed in.
	 */
	public ArrayList<EntContact> getNextGeneration(ArrayList<EntContact> cloneContacts, int id) {
		ArrayList<EntContact> newContacts = new ArrayList<EntContact>();
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.getTime();
		for (EntContact cn : cloneContacts) {
			if(cn.getFatherId()==id ||cn.getMotherId()==id) {
				cn.setName(cn.getName());
				// contacts without a birth date sort last
				if(cn.getBirthDate()==null)
					cn.setBirthDate(new Date(2999,12,31));
				newContacts.add(cn);
			}
		}
		// Orders siblings by stored sequence first, breaking ties by birth date and then by name.
		Collections.sort(newContacts,
				new EntContactChainedSorter(
						new Comparator[] {
						EntContactSeqSorter.getInstance(),
						EntContactBDateSorter.getInstance(),
						EntContactNameSorter.getInstance() }));					
		return newContacts;
	}

	public void callArrangeSiblings(View arg0) {
		// Disabled to block a second submission while the task runs; onPostExecute enables it
		// again.
		btnSave.setEnabled(false);
		idList = "";
		seqList="";
		// The field being edited keeps its number only when it loses focus.
		lv.clearFocus();
		// For sibling ids 5 and 9 with sequences 1 and 2, this builds "5,9" and "1,2". An empty
		// list yields two empty strings.
		for (EntContact ctp : siblings) {
			if(!idList.equals(""))
				idList=idList.concat(",");
			idList=idList.concat(""+ctp.getID());
			if(!seqList.equals(""))
				seqList=seqList.concat(",");
			seqList=seqList.concat(""+ctp.getSiblingSeq());
		}
		new insertSiblingSequence().execute();
	}

	public void showNoSequnceMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mandatory_error)).show();
	}

	/**
	 * The background thread writes success, and onPostExecute reads it on the UI thread after the
	 * post completes.
	 */
	class insertSiblingSequence extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset so that a missing or unreadable reply is reported as a connection error.
			success = -1;
			pDialog = new ProgressDialog(ActArrangeSiblings.this, R.style.Theme_Dialog);
			pDialog.setMessage(getString(R.string.add_progress));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("familyid", familyId));
			params.add(new BasicNameValuePair("idList", idList));
			params.add(new BasicNameValuePair("seqList", seqList));
			UtiServiceHandler sh = new UtiServiceHandler();
			String jsonStr = sh.makeServiceCall(UtiUtility.extURLAddSiblingSeq, UtiUtility.POST, params);
			try {
				// An empty reply leaves success at -1, and so does a body that is not JSON or has
				// no integer "success", because getInt then throws.
				if (jsonStr.compareTo("")!=0) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					success = jsonObj.getInt("success");
				} 
			} catch (JSONException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			btnSave.setEnabled(true);
			pDialog.dismiss();
			// A positive value means saved; -1 means no usable reply; 0 or any other value means
			// the service rejected the request.
			if (success > 0) {
				isArrangeSiblingAdded = 1;
				// Clears the list and label, so another parent must be chosen before the next
				// save.
				resetVariables();
				builder.setMessage(getString(R.string.add_success)).show();
			} else if (success == -1) {
				builder.setMessage(getString(R.string.internet_error)).show();
			} else {
				builder.setMessage(getString(R.string.add_error)).show();
			}
		}
	}
}
