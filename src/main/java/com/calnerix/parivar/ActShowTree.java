/*
 * Shows one family's tree from locally stored contacts, one page at a time: a top couple followed
 * by their children, where a tap moves down a generation and Back moves up one. The family to show
 * comes from the FAMILY_SUMMARY preference, either directly when it holds one entry or through a
 * picker. Its contacts, events and announcements are read from the local database into
 * masterContactList, events and announcements, after which processTheData rebuilds the page. Every
 * radio dialog shares the static EntRadioKeyValue arrays and the radioButtonSelection field, which
 * must be set before the dialog opens so onPositiveClick knows how to read the chosen key. Child
 * screens report back through onActivityResult, which either patches the local data or starts
 * GetUpdatedData to pull fresh data from the server, while photos pass through a picker, a crop
 * screen and a crop result receiver before upload.
 */
package com.calnerix.parivar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnerix.parivar.crop.CropActivity;
import com.steelkiwi.cropiwa.image.CropIwaResultReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for two callbacks: onPositiveClick from the shared radio dialog, and
 * onCropSuccess or onCropFailed from the crop result receiver that selectImageFromGallery
 * registers.
 */
public class ActShowTree extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener, CropIwaResultReceiver.Listener
{
    protected UtiUtility utility;
    protected SharedPreferences sharedPreferences;
    protected UtiDatabaseHandler db;
    protected EntContact yourSelf;
    private AdaShowTreeAdapter treeAdapter;
    /**
     * Full contact list of the current family as loaded from the database. Display code works on
     * clones of it, so the names stored here stay unformatted; the list is replaced on every
     * reload and patched in place after edits and deletes.
     */
    protected ArrayList<EntContact> masterContactList;
    protected ArrayList<EntEvent> events;
    protected ArrayList<EntAnnouncement> announcements;
    protected String adminSet = "";
    /**
     * Id of the family on screen, taken from the first "_" field of its FAMILY_SUMMARY entry. It
     * is parsed with Integer.parseInt for database reads and is also the prefix of the
     * YOUR_IDENTITY and YOUR_SUBFAMILY entries.
     */
    protected String familyId = "";
    protected String adminId = "";
    protected String displayFamilyName = "";
    protected String isAdminList = "";
    /**
     * True when the fifth "_" field of the family's summary entry is not "0". It selects the full
     * or the short operations menu and decides whether the profile popup shows the add, edit and
     * delete buttons and the tappable photo.
     */
    protected boolean isFamilyAdmin = false;
    /**
     * Set once a family entry is loaded; processTheData shows the name label, the photo and the
     * menu icon only while it is true.
     */
    boolean isFamily = false;
    protected int position = 0;
    /**
     * Records which radio dialog is open, so onPositiveClick can interpret the chosen key. The
     * dialog's callback carries only a position, so this must be set before each dialog is shown.
     */
    private int radioButtonSelection = 0;

    /**
     * These constants serve two roles: IDENTIFY_YOURSELF, SELECT_SPOUSE, SELECT_SUBFAMILY,
     * TREE_BUTTON, OPERATION_MENU, SEARCHED_ITEM and DETACH_TREE_MULTISELECTION are values of
     * radioButtonSelection, while ADD_MEMBER, EDIT_MEMBER, DELETE_MEMBER, MANAGE_DP and
     * GET_PERMISSION are request codes for startActivityForResult. ADD_MEMBER is also the request
     * code used for ActArrangeSiblings.
     */
    private final int IDENTIFY_YOURSELF      = 1;
    private final int SELECT_SPOUSE          = 2;
    private final int SELECT_SUBFAMILY       = 3;
    private final int TREE_BUTTON            = 4;
    private final int OPERATION_MENU         = 5;
    private final int ADD_MEMBER             = 6;
    private final int EDIT_MEMBER            = 7;
    private final int DELETE_MEMBER          = 8;
    private final int MANAGE_DP              = 9;
    private final int SEARCHED_ITEM          = 10;
    private final int DETACH_TREE_MULTISELECTION = 11;
    private final int GET_PERMISSION         = 12;

    int buttonClicked = 0;
    /**
     * Result of the latest server call, shared by both background tasks: the server's "success"
     * value, 1 when the reply carries none, and -1 when no reply came.
     */
    int success = -1;
    /**
     * Ids of the couple at the top of the page on screen. getNextGeneration writes them, and
     * openPreviousScreen reads parentId to find the generation above.
     */
    int parentId, parentSpouseId;
    /**
     * Contact whose profile was last opened. The popup buttons, the photo upload and the spouse
     * and search picks all act on this field.
     */
    EntContact selectedContact;
    /**
     * Rows currently in the tree list, with the top couple first and then its children; handed to
     * the photo upload together with the contact.
     */
    ArrayList<EntContact> selectedContacts;

    private CropIwaResultReceiver cropResultReceiver;

    AlertDialog.Builder builder;

    /**
     * Keys of the admin menu. Each key equals the RAD_ constant of its entry, so onPositiveClick
     * compares the parsed key with those constants directly. The labels are appended in onCreate
     * to the empty strings of operationValue.
     */
    protected final String[] operationKey = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    protected String[] operationValue = {"", "", "", "", "", "", "", "", "", ""};

    /**
     * Values of the parsed menu keys. In the short menu the keys "7", "8" and "9" keep these
     * numbers, so picking its first row, position 0, yields key 7, which is RAD_SEARCH.
     */
    private final int RAD_ADD_MEMBER = 0;
    private final int RAD_ADD_EVENT = 1;
    private final int RAD_ADD_ANNOUNCEMENT = 2;
    private final int RAD_MANAGE_DP = 3;
    private final int RAD_ATTACH_TREE = 4;
    private final int RAD_DETACH_TREE = 5;
    private final int RAD_ARRANGE_SIBLINGS = 6;
    private final int RAD_SEARCH = 7;
    private final int RAD_STATISTIC = 8;
    private final int RAD_REFRESH = 9;


    protected ImageView dp;
    protected ImageView manageOps;
    protected TextView lblFamilyName;
    protected String createdBy = "";
    protected Intent intent;
    /**
     * Short menu for non-admins, limited to search, statistics and refresh but using the same keys
     * as the admin menu for those three.
     */
    protected final String[] operationKeyNoAdmin = {"7", "8", "9"};
    protected String[] operationValueNoAdmin = {"", "", ""};

    // member statistic counters
    protected int memberTotal = 0, memberMale = 0, memberFemale = 0, memberExpired = 0;
    /**
     * Width of the menu icon, read in processTheData. setDP sizes the profile photo to width/2.5,
     * so the default 50 would give a 20-pixel square.
     */
    protected int width = 50;
    protected EntContact cnt;
    /**
     * Recreated on every processTheData call with the adapter then in use; onCropSuccess hands it
     * the selected contact and the current rows.
     */
    UtiPhotoUpload photoUpload;

    /**
     * Applies the shared theme before setContentView so the layout inflates with it, binds the
     * header views and fills the menu labels, then loads the tree. getFamilyTree comes last
     * because it may call processTheData, which needs the views and the labels to be ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UtiUtility.applySharedTheme(this);

        utility = new UtiUtility(this);
        db = new UtiDatabaseHandler(this);
        sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
        setContentView(R.layout.show_tree);
        lblFamilyName = (TextView) findViewById(R.id.Label_familyName);
        // ORs the underline flag into the label's existing paint flags, so flags already set on
        // the label are kept.
        lblFamilyName.setPaintFlags(lblFamilyName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        manageOps = (ImageView) findViewById(R.id.manageImage);
        dp = (ImageView) findViewById(R.id.myPhoto);

        // setup the key and values, values will be depending on permission
        operationValue[0] += getString(R.string.opAddMember);
        operationValue[1] += getString(R.string.opAddEvent);
        operationValue[2] += getString(R.string.opAddAnnouncement);
        operationValue[3] += getString(R.string.opAddDP);
        operationValue[4] += getString(R.string.opAttachTree);
        operationValue[5] += getString(R.string.opDetachTree);
        operationValue[6] += getString(R.string.arrange_siblings);
        operationValue[7] += getString(R.string.opSearch);
        operationValue[8] += getString(R.string.opStatistic);
        operationValue[9] += getString(R.string.refresh);

        operationValueNoAdmin[0] += getString(R.string.opSearch);
        operationValueNoAdmin[1] += getString(R.string.opStatistic);
        operationValueNoAdmin[2] += getString(R.string.refresh);
        getFamilyTree(); // retrieves the family tree and fill in all the variables and process
    }

    // called when there is going to be any update in the tree variables (masterContactList, events, Announcements)
    protected void processTheData()
    {
        if(isFamily) // show edit-able fields
        {
            lblFamilyName.setVisibility(View.VISIBLE);
            dp.setVisibility(View.VISIBLE);
            manageOps.setVisibility(View.VISIBLE);
            // getWidth returns 0 if the icon has not been laid out yet; setDP then computes a size
            // of 0 and shows the default profile drawable.
            width = manageOps.getWidth();

            lblFamilyName.setText(displayFamilyName);
            // Resolves the current user's own contact for this family. While it is null or has no
            // name, taps on rows ask the user to identify first.
            yourSelf = utility.getYourIdentity(masterContactList, familyId);
            setDP(yourSelf);// sets the user photo on the profile photo
        }
        else // hide edit-able fields
        {
            lblFamilyName.setVisibility(View.INVISIBLE);
            manageOps.setVisibility(View.INVISIBLE);
            dp.setVisibility(View.INVISIBLE);
        }
        if(masterContactList != null && !masterContactList.isEmpty())
        {
            // Works on clones because getTopContact and getNextGeneration overwrite names with
            // combined couple labels and fill in missing birth dates. The master list keeps the
            // raw values used for profiles, search and statistics.
            ArrayList<EntContact> cloneContacts = getCloneContactList(masterContactList);
            // The root is found from the first contact of the list, and the page then shows that
            // root with its spouse followed by their children.
            int topContactId = utility.getRootId(cloneContacts, masterContactList.get(0));
            EntContact first = getTopContact(cloneContacts, topContactId, utility.getRequiredContact(cloneContacts, topContactId).getSpouseId());

            // create the navigation tree for the contacts and show it
            selectedContacts = new ArrayList<>();
            selectedContacts.add(first);
            // Children are matched against the root and the spouse id of the first row, so the
            // page holds the couple and their offspring.
            selectedContacts.addAll(getNextGeneration(cloneContacts, topContactId, first.getSpouseId()));
            treeAdapter = new AdaShowTreeAdapter(ActShowTree.this, selectedContacts);
            ListView listview = (ListView) findViewById(R.id.list);
            listview.setAdapter(treeAdapter);

            photoUpload = new UtiPhotoUpload(this, null, treeAdapter); // for photo upload, tree, page to be passed

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    EntContact ct = treeAdapter.getItem(position);

                    if(ct != null)
                    {
                        // A row with children drills down: that row becomes the top couple of a
                        // new page. The page is rebuilt from fresh clones so that labels formatted
                        // on an earlier page are not formatted a second time.
                        if(ct.getHasChild() == 1)  // navigate to the tree for child node
                        {
                            ArrayList<EntContact> cloneContacts = getCloneContactList(masterContactList);
                            int topContactId = ct.getID();
                            EntContact first = getTopContact(cloneContacts, topContactId, ct.getSpouseId());

                            // create the navigation tree for the contacts and show it
                            selectedContacts = new ArrayList<EntContact>();
                            selectedContacts.add(first);
                            selectedContacts.addAll(getNextGeneration(cloneContacts, topContactId, first.getSpouseId()));
                            // The adapter's contents are swapped and the list redrawn, so the same
                            // adapter instance that photoUpload holds stays attached to the list.
                            treeAdapter.update(getBaseContext(), selectedContacts);
                            treeAdapter.notifyDataSetChanged();
                        }
                        else // if no child, then show the profile of the contact
                        {
                            // the user has to identify himself first
                            if(yourSelf != null && yourSelf.getName() != null)
                            {
                                // The adapter row carries a formatted label, so the real contact
                                // is fetched from the master list by id and spouse id before the
                                // profile opens.
                                selectedContact = utility.getRequiredContact(masterContactList, ct.getID(), ct.getSpouseId());
                                showProfile(selectedContact);
                            }
                            else
                            {
                                showIdentifyPopup();
                            }
                        }
                    }
                }
            });

            // on long press shows the full profile and operations
           listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    // the user has to identify himself first
                    if(yourSelf != null && yourSelf.getName() != null)
                    {
                        EntContact ct = treeAdapter.getItem(position);

                        if(ct != null)
                        {
                            // A long press opens the profile even for rows with children, which a
                            // plain tap would drill into instead.
                            selectedContact = utility.getRequiredContact(masterContactList, ct.getID(), ct.getSpouseId());
                            if(selectedContact != null)
                            {
                                showProfile(selectedContact);
                            }
                        }
                    }
                    else
                    {
                        showIdentifyPopup();
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
        else
        {
            // With no contacts to show, the operations menu opens at once; a throwaway view fills
            // onClickManage's click-handler parameter.
            View v = new View(this);
            onClickManage(v);
        }
    }

    /**
     * For a married contact, the user first chooses between the contact and the spouse in a radio
     * dialog, and that choice reaches onPositiveClick under SELECT_SPOUSE. An unmarried contact,
     * or one with spouse id 0, opens the popup at once.
     */
    protected void showProfile(EntContact selectedContact)
    {
        if(selectedContact.getSpouseId() > 0) // if married, then show both in dialog
        {
            radioButtonSelection = SELECT_SPOUSE;
            EntContact spouse = utility.getRequiredContact(masterContactList, selectedContact.getSpouseId());
            ArrayList<EntContact> spouseContacts = new ArrayList<EntContact>();

            spouseContacts.add(selectedContact);
            spouseContacts.add(spouse);
            // Fills the radio dialog's shared key and value lists with the two contacts; the key
            // picked later is parsed as a contact id.
            utility.copyContactsToEntity(spouseContacts);

            FragmentManager manager = getFragmentManager();
            UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
            Bundle b = new Bundle();
            b.putInt("position", position);
            alert.setArguments(b);
            alert.show(manager, "alert_dialog_radio");
        }
        else
        {
            showPopup(selectedContact);
        }
    }

    /**
     * Shows the user's own photo in the header, scaled to a square of width/2.5 pixels, rounded. A
     * width below 2 gives size 0, and size 0 or a missing photo shows the default profile
     * drawable. A null or nameless contact leaves the image unchanged.
     */
    public void setDP(EntContact ct)
    {
        if(ct != null && ct.getName() != null)
        {
            Bitmap bitmap = UtiUtility.getPhoto(ct.getID());
            int wd = Math.round(width/2.5f);

            if(bitmap != null && (wd > 0))
            {
                Bitmap bp = getResizedBitmap(bitmap, wd, wd);
                dp.setVisibility(View.VISIBLE);
                dp.setImageBitmap(bp);
            }
            else
            {
                dp.setImageResource(R.drawable.profile);
            }
        }
    }

    public Bitmap getResizedBitmap(Bitmap image, int bitmapWidth, int bitmapHeight)
    {
        // Scales with filtering on and does not keep the aspect ratio, so setDP's square target
        // stretches a photo that is not square.
        return Bitmap.createScaledBitmap(image, bitmapWidth, bitmapHeight, true);
    }

    /**
     * Points the shared radio arrays at the full or the short operations menu, depending on admin
     * rights, and opens the radio dialog. The choice is handled in onPositiveClick under
     * OPERATION_MENU.
     */
    public void onClickManage(View v)
    {
        if(isFamilyAdmin)
        {
            EntRadioKeyValue.key = operationKey;
            EntRadioKeyValue.value = operationValue;
        }
        else
        {
            EntRadioKeyValue.key = operationKeyNoAdmin;
            EntRadioKeyValue.value = operationValueNoAdmin;
        }

        radioButtonSelection = OPERATION_MENU;
        FragmentManager manager = getFragmentManager();
        UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
        Bundle b = new Bundle();
        b.putInt("position", position);
        alert.setArguments(b);
        alert.show(manager, "alert_dialog_radio");
    }

    // returns the root contact of the sub family saved for this family, if any
    public EntContact getSubFamilyRoot(ArrayList<EntContact> contacts, String familyId)
    {
        int i = 0;
        EntContact subFamily = new EntContact();
        String subFamilyRoot = sharedPreferences.getString("YOUR_SUBFAMILY", "");
        if(!subFamilyRoot.equals(""))
        {
            StringTokenizer tk = new StringTokenizer(subFamilyRoot, ",");
            while(tk.hasMoreTokens())
            {
                String temp = tk.nextToken();
                if(temp.substring(0,9).equalsIgnoreCase(familyId))
                {
                    String id = temp.substring(9);
                    int i1 = (id != null && TextUtils.isDigitsOnly(id)) ? Integer.parseInt(id) : i;
                    subFamily = utility.getRequiredContact(contacts, i1);
                    break;
                }
            }
        }
        return subFamily;
    }

    // On clicking the photo, let the user identify himself
    public void onClickYourDP(View v)
    {
        showIdentifyPopup();
    }

    /**
     * Shows a prompt that cannot be cancelled. Its OK button opens a radio dialog of contacts, and
     * the pick is stored as the user's identity under IDENTIFY_YOURSELF; with no contacts loaded,
     * OK only closes the prompt.
     */
    protected void showIdentifyPopup()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_NEUTRAL: // this is the ok button
                        if(masterContactList == null || masterContactList.isEmpty()){}
                        else
                        {
                            radioButtonSelection = IDENTIFY_YOURSELF;

                            ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(masterContactList);
                            utility.copyContactsToEntity(cloneContacts);

                            FragmentManager manager = getFragmentManager();
                            UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
                            Bundle b = new Bundle();
                            b.putInt("position", position);
                            alert.setArguments(b);
                            alert.show(manager, "alert_dialog_radio");
                        }
                        break;
                }
            }
        };
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.identify)).setNeutralButton(getString(R.string.ok), dialogClickListener).setCancelable(false).show();
    }

    /**
     * Asks the user to choose the root of a sub family. The primary contacts are sorted by
     * relation and then by name before they are listed, and the pick is saved in YOUR_SUBFAMILY
     * through onPositiveClick under SELECT_SUBFAMILY.
     */
    public void onClickFamilyRoot(View v)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // before displaying order the list
                ArrayList<EntContact> primaryContacts = utility.getPrimaryContacts(masterContactList);
                Collections.sort(primaryContacts, new EntContactChainedSorter(new EntContactRelationSorter().getInstance(), new EntContactNameSorter().getInstance()));

                switch(which)
                {
                    case DialogInterface.BUTTON_NEUTRAL: // this is the ok button
                        if(masterContactList == null || masterContactList.isEmpty()){}
                        else
                        {
                            radioButtonSelection = SELECT_SUBFAMILY;
                            utility.copyContactsToEntity(primaryContacts);

                            FragmentManager manager = getFragmentManager();
                            UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
                            Bundle b = new Bundle();
                            b.putInt("position", position);
                            alert.setArguments(b);
                            alert.show(manager, "alert_dialog_radio");
                        }
                        break;
                }
            }
        };

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.select_subfamily)).setNeutralButton(getString(R.string.ok), dialogClickListener).show();
    }

    /**
     * Lets the user rename the family. On OK, every FAMILY_SUMMARY entry is rewritten from its
     * first six "_" fields, and field 2 is replaced in the entry whose id matches familyId; for
     * example "7_a_Old_b_1_c" becomes "7_a_New_b_1_c". The label and displayFamilyName change
     * along with it.
     */
    public void onClickFamilyName(View v)
    {
        builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setText(displayFamilyName);
        builder.setView(input);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEUTRAL: // this is the ok button
                        String newName = input.getText().toString();
                        // "," and "_" separate FAMILY_SUMMARY's entries and fields.
                        newName = newName.replaceAll("[,_]", " ").trim();

                        // Input that becomes empty after cleaning and trimming, such as "_ ,",
                        // leaves the summary untouched.
                        if(newName != null && newName.length() != 0)
                        {
                            String familyNameList = sharedPreferences.getString("FAMILY_SUMMARY", "");
                            String familyNameListTemp = "";
                            StringTokenizer tokenizer = new StringTokenizer(familyNameList, ",");
                            while(tokenizer.hasMoreTokens())
                            {
                                String temp = tokenizer.nextToken();
                                String separated[] = temp.split("_");
                                if(separated[0].equalsIgnoreCase(familyId))
                                {
                                    separated[2] = newName;
                                    createdBy = separated[5];
                                    displayFamilyName = newName;
                                }

                                // Entries are joined again with "," between them, so the rebuilt
                                // list keeps the same count and order as before.
                                if(!familyNameListTemp.equals("")) familyNameListTemp = familyNameListTemp.concat(",");
                                familyNameListTemp = familyNameListTemp.concat(separated[0]).concat("_");
                                familyNameListTemp = familyNameListTemp.concat(separated[1]).concat("_");
                                familyNameListTemp = familyNameListTemp.concat(separated[2]).concat("_");
                                familyNameListTemp = familyNameListTemp.concat(separated[3]).concat("_");
                                familyNameListTemp = familyNameListTemp.concat(separated[4]).concat("_");
                                familyNameListTemp = familyNameListTemp.concat(separated[5]);
                            }
                            utility.SavePreferences("FAMILY_SUMMARY", familyNameListTemp);
                            lblFamilyName.setText(newName);
                        }
                        break;
                }
            }
        };

        builder.setMessage(getString(R.string.rename_family)).setNeutralButton(getString(R.string.ok), dialogClickListener).show();
    }

    /**
     * Single entry point for every radio dialog. radioButtonSelection tells which dialog produced
     * the click, and the key at the clicked position of EntRadioKeyValue.key is read the way that
     * dialog's caller set it up: as a contact id, a family id, a menu key or an attached-family
     * record.
     */
    @Override
    public void onPositiveClick(int position)
    {
        if(radioButtonSelection == IDENTIFY_YOURSELF)
        {
            // Keys of the identity picker are contact ids; the chosen contact becomes yourSelf,
            // and the header photo is updated to match.
            int yourIdentityId = Integer.parseInt(EntRadioKeyValue.key[position]);

            yourSelf = utility.getRequiredContact(masterContactList, yourIdentityId);

            setDP(yourSelf);

            // The first identity ever stored is the bare familyId+contactId pair, so familyId
            // "123456789" with key "42" gives "12345678942". Later picks pass the old list, the
            // new id and the family to updateSPList, and its result is saved.
            String yourIdentity = sharedPreferences.getString("YOUR_IDENTITY", "");
            String str = "";
            if(yourIdentity.equals(""))
            {
                str = str.concat(familyId);
                str = str.concat(EntRadioKeyValue.key[position]);
            }
            else
            {
                str =  str.concat(utility.updateSPList(yourIdentity, EntRadioKeyValue.key[position], familyId));
            }

            utility.SavePreferences("YOUR_IDENTITY", str);
        }
        else if(radioButtonSelection == SELECT_SPOUSE)
        {
            int selectId = Integer.parseInt(EntRadioKeyValue.key[position]);
            selectedContact = utility.getRequiredContact(masterContactList, selectId);

            showPopup(selectedContact);
        }
        else if(radioButtonSelection == SELECT_SUBFAMILY)
        {
            int yourFamilyRoot = Integer.parseInt(EntRadioKeyValue.key[position]);
            utility.getRequiredContact(masterContactList, yourFamilyRoot);

            // Stored in the same familyId+contactId form as YOUR_IDENTITY, which getSubFamilyRoot
            // later splits after nine characters.
            String familyRoot = sharedPreferences.getString("YOUR_SUBFAMILY", "");
            String str = "";
            if(familyRoot.equals(""))
            {
                str = str.concat(familyId);
                str = str.concat(EntRadioKeyValue.key[position]);
            }
            else
            {
                str =  str.concat(utility.updateSPList(familyRoot, EntRadioKeyValue.key[position], familyId));
            }
            utility.SavePreferences("YOUR_SUBFAMILY", str);
        }
        else if(radioButtonSelection == TREE_BUTTON)
        {
            // Keys of the family picker are family ids. The matching FAMILY_SUMMARY entry supplies
            // the id, creator, name and admin flag, in the same way getFamilyTree reads a single
            // family.
            int selectedFamilyId = Integer.parseInt(EntRadioKeyValue.key[position]);
            String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY", "");
            String temp = utility.getFamilyParamsFromList(familyNameListTemp, selectedFamilyId + "");
            String separated[] = temp.split("_");
            familyId = separated[0];
            createdBy = separated[5];
            displayFamilyName = separated[2];
            if(!separated[4].equals("0"))
            {
                isFamilyAdmin = true;
            }
            else
            {
                isFamilyAdmin = false;
            }

            isFamily = true;
            // The database is closed after the reads whether or not they succeed. On SQLException,
            // any list not yet read keeps its earlier value, and the tree is drawn from what is
            // held.
            try
            {
                masterContactList = db.getAllContacts(selectedFamilyId);
                events = db.getAllEvents(selectedFamilyId);
                announcements = db.getAllAnnouncements(selectedFamilyId);
            }
            catch (SQLException e)
            {
                db.close();
            }
            finally
            {
                db.close();
            }

            processTheData();
        }
        else if(radioButtonSelection == OPERATION_MENU) // selection of menu options
        {
            // Menu keys are the RAD_ values themselves, not row positions, so the short non-admin
            // menu still resolves to the right action.
            int key = Integer.parseInt(EntRadioKeyValue.key[position]); // in alert dialog, radio button starts with 0

            if(key == RAD_ADD_MEMBER)
            {
                Intent intent;
                // The 24-suffixed screens are used only on exactly API level N; every other level,
                // whether above or below it, gets the regular screens.
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
                {
                    intent = new Intent(this, ActAddMember24.class);
                }
                else
                {
                    intent = new Intent(this, ActAddMember.class);
                }
                intent.putExtra("extra1", familyId);
                startActivityForResult(intent, ADD_MEMBER);
            }
            else if(key == RAD_ADD_EVENT) // event management part
            {
                // only those people who are admin can create or edit events, but can delete their own events
                Intent intent;
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
                {
                    intent = new Intent(this, ActAddEvent24.class);
                }
                else
                {
                    intent = new Intent(this, ActAddEvent.class);
                }

                // The event and announcement screens get the current list, the family id, the
                // creator and the primary contacts; their results come back under request codes 1
                // and 2.
                intent.putExtra("extra", events);
                intent.putExtra("extra1", familyId);
                intent.putExtra("extra2", createdBy);
                intent.putExtra("extra3", utility.getPrimaryContacts(masterContactList));
                startActivityForResult(intent, 1);
            }
            else if(key == RAD_ADD_ANNOUNCEMENT) // announcement management
            {
                Intent intent = new Intent(this, ActAddAnnouncement.class);
                intent.putExtra("extra", announcements);
                intent.putExtra("extra1", familyId);
                intent.putExtra("extra2", createdBy);
                intent.putExtra("extra3", utility.getPrimaryContacts(masterContactList));
                startActivityForResult(intent, 2);
            }
            else if(key == RAD_MANAGE_DP) // adding photo
            {
                // A crop left with Back keeps this screen's receiver registered: the crops of
                // Manage photos are not for it.
                if(cropResultReceiver != null) cropResultReceiver.unregister(this);
                // The photo manager gets a cloned contact list. Its result, request code 3, only
                // redraws the tree.
                ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(masterContactList);
                Intent intent = new Intent(this, ActManagePhoto.class);
                intent.putExtra("extra", cloneContacts);
                startActivityForResult(intent, 3);
            }
            else if(key == RAD_ATTACH_TREE) // connect to other family tree
            {
                Intent intent = new Intent(this, ActAttachTree.class);
                intent.putExtra("extra", masterContactList);
                intent.putExtra("extra1", familyId);
                startActivityForResult(intent, 4);
            }
            else if(key == RAD_DETACH_TREE) // detach attached family, use async task to get the attached family list
            {
                // The attached-family list is fetched from the server first; getAttachedTree then
                // shows a message, opens the detach screen directly or shows a picker.
                new getAttachedTree().execute();
            }
            else if(key == RAD_ARRANGE_SIBLINGS) // re-arranging the details
            {
                Intent intent = new Intent(this, ActArrangeSiblings.class);
                intent.putExtra("extra1", familyId);
                // Uses ADD_MEMBER as its request code, so its result goes through the add-member
                // branch of onActivityResult and refreshes on status 1.
                startActivityForResult(intent, ADD_MEMBER);
            }
            else if(key == RAD_SEARCH) // searching the details
            {
                searchMember();
            }
            else if(key == RAD_STATISTIC) // statistic part
            {
                showStatistic();
            }
            else if(key == RAD_REFRESH) // updated info
            {
                new GetUpdatedData().execute();
            }
        }
        else if(radioButtonSelection == DETACH_TREE_MULTISELECTION) // multiselection of attached tree
        {
            // Keys of the attached-family picker are whole "_"-joined attached-family records,
            // passed unchanged to the detach screen.
            String selectedAttachedFamily = EntRadioKeyValue.key[position];
            Intent intent = new Intent(this, ActDetachTree.class);
            intent.putExtra("extra1", familyId);
            intent.putExtra("extra2", selectedAttachedFamily);

            startActivityForResult(intent, 5);
        }

        // This test is separate from the chain above, but the selection values all differ, so at
        // most one branch runs per click.
        if(radioButtonSelection == SEARCHED_ITEM)
        {
            int selectId = Integer.parseInt(EntRadioKeyValue.key[position]);
            selectedContact = utility.getRequiredContact(masterContactList, selectId);

            showPopup(selectedContact);
        }
    }

    /**
     * Builds the profile dialog for one contact: details text with links, the photo or a default
     * image, and for admins the add, edit and delete buttons plus a tappable photo. Delete is
     * visible only when isLeafElements allows it. The buttons act on the selectedContact field,
     * which is what every caller in this class passes in.
     */
    protected void showPopup(EntContact clickedContact)
    {
        String details = utility.getProfileDetails(clickedContact, masterContactList, yourSelf);
        Bitmap bitmap1 = UtiUtility.getPhoto(clickedContact.getID());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialogue_with_image_button, null);

        Button btnAddMember = (Button) layout.findViewById(R.id.btnAddMember);
        Button btnEditMember = (Button) layout.findViewById(R.id.btnEditMember);
        Button btnDeleteMember = (Button) layout.findViewById(R.id.btnDeleteMember);
        ImageView profilePhoto = (ImageView) layout.findViewById(R.id.photo1);

        if(isFamilyAdmin)
        {
            btnAddMember.setVisibility(View.VISIBLE);
            btnEditMember.setVisibility(View.VISIBLE);

            if(isLeafElements(masterContactList, clickedContact))
            {
                btnDeleteMember.setVisibility(View.VISIBLE);
            }
            else
            {
                btnDeleteMember.setVisibility(View.INVISIBLE);
            }
        }

        TextView addressText = (TextView) layout.findViewById(R.id.addressText);
        ImageView photo1 = (ImageView) layout.findViewById(R.id.photo1);

        addressText.setText(details);
        if(bitmap1 != null)
        {
            photo1.setImageBitmap(bitmap1);
        }
        else
        {
            photo1.setImageResource(R.drawable.profile);
        }

        Linkify.addLinks(addressText, Linkify.ALL);
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        // The dialog is shown before the listeners are attached; each button listener dismisses it
        // first, so the child screen opens over the tree.
        dialog.show();

        // add listener for the add member button
        final View.OnClickListener listenerAddContact = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                // buttonClicked notes which popup button launched the child screen;
                // onActivityResult resets it to 0.
                buttonClicked = ADD_MEMBER;

                Intent intent;
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
                {
                    intent = new Intent(ActShowTree.this, ActAddMember24.class);
                }
                else
                {
                    intent = new Intent(ActShowTree.this, ActAddMember.class);
                }
                intent.putExtra("extra1", familyId);
                // The new member is added relative to the contact whose profile was open.
                intent.putExtra("extra2", selectedContact);
                startActivityForResult(intent, ADD_MEMBER);
            }
        };
        btnAddMember.setOnClickListener(listenerAddContact);

        // add listener for the edit button
        final View.OnClickListener listenerEditContact = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                buttonClicked = EDIT_MEMBER;

                Intent intent;
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
                {
                    intent = new Intent(ActShowTree.this, ActEditMember24.class);
                }
                else
                {
                    intent = new Intent(ActShowTree.this, ActEditMember.class);
                }
                intent.putExtra("extra", selectedContact);
                intent.putExtra("extra1", familyId);
                startActivityForResult(intent, EDIT_MEMBER);
            }
        };
        btnEditMember.setOnClickListener(listenerEditContact);

        // add listener for delete button
        final View.OnClickListener listenerDeleteContact = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                buttonClicked = DELETE_MEMBER;

                Intent intent = new Intent(ActShowTree.this, ActDeleteMember.class);
                intent.putExtra("extra", selectedContact);
                intent.putExtra("extra1", familyId);
                startActivityForResult(intent, DELETE_MEMBER);
            }
        };
        btnDeleteMember.setOnClickListener(listenerDeleteContact);

        if(isFamilyAdmin)
        {
            // add listener for add photo button
            final View.OnClickListener listenerAddDP = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Without permission the permission screen starts, and the picker is not
                    // opened on this tap; onRequestPermissionsResult opens it once permission is
                    // granted.
                    if(isStoragePermissionGranted())
                    {
                        selectImageFromGallery();
                    }
                }
            };
            profilePhoto.setOnClickListener(listenerAddDP);
        }
    }

    /**
     * Returns true when write permission for external storage is held, or when the platform is
     * older than API level M and has no runtime permissions. Otherwise it starts ActGetPermission
     * for result GET_PERMISSION and returns false, so the caller must not go on.
     */
    public  boolean isStoragePermissionGranted()
    {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                ret = true;
            }
            else
            {
                Intent intent = new Intent(this, ActGetPermission.class);
                intent.putExtra("extra", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                intent.putExtra("extra1", "Dummy");
                startActivityForResult(intent, GET_PERMISSION);
                ret = false;
            }
        }
        else
        { //permission is automatically granted on sdk<23 upon installation
            ret = true;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the picker only when the first result is a grant; a denial does nothing.
        if(grantResults[0]== PackageManager.PERMISSION_GRANTED)
        {
            selectImageFromGallery();
        }
    }

    public void selectImageFromGallery()
    {
        // The crop receiver is registered before the picker starts, so that onCropSuccess or
        // onCropFailed reaches this activity after cropping. The one of an earlier pick goes first,
        // so that one crop uploads once.
        if(cropResultReceiver != null) cropResultReceiver.unregister(this);
        cropResultReceiver = new CropIwaResultReceiver();
        cropResultReceiver.setListener(this);
        cropResultReceiver.register(this);

        // A chooser around ACTION_GET_CONTENT for any image type. The picked uri comes back in
        // onActivityResult under MANAGE_DP and is sent on to the crop screen.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent = Intent.createChooser(intent, "Open");
        startActivityForResult(intent, MANAGE_DP);
    }

    /**
     * Looks up the contact by id and spouse id in the clone list and overwrites its name with a
     * display label: "Name Surname - SpouseName SpouseSurname" when it is married and the spouse
     * is found, otherwise "Name Surname". Null name parts become empty strings first, so no "null"
     * text appears. A married contact whose spouse is not found ends up with a null name, and a
     * null lookup is returned as is.
     */
    public EntContact getTopContact(ArrayList<EntContact> cloneContacts, int id, int spId)
    {
        String name = null;
        EntContact sp;
        EntContact s = utility.getRequiredContact(cloneContacts, id, spId);

        if(s != null)
        {
            if(s.getName() == null) s.setName("");
            if(s.getSurname() == null) s.setSurname("");
            if (s.getIsMarried() == 1)
            {
                sp = utility.getRequiredContact(cloneContacts, s.getSpouseId());
                if(sp != null)
                {
                    name = s.getName() + " " + s.getSurname() + " - " + sp.getName() + " " + sp.getSurname();
                }
            }
            else
            {
                name = s.getName() + " " + s.getSurname();
            }
            s.setName(name);
        }
        return s;
    }

    /**
     * Collects the children of the couple (id, spId) from the clone list, in either parent order,
     * and formats each as a display row. It records the couple in parentId and parentSpouseId for
     * Back navigation. For an unmarried parent with spId 0, a child matches when its other parent
     * id is 0. The result is sorted by sequence, then birth date, then name.
     */
    public ArrayList<EntContact> getNextGeneration(ArrayList<EntContact> cloneContacts, int id, int spId)
    {
        parentId = id;
        parentSpouseId = spId;
        ArrayList<EntContact> newContacts = new ArrayList<EntContact>();
        Date todayDate;
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        todayDate = calendar.getTime();

        for(EntContact cn : cloneContacts)
        {
            if((cn.getFatherId() == id && cn.getMotherId() == spId) || (cn.getMotherId() == id && cn.getFatherId() == spId))
            {
                String relative;
                if (cn.getIsMarried() == 1)
                {
                    relative = cn.getName() + " " + cn.getSurname() + " - " + utility.getRequiredContact(cloneContacts, cn.getSpouseId()).getName() + " " + utility.getRequiredContact(cloneContacts, cn.getSpouseId()).getSurname();
                }
                else
                {
                    relative = cn.getName() + " " + cn.getSurname();
                }
                // The name is overwritten on the clone only; the master list keeps the separate
                // name and surname.
                cn.setName(relative);

                // A missing birth date is set to today at midnight so the birth-date sorter has a
                // value. getYear already returns the year minus 1900, which is what the Date
                // constructor expects, so the date comes out as today.
                if(cn.getBirthDate() == null)
                {
                    int year = todayDate.getYear();
                    int month = todayDate.getMonth();
                    int date = todayDate.getDate();
                    cn.setBirthDate(new Date(year, month, date));
                }
                // hasChild 1 makes the row a drill-down target in processTheData's tap handler.
                cn.setHasChild(getChildStatus(cn, cloneContacts)); // set the status on the contact to manage the button show
                newContacts.add(cn);
            }
        }

        Collections.sort(newContacts, new EntContactChainedSorter(new EntContactSeqSorter().getInstance(), new EntContactBDateSorter().getInstance(), new EntContactNameSorter().getInstance()));
        return newContacts;
    }

    /**
     * Each element is cloned, so label and date edits on the copies leave masterContactList
     * untouched; the new list is sized to the source.
     */
    private ArrayList<EntContact> getCloneContactList(ArrayList<EntContact> originalContact)
    {
        ArrayList<EntContact> cloneContacts = new ArrayList<EntContact>(originalContact.size());
        for (EntContact ct : originalContact) {
            cloneContacts.add(ct.clone());
        }
        return cloneContacts;
    }

    /**
     * Returns 1 at the first contact whose parents are ect and its spouse, in either order, and 0
     * otherwise. For ect with id 5 and spouse 6, a contact with father 6 and mother 5 counts.
     */
    private int getChildStatus(EntContact ect, ArrayList<EntContact> cloneContacts)
    {
        int hasChild = 0;

        for(EntContact cn: cloneContacts)
        {
            if((cn.getFatherId() == ect.getID() && cn.getMotherId() == ect.getSpouseId()) ||
                    (cn.getMotherId() == ect.getID() && cn.getFatherId() == ect.getSpouseId()))
            {
                hasChild = 1;
                break;
            }
        }
        return hasChild;
    }

    // on back button pressed, it is a linear tree from the front of the list to the end
    @Override
    public void onBackPressed()
    {
        openPreviousScreen();
    }

    /**
     * Finds the page above the current top couple, parentId. It first tries that contact's father,
     * which is used only when the fourth character of the father's relations string is "1". Then
     * it tries the mother, and only when the mother branch is not taken, the spouse's father or
     * mother. The chosen parent and partner become the new top couple; with no list loaded or no
     * parent found, the exit confirmation appears.
     */
    protected void openPreviousScreen()
    {
        if(masterContactList != null)
        {
            EntContact ct = utility.getRequiredContact(masterContactList, parentId);
            boolean isNextLevelFound = false;
            ArrayList<EntContact> cloneContacts = getCloneContactList(masterContactList);
            ArrayList<EntContact> selectedContacts = new ArrayList<EntContact>();

            if(ct != null)
            {
                if (ct.getFatherId() != 0)
                {
                    // Index 3 of the father's relations string gates this branch; any other value
                    // falls through to the mother.
                    String checkPrimary = utility.getRequiredContact(cloneContacts, ct.getFatherId()).getRelations().substring(3, 4);

                    if (checkPrimary != null && checkPrimary.equals("1"))
                    {
                        int topContactId = ct.getFatherId();
                        EntContact first = getTopContact(cloneContacts, topContactId, ct.getMotherId());
                        selectedContacts.add(first);
                        selectedContacts.addAll(getNextGeneration(cloneContacts, topContactId, first.getSpouseId()));
                        isNextLevelFound = true;
                    }
                }

                if (!isNextLevelFound && ct.getMotherId() != 0)
                {
                    int topContactId = ct.getMotherId();
                    EntContact first = getTopContact(cloneContacts, topContactId, ct.getFatherId());
                    selectedContacts.add(first);
                    selectedContacts.addAll(getNextGeneration(cloneContacts, topContactId, first.getSpouseId()));
                    isNextLevelFound = true;
                } else if (!isNextLevelFound && ct.getSpouseId() != 0)
                {
                    EntContact sp = utility.getRequiredContact(masterContactList, ct.getSpouseId());

                    if (sp.getFatherId() != 0)
                    {
                        int topContactId = sp.getFatherId();
                        EntContact first = getTopContact(cloneContacts, topContactId, sp.getMotherId());
                        selectedContacts.add(first);
                        selectedContacts.addAll(getNextGeneration(cloneContacts, topContactId, first.getSpouseId()));
                        isNextLevelFound = true;
                    } else if (sp.getMotherId() != 0)
                    {
                        int topContactId = sp.getMotherId();
                        EntContact first = getTopContact(cloneContacts, topContactId, sp.getFatherId());
                        selectedContacts.add(first);
                        selectedContacts.addAll(getNextGeneration(cloneContacts, topContactId, first.getSpouseId()));
                        isNextLevelFound = true;
                    }
                }
            }

            if(isNextLevelFound)
            {
                // The new page replaces both the field and the adapter contents. getNextGeneration
                // has already moved parentId up, so pressing Back again keeps climbing.
                this.selectedContacts = selectedContacts;
                treeAdapter.update(getBaseContext(), selectedContacts);
                treeAdapter.notifyDataSetChanged();
            }
            else
            {
                leaveTheApp();
            }
        }
        else
        {
            leaveTheApp();
        }
    }

    /**
     * Asks for confirmation before finishing; No closes the dialog and leaves the current page as
     * it was.
     */
    private void leaveTheApp()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE: // this is the ok button
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // this is the cancel button
                        break;
                }
            }
        };
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit)).setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Chooses the family from FAMILY_SUMMARY. A value without commas is a single entry whose "_"
     * fields give the id, name, admin flag and creator, and it is loaded straight away. Several
     * entries open a family picker through utility with TREE_BUTTON set, and loading continues in
     * onPositiveClick. An empty value marks that there is no family and shows a message whose OK
     * switches tabs.
     */
    protected void getFamilyTree()
    {
        String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY", "");
        if (!familyNameListTemp.equals(""))
        {
            if(!familyNameListTemp.contains(","))
            {
                // got family name
                isFamily = true;
                String separated[] = familyNameListTemp.split("_");
                familyId = separated[0];
                createdBy = separated[5];
                displayFamilyName = separated[2];

                // Any admin field other than "0", such as "1", grants admin rights.
                if (!separated[4].equals("0"))
                {
                    isFamilyAdmin = true;
                }
                else
                {
                    isFamilyAdmin = false;
                }

                try
                {
                    masterContactList = db.getAllContacts(Integer.parseInt(familyId));
                    events = db.getAllEvents(Integer.parseInt(familyId));
                    announcements = db.getAllAnnouncements(Integer.parseInt(familyId));
                } catch (SQLException e)
                {
                    db.close();
                }
                finally
                {
                    db.close();
                }
                processTheData();
            }
            else // create multiple radio button selection and forward the user
            {
                radioButtonSelection = TREE_BUTTON;
                FragmentManager manager = getFragmentManager();
                utility.getFamilyParams(manager, familyNameListTemp);
            }
        }
        else
        {
            isFamily = false;
            showAlertMessage(getString(R.string.alert_message));
        }
    }

    /**
     * Casts getParent to TabActivity, so this activity must be hosted as a tab when OK is pressed.
     */
    public void showAlertMessage(String message)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL: // this is the ok button
                        TabActivity tabs = (TabActivity) getParent();
                        TabHost host = tabs.getTabHost();
                        host.setCurrentTab(3);  // moves to a particular tab, set at the XML actTabContainer.xml
                        break;
                    default:
                        break;
                }
            }
        };
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setNeutralButton(getString(R.string.ok), dialogClickListener).show();
    }

    /**
     * Routes each child screen's result by request code. Most screens return "extra2" as a status,
     * where 1 means saved, and a saved change starts GetUpdatedData to fetch again from the
     * server. Edits and deletes are applied to the local list and database directly, and a picked
     * image goes on to cropping.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        buttonClicked = 0; // reset the button status

        if(requestCode == ADD_MEMBER) // Add member, refresh the data from the server
        {
            // Covers both add member and arrange siblings, which share this request code.
            int status = data.getIntExtra("extra2", 0); // 0 - cancel, 1 - yes, status will have 0 for Cancel and 1 for Ok

            if (status == 1)
            {
                new GetUpdatedData().execute();
            }
        }
        else if(requestCode == EDIT_MEMBER) // Edit member, ensure somehow that the user doesnt break the chain
        {
            if(resultCode == RESULT_OK)
            {
                // The updated member comes back whole in "extra", and only status 1 applies it.
                EntContact updatedMember = (EntContact) data.getSerializableExtra("extra");
                int status = data.getIntExtra("extra2", 0); // status will have 0 for Cancel and 1 for Ok
                boolean marriageDatChanged = false;

                if (status == 1)
                {
                    for (EntContact cn : masterContactList)
                    {
                        if (cn.getID() == updatedMember.getID())
                        {
                            // got the main contact, if marital status is unmarried to married, then marriage date needs to be there
                            if (updatedMember.getIsMarried() == 1)
                            {
                                Date dtorig = updatedMember.getMarriageAnniversary();

                                if(dtorig != null)
                                {
                                    EntContact et = utility.getRequiredContact(masterContactList, updatedMember.getSpouseId());
                                    if (et != null)
                                    {
                                        Date dt = et.getMarriageAnniversary();
                                        if (dt == null || dtorig.compareTo(dt) != 0)
                                        {
                                            marriageDatChanged = true;
                                        }
                                    }
                                }
                            }

                            if(marriageDatChanged)
                            {
                                // the marriage date changed, so reload everything from the server
                                new GetUpdatedData().execute();
                            }
                            else
                            {
                                // replacing the detail in masterContactList
                                masterContactList.remove(cn);
                                masterContactList.add(updatedMember);

                                // A new handler writes the edit, and the list is then read back
                                // from the database, replacing the in-memory swap above with the
                                // stored data.
                                db = new UtiDatabaseHandler(this);
                                try
                                {
                                    db.editMemberData(updatedMember);
                                    masterContactList = db.getAllContacts(Integer.parseInt(familyId));
                                }
                                catch (SQLException e)
                                {
                                    db.close();
                                }
                                finally
                                {
                                    db.close();
                                }

                                processTheData();
                            }
                            break;
                        }
                    }
                }
            }
        }
        else if(requestCode == DELETE_MEMBER) // Delete member, on main button - need to take care of spouse
        {
            if(resultCode == RESULT_OK)
            {
                EntContact updatedMember = (EntContact) data.getSerializableExtra("extra");
                int status = data.getIntExtra("extra2", 0); // status will have 0 for Cancel and 1 for Ok

                if (status == 1)
                {
                    // reset the spouse's entry
                    for (EntContact ct : masterContactList)
                    {
                        // Before removal, the spouse's entry is marked unmarried with no spouse
                        // id, so the remaining partner no longer gets a couple label.
                        if (ct.getID() == updatedMember.getSpouseId())
                        {
                            ct.setIsMarried(0);
                            ct.setSpouseId(0);
                            break;
                        }
                    }
                    // remove the matching entry
                    for (EntContact cn : masterContactList)
                    {
                        if (cn.getID() == updatedMember.getID())
                        {
                            // The break after remove stops the for-each loop from continuing over
                            // the changed list.
                            masterContactList.remove(cn);
                            break;
                        }
                    }
                    db = new UtiDatabaseHandler(this);
                    try
                    {
                        db.deleteMember(updatedMember);
                    }
                    catch (SQLException e)
                    {
                        db.close();
                    }
                    finally
                    {
                        db.close();
                    }

                    //refresh the screen
                    if (masterContactList == null || masterContactList.size() == 0)
                    {
                        TabActivity tabs = (TabActivity) getParent();
                        TabHost host = tabs.getTabHost();
                        host.setCurrentTab(0);  // moves to a particular tab, set at the XML actTabContainer.xml
                    }
                    else
                    {
                        processTheData();
                    }
                }
            }
        }
        else if(requestCode == MANAGE_DP)
        {
            if(requestCode == MANAGE_DP && resultCode == RESULT_OK)
            {
                // The picked image goes to the crop screen. The crop result reaches onCropSuccess
                // through the receiver registered in selectImageFromGallery, not through this
                // method.
                startActivity(CropActivity.callingIntent(UtiApp.getContext(), data.getData()));
            }
            else
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if(requestCode == 1) // events with family id
        {
            // The returned event list replaces the current one whether or not anything was saved;
            // status 1 also refreshes from the server.
            this.events = (ArrayList<EntEvent>) data.getSerializableExtra("extra");
            int status = data.getIntExtra("extra2", 0); // status will have 0 for Cancel and 1 for Ok

            if(status == 1)
            {
                new GetUpdatedData().execute();
            }
        }
        else if(requestCode == 2) // adding announcement
        {
            // The returned announcement list replaces the current one before the status check, as
            // with events.
            this.announcements = (ArrayList<EntAnnouncement>) data.getSerializableExtra("extra");
            int status = data.getIntExtra("extra2", 0); // status will have 0 for Cancel and 1 for Ok

            if(status == 1)
            {
                new GetUpdatedData().execute();
            }
        }
        else if(requestCode == 3) // manage human dp
        {
            if(resultCode == RESULT_OK && data != null)
            {
                // if we are here, success
                if (masterContactList != null && masterContactList.size() != 0)
                {
                    // Photo changes made in the manager show up by redrawing the tree from the
                    // current list.
                    processTheData();
                }
            }
        }
        else if(requestCode == 4) // attach tree
        {
            if(resultCode == RESULT_OK && data != null)
            {
                // Status 1 from the attach screen fetches all data again, since attaching changes
                // what the server returns.
                int status = data.getIntExtra("extra2", 0); // status will have 0 for Cancel and 1 for Ok

                if(status == 1)
                {
                    new GetUpdatedData().execute();
                }
            }
        }
        else if(requestCode == 5) // detach tree
        {
            if(resultCode == RESULT_OK && data != null)
            {
                int status = data.getIntExtra("extra2", 0); // status will have 0 for Cancel and 1 for Ok

                if(status == 1)
                {
                    new GetUpdatedData().execute();
                }
            }
        }
        else if(requestCode == 6) // reordering sibilings
        {
            if(resultCode == RESULT_OK && data != null)
            {
                int status = data.getIntExtra("extra2", 0); // status will have 0 for Cancel and 1 for Ok

                if(status == 1)
                {
                    new GetUpdatedData().execute();
                }
            }
        }
    }

    /**
     * Unregisters the receiver, ignoring the IllegalArgumentException raised when it is no longer
     * registered. It then uploads the crop for the contact whose profile was open, together with
     * the rows of the current page.
     */
    @Override
    public void onCropSuccess(Uri croppedUri)
    {
        try{cropResultReceiver.unregister(this);} catch (IllegalArgumentException e) {}

        photoUpload.getImage(selectedContact, selectedContacts);
    }

    @Override
    public void onCropFailed(Throwable e) {
        // A builder of its own: the popup's builder already holds the popup's view.
        new AlertDialog.Builder(this).setMessage("Error on crop:" + e.getMessage()).show();
    }


    // TBD - check the need of masterContactList of SELECTED element
    protected boolean isLeafElements(ArrayList<EntContact> contacts, EntContact ct)
    {
        boolean leaf = false;
        if(contacts != null)
        {
            leaf = true;

            for(EntContact ct1 : contacts) // check if it is already existing as father or mother
            {
                if((ct.getID() == ct1.getFatherId()) || ct.getID() == ct1.getMotherId())
                {
                    return false;
                }
            }

            // if it is not found as father or mother, then ensure it is not married
            if(ct.getSpouseId() > 0)
            {
                for(EntContact ct2 : contacts)
                {
                    if(ct.getSpouseId() == ct2.getID())
                    {
                        if(ct2.getMotherId() > 0 || ct2.getFatherId() > 0)
                            leaf = true;
                        else
                            leaf = false;
                        break;
                    }
                }
            }
        }
        return leaf;
    }

    /**
     * Opens a search dialog. Search matches the text literally and without regard to case as a
     * substring of name, surname, info or address, so an empty string matches every contact.
     * Matches are cloned and listed in a radio picker under SEARCHED_ITEM; with none, a not-found
     * message appears.
     */
    private void searchMember()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialogue_search, null);

        Button btnSearch = (Button) layout.findViewById(R.id.btnSearch);
        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
        final EditText searchString = (EditText) layout.findViewById(R.id.searchString);

        builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();

        // add listener for the search button
        final View.OnClickListener listenerSearch = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String se = searchString.getText().toString();
                dialog.dismiss();

                ArrayList<EntContact> searchedContacts = new ArrayList<EntContact>();

                for(EntContact ct : masterContactList)
                {
                    // Pattern.quote makes characters such as "." or "(" match themselves, so "a.b"
                    // finds only that exact text.
                    if(Pattern.compile(Pattern.quote(se), Pattern.CASE_INSENSITIVE).matcher(ct.getName()).find() ||
                            Pattern.compile(Pattern.quote(se), Pattern.CASE_INSENSITIVE).matcher(ct.getSurname()).find() ||
                            Pattern.compile(Pattern.quote(se), Pattern.CASE_INSENSITIVE).matcher(ct.getInfo()).find() ||
                            Pattern.compile(Pattern.quote(se), Pattern.CASE_INSENSITIVE).matcher(ct.getAddress()).find())
                    {
                        EntContact cnB = ct.clone();
                        searchedContacts.add(cnB);
                    }
                }

                if(searchedContacts == null || searchedContacts.size() == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActShowTree.this);
                    builder.setMessage(getString(R.string.search_not_found));
                    builder.show();
                }
                else
                {
                    // let the user pick one of the found contacts to see the full profile
                    utility.copyContactsToEntity(searchedContacts);

                    radioButtonSelection = SEARCHED_ITEM;

                    FragmentManager manager = getFragmentManager();
                    UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
                    Bundle b = new Bundle();
                    // The picker opens with its first row, position 0, selected.
                    int pos = 0;
                    b.putInt("position", pos);
                    alert.setArguments(b);
                    alert.show(manager, "alert_dialog_radio");
                }
             }
        };
        btnSearch.setOnClickListener(listenerSearch);

        // add listener for the cancel button
        final View.OnClickListener listenerCancel = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        };
        btnCancel.setOnClickListener(listenerCancel);
    }

    /**
     * Resets the counters before counting, since they are fields and would otherwise add up across
     * openings, then shows them in a table dialog.
     */
    private void showStatistic()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialogue_with_table, null);
        memberTotal = 0;
        memberMale = 0;
        memberFemale = 0;
        memberExpired = 0;

        // calculating statistics
        obtainMemberStatistic();
        ((TextView)layout.findViewById(R.id.lblTotal)).setText("" + memberTotal);
        ((TextView)layout.findViewById(R.id.lblMale)).setText("" + memberMale);
        ((TextView)layout.findViewById(R.id.lblFemale)).setText("" + memberFemale);
        ((TextView)layout.findViewById(R.id.lblExpired)).setText("" + memberExpired);

        builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Counts each contact in the distinct clone list in the total. Contacts with isNoMore 1 count
     * only as expired, and the rest split by gender, where any value other than UtiUtility.MALE
     * counts as female. Three men and two women with isNoMore 0 plus one man with isNoMore 1 give
     * total 6, male 3, female 2 and expired 1.
     */
    private void obtainMemberStatistic()
    {
        ArrayList<EntContact> cloneContacts = utility.getDistinctCloneContactList(masterContactList);

        for (EntContact ct : cloneContacts)
        {
            memberTotal++;
            if(ct.getIsNoMore() == 1)
            {
                memberExpired++;
            }
            else
            {
                if (ct.getIsMale() == UtiUtility.MALE)
                    memberMale++;
                else
                    memberFemale++;
            }
        }
    }


    /**
     * Fetches the families attached to this one from the server while a progress dialog that
     * cannot be cancelled is shown. Each record becomes a "_"-joined string of id, name, surname,
     * attached family id and family name, which onPostExecute either passes on or splits for
     * labels.
     */
    class getAttachedTree extends AsyncTask<String, String, String>
    {
        protected ProgressDialog pDialog;
        ArrayList<String> attachFamily = new ArrayList<String>(); // id, name, surname, attachedFamilyId, familyName

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pDialog = new ProgressDialog(ActShowTree.this, R.style.Theme_Dialog);
            pDialog.setMessage(getString(R.string.get_data));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args)
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            UtiServiceHandler sh = new UtiServiceHandler();
            String existingFamilyList = sharedPreferences.getString("FAMILY_SUMMARY", "");
            String idList = "";
            StringTokenizer tokenizer = new StringTokenizer(existingFamilyList , ",");
            while(tokenizer.hasMoreTokens())
            {
                String temp = tokenizer.nextToken();
                String separated[] = temp.split("_");
                if(!idList.equals("")) idList = idList.concat(",");
                idList = idList.concat(separated[0]);
            }

            // The request carries only familyId.
            params.add(new BasicNameValuePair("familyId", familyId));
            String jsonStr = sh.makeServiceCall(UtiUtility.extURLGetAttachTree, UtiUtility.POST, params);

            try
            {
                if (jsonStr != null)
                {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // A reply without a "success" field counts as success; a missing reply or
                    // malformed JSON sets -1, which onPostExecute reports as a connection error.
                    success = 1;
                    if(jsonObj.has("success"))
                    {
                        success = jsonObj.getInt("success");
                    }
                    if(success == 1)
                    {
                        JSONArray arr = jsonObj.getJSONArray("Attach");
                        for(int i = 0; i < arr.length(); i++)
                        {
                            String attFam = "";
                            attFam = attFam.concat(arr.getJSONObject(i).getString("_id")).concat("_");
                            attFam = attFam.concat(arr.getJSONObject(i).getString("name")).concat("_");
                            attFam = attFam.concat(arr.getJSONObject(i).getString("surname")).concat("_");
                            attFam = attFam.concat(arr.getJSONObject(i).getString("attachedFamilyId")).concat("_");
                            attFam = attFam.concat(arr.getJSONObject(i).getString("familyName"));
                            attachFamily.add(attFam);
                        }
                    }
                }
                else
                {
                    success = -1;
                }
            } catch (JSONException e)
            {
                success = -1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url)
        {
            pDialog.dismiss();

            if(success == 1)
            {
                // if there are no family attached
                if(attachFamily.size() == 0)
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    };
                    builder = new AlertDialog.Builder(ActShowTree.this);
                    builder.setMessage(getString(R.string.no_family_message)).setNeutralButton(getString(R.string.ok), dialogClickListener).setCancelable(false).show();
                }
                else if(attachFamily.size() == 1)
                {
                    Intent intent = new Intent(ActShowTree.this, ActDetachTree.class);
                    intent.putExtra("extra1", familyId);
                    intent.putExtra("extra2", attachFamily.get(0));
                    startActivityForResult(intent, 5);
                }
                else
                {
                    radioButtonSelection = DETACH_TREE_MULTISELECTION;

                    FragmentManager manager = getFragmentManager();
                    String idList = "";
                    String nameList = "";

                    for(int i = 0; i < attachFamily.size(); i++)
                    {
                        if(!idList.equals("")) idList = idList.concat(",");
                        idList = idList.concat(attachFamily.get(i));
                        if(!nameList.equals("")) nameList = nameList.concat(",");
                        String separated[] = attachFamily.get(i).split("_");
                        // Each label joins field 4 and field 1 with "-" and then adds field 2
                        // after a space, while the key keeps the whole record.
                        nameList = nameList.concat(separated[4] + "-" + separated[1] + " " + separated[2]);
                    }

                    EntRadioKeyValue.key = idList.split(",");
                    EntRadioKeyValue.value = nameList.split(",");
                    UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
                    Bundle b = new Bundle();
                    b.putInt("position", 0);
                    alert.setArguments(b);
                    alert.show(manager, "alert_dialog_radio");
                }
            }
            else
            {
                String message = "";
                // -1 means no usable reply; any other server value besides 1 shows the generic add
                // error.
                if(success == -1)
                {
                    message = message.concat(getString(R.string.internet_error));
                }
                else
                {
                    message =  message.concat(getString(R.string.add_error));
                }
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };
                builder = new AlertDialog.Builder(ActShowTree.this);
                builder.setMessage(message).setNeutralButton(getString(R.string.ok), dialogClickListener).setCancelable(false).show();
            }
        }
    }

    /**
     * Fetches data again for all families listed in FAMILY_SUMMARY and stores it in the local
     * database on the worker thread. onPostExecute then reloads the current family's contacts and
     * redraws the tree, whether or not the fetch succeeded.
     */
    class GetUpdatedData extends AsyncTask<String, String, String>
    {
        protected ProgressDialog pDialog;
        String newFamilyName;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pDialog = new ProgressDialog(ActShowTree.this, R.style.Theme_Dialog);
            pDialog.setMessage(getString(R.string.get_data));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args)
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            UtiServiceHandler sh = new UtiServiceHandler();
            String existingFamilyList = sharedPreferences.getString("FAMILY_SUMMARY", "");
            String idList = "";

            // Collects field 0 of each summary entry into a comma-separated list, so
            // "7_a_b_c_d_e,9_a_b_c_d_e" gives "7,9".
            StringTokenizer tokenizer = new StringTokenizer(existingFamilyList , ",");
            while(tokenizer.hasMoreTokens())
            {
                String temp = tokenizer.nextToken();
                String separated[] = temp.split("_");
                if(!idList.equals("")) idList = idList.concat(",");
                idList = idList.concat(separated[0]);
            }
            params.add(new BasicNameValuePair("existingFamilyIds", idList));

            try
            {
                // The app's version code is sent too; if the package lookup fails, the request
                // goes out without it.
                PackageInfo pInfo = ActShowTree.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                params.add(new BasicNameValuePair("appVersion", pInfo.versionCode + ""));
            } catch (PackageManager.NameNotFoundException e)
            {
            }

            String jsonStr = sh.makeServiceCall(UtiUtility.extURLGetData, UtiUtility.POST, params);

            try
            {
                if (jsonStr != null)
                {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    success = 1;
                    if(jsonObj.has("success"))
                    {
                        success = jsonObj.getInt("success");
                    }
                    if(success == 1)
                    {
                        // process the return JSON data, put it in database
                        db.prepReturnedData(jsonObj);

                        try
                        {
                            db.setFamilySharedPrefs(existingFamilyList);
                        } catch (SQLException e)
                        {
                            db.close();
                        } finally
                        {
                            db.close();
                        }
                    }
                }
                else
                {
                    success = -1;
                }
            } catch (JSONException e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url)
        {
            pDialog.dismiss();

            try
            {
                // Only the contacts are reloaded here; events and announcements keep the values
                // from the last full load or from the last child screen.
                masterContactList = db.getAllContacts(Integer.parseInt(familyId));
            } catch (SQLException e)
            {
                db.close();
            }
            finally
            {
                db.close();
            }
            processTheData();
        }
    }
}
