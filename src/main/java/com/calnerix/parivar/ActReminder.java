/*
 * Shows one sorted list of reminders built from the local database. The list holds contact-based
 * occasions (birthdays, marriage, birth and death anniversaries) plus events and announcements,
 * and events and announcements are filtered by sub family. processTheData loads contacts, events
 * and announcements through obtainAllLists, turns them into EntDisplayItem entries with
 * UtiUtility, and binds them to the list; tapping an item opens a menu or popup chosen by its
 * reminder type. Relation labels need the user's own identity in each family, kept in the
 * YOUR_IDENTITY preference; when none is found the user picks it in UtiAlertDialogRadio, and the
 * choice returns through onPositiveClick. Admin edits and deletes run in other activities and
 * return through onActivityResult, which writes the change to the database and rebuilds the whole
 * list, with the fields di, reminderType and familyIdForRelation carrying state from the click
 * handler to these later callbacks.
 */
package com.calnerix.parivar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Implements AlertPositiveListener so that the identity-picking radio dialog can report the chosen
 * option back to onPositiveClick.
 */
public class ActReminder extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener {
    protected UtiAlertDialogRadio alert;
    /**
     * Created while the activity is constructed, before onCreate runs; the shown code only calls
     * it from onCreate onwards.
     */
    UtiUtility utility = new UtiUtility(this);
    SharedPreferences sharedPreferences;
    UtiRelations relations;
    /**
     * Every read or write closes this handler afterwards, which is why onActivityResult builds a
     * new one before each database change.
     */
    UtiDatabaseHandler db;
    protected FragmentManager manager;
    protected Bundle bundle;
    /**
     * The item last tapped in the list. It is kept in a field because the buttons of
     * showEditablePopup read it later, when the click handler has already returned.
     */
    protected EntDisplayItem di;
    protected String currentLocale;
    protected Locale locale;
    protected int selectedFamilyId = 0;
    /**
     * Sent to the radio dialog as its "position" argument. Nothing in this class assigns it,
     * because the click handler's own position parameter shadows it, so 0 is sent.
     */
    protected int position = 0;
    protected String displayFamilyName;
    private ArrayList<EntContact> contacts;
    /**
     * Scratch tree overwritten by getRelations, getSelectedList and obtainIdentity, so its
     * contents describe whichever family was handled last.
     */
    private ArrayList<EntContact> contactsTree;
    private ArrayList<EntEvent> events;
    private ArrayList<EntAnnouncement>announcements;
    /**
     * Set before obtainIdentity and displayProfile run. onPositiveClick stores the chosen identity
     * under this id, so it must still hold the family of the item that raised the prompt.
     */
    protected int familyIdForRelation = 0;
    /**
     * Set from the tapped item and read again by the Edit and Delete listeners when they are
     * clicked.
     */
    protected int reminderType;
    protected int isCalledFromMenuManage = 0;
    /**
     * Records which edit or delete screen was launched; any activity result resets it to 0.
     */
    protected int buttonClicked = 0;
    /**
     * Request codes for startActivityForResult, one per launched screen, plus CHANGED, the value a
     * returned "extra2" must equal for a change to be applied. CHANGED shares the value 1 with
     * EDIT_ANNOUNCEMENT, but it is compared only with result extras and is never used as a request
     * code.
     */
    private final int EDIT_ANNOUNCEMENT = 1,DELETE_ANNOUNCEMENT = 2, EDIT_EVENT = 3 ,DELETE_EVENT = 4, CHANGED = 1, GET_PERMISSION = 5;
    /**
     * Filled from the "numberSelected" extra when a GET_PERMISSION result arrives, and only
     * stored.
     */
    protected String numberReturnedFromPermission = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded first because checkIfAdmin, onPositiveClick and showAlertMessage all read these
        // preferences.
        sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // from the layout take its styles.
        UtiUtility.applySharedTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        relations = new UtiRelations(this);
        // Static path, read by other classes, pointing at the app's pictures directory inside its
        // external files area.
        UtiUtility.internalStorage =  (this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)).getAbsolutePath();
        db = new UtiDatabaseHandler(this);;
        // The same method runs again after each applied edit or delete, rereading everything from
        // the database.
        processTheData();
    }

    /**
     * Builds the list from scratch on every call, so it serves both the first display and each
     * refresh. A calledFrom extra of 1 skips alarm scheduling; getInt returns 0 for a missing key
     * or missing extras, so only an explicit 1 suppresses it.
     */
    protected void processTheData() {
        ArrayList<EntDisplayItem> arrayReminderlist = null;
        Bundle b = getIntent().getExtras();;
        int calledFrom = 0;
        if (b != null ) calledFrom = b.getInt("calledFrom");
        obtainAllLists();
        // Sub-family roots found among the contacts are passed together with all contacts to build
        // the contact-based occasions.
        ArrayList<EntContact> temp = utility.getSubFamilyRoot(contacts);
        arrayReminderlist = utility.getReminderList(contacts, temp);
        ArrayList<EntDisplayItem> arrayEventlist = utility.getEventList(events);
        ArrayList<EntDisplayItem> arrayAnnouncementList = utility.getAnnouncementList(announcements);
        // events and announcements of a sub family are shown only to members of that sub family
        arrayEventlist = getSelectedList(arrayEventlist);
        arrayAnnouncementList = getSelectedList(arrayAnnouncementList);
        // Events and announcements are appended after the contact reminders; the sort below
        // settles the final order.
        arrayReminderlist.addAll(arrayEventlist);
        arrayReminderlist.addAll(arrayAnnouncementList);
        // With nothing to show, the list is emptied and only the message is displayed.
        if(arrayReminderlist.isEmpty()) {
            ((ListView) findViewById(R.id.list_reminder)).setAdapter(null);
            showAlertMessage(getString(R.string.no_reminder_message));
        }
        else {
            // Relies on EntDisplayItem's natural ordering, so contact occasions, events and
            // announcements interleave by that single rule.
            Collections.sort(arrayReminderlist);
            final AdaReminderAdapter reminderAdapter = new AdaReminderAdapter(this, arrayReminderlist);
            final ListView listViewReminder = (ListView) findViewById(R.id.list_reminder);
            listViewReminder.setAdapter(reminderAdapter);
            // Scheduled only when there is something to show and calledFrom is not 1; repeat calls
            // replace the same alarm rather than adding more.
            if (calledFrom != 1)  setRecurringAlarm(this);
            listViewReminder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    di = (EntDisplayItem) reminderAdapter.getItem(position);
                    if (di != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActReminder.this);
                        // Admin status for the item's family comes from the FAMILY_SUMMARY
                        // preference and decides whether events and announcements open the
                        // editable popup.
                        boolean isFamilyAdmin = checkIfAdmin("" + di.getFamilyId());
                        reminderType = di.getReminderType();
                        switch (reminderType) {
                            // Birthday menu: the header line sits at index 0, followed by call,
                            // WhatsApp and profile; tapping the header falls through to default
                            // and does nothing.
                            case UtiUtility.BIRTHDATE: {
                                final EntContact cc = (EntContact) di;
                                final String mobileNumberSelected = cc.getMobileNumber();
                                final String landlineNumberSelected = cc.getLandlineNumber();
                                String rel = getRelations(cc);
                                boolean isIdentifyYourself = true;
                                // An empty label means no identity or no relation was found. In
                                // that case the user is asked to identify instead of getting the
                                // menu, and familyIdForRelation records the family the answer
                                // belongs to.
                                if (rel.equalsIgnoreCase("")) {
                                    isIdentifyYourself = false;
                                    familyIdForRelation = cc.getFamilyId();
                                    obtainIdentity(familyIdForRelation);
                                }
                                if (isIdentifyYourself) {
                                    CharSequence items[] = new CharSequence[4];
                                    // For a duration of 3 the header ends with " - " plus
                                    // number_abbr_bd_3, a space and number_birthday; for 0 it ends
                                    // with " - " alone.
                                    items[0] = cc.getName() + " " + cc.getSurname() + " " + rel + " - " + getDurationAndOccasion(cc.getDuration(), 1);
                                    items[1] = getString(R.string.call);
                                    items[2] = getString(R.string.whatsApp);
                                    items[3] = getString(R.string.profile);
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 1:
                                                    // The mobile number is preferred over the landline,
                                                    // and the error appears only when both are null or
                                                    // empty.
                                                    if ((mobileNumberSelected != null) && (!mobileNumberSelected.contentEquals(""))) {
                                                        makeCall(mobileNumberSelected);
                                                    } else if ((landlineNumberSelected != null) && (!landlineNumberSelected.contentEquals(""))) {
                                                        makeCall(landlineNumberSelected);
                                                    } else reportError(getString(R.string.no_landline_error));
                                                    break;
                                                case 2:
                                                    // WhatsApp needs a mobile number, with no landline
                                                    // fallback; the value 1 selects the birthday wish.
                                                    if ((mobileNumberSelected != null) && (!mobileNumberSelected.contentEquals("")))
                                                        sendWhatsapp(mobileNumberSelected, 1);
                                                    else reportError(getString(R.string.no_mobile_error));
                                                    break;
                                                case 3:
                                                    {
                                                        final EntContact contact = cc;
                                                        displayProfile(contact);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                            // The spouse is looked up among all contacts by getSpouseId. When no
                            // spouse is found, no items are set on the builder.
                            case UtiUtility.MARRIAGEANNIVERSARY: {
                                final EntContact cc = (EntContact) di;
                                final String mobileNumberSelected = cc.getMobileNumber();
                                final String landlineNumberSelected = cc.getLandlineNumber();
                                EntContact spouse = utility.getRequiredContact(contacts, cc.getSpouseId());
                                if (spouse != null) {
                                    final String spouseMobileNumberSelected = spouse.getMobileNumber();
                                    String name = cc.getName();
                                    String spouseName = spouse.getName();
                                    final String spouseLandlineNumberSelected = spouse.getLandlineNumber();
                                    final EntContact contact = spouse;
                                    String rel1 = getRelations(cc);
                                    String rel2 = getRelations(spouse);
                                    boolean isIdentifyYourself = true;
                                    // The identity prompt appears only when neither partner has a
                                    // relation label, so one known relation is enough to show the
                                    // menu.
                                    if (rel1.equalsIgnoreCase("") && rel2.equalsIgnoreCase("")) {
                                        isIdentifyYourself = false;
                                        familyIdForRelation = cc.getFamilyId();
                                        obtainIdentity(familyIdForRelation);
                                    }
                                    if (isIdentifyYourself) {
                                        CharSequence items[] = new CharSequence[7];
                                        // The header has three lines: the tapped contact, the
                                        // spouse, then the ordinal and occasion text.
                                        items[0] = name + " " + cc.getSurname() + " " + rel1 + "\n" + spouseName + " " + spouse.getSurname() + " " + rel2 + "\n" + " - " + getDurationAndOccasion(cc.getDuration(), 2);
                                        items[1] = getString(R.string.call) + " " + name;
                                        items[2] = getString(R.string.whatsApp) + " " + name;
                                        items[3] = getString(R.string.call) + " " + spouseName;
                                        items[4] = getString(R.string.whatsApp) + " " + spouseName;
                                        items[5] = getString(R.string.profile) + " " + name;
                                        items[6] = getString(R.string.profile) + " " + spouseName;
                                        builder.setItems(items, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 1:
                                                        if ((mobileNumberSelected != null) && (!mobileNumberSelected.contentEquals("")))
                                                            makeCall(mobileNumberSelected);
                                                        else if ((landlineNumberSelected != null) && (!landlineNumberSelected.contentEquals("")))
                                                            makeCall(landlineNumberSelected);
                                                        else reportError(getString(R.string.no_landline_error));
                                                        break;
                                                    case 2:
                                                        if ((mobileNumberSelected != null) && (!mobileNumberSelected.contentEquals("")))
                                                            sendWhatsapp(mobileNumberSelected, 2);
                                                        else reportError(getString(R.string.no_mobile_error));
                                                        break;
                                                    case 3:
                                                        if ((spouseMobileNumberSelected != null) && (!spouseMobileNumberSelected.contentEquals("")))
                                                            makeCall(spouseMobileNumberSelected);
                                                        else if ((spouseLandlineNumberSelected != null) && (!spouseLandlineNumberSelected.contentEquals("")))
                                                            makeCall(spouseLandlineNumberSelected);
                                                        else reportError(getString(R.string.no_landline_error));
                                                        break;
                                                    case 4:
                                                        if ((spouseMobileNumberSelected != null) && (!spouseMobileNumberSelected.contentEquals("")))
                                                            sendWhatsapp(spouseMobileNumberSelected, 2);
                                                        else reportError(getString(R.string.no_mobile_error));
                                                        break;
                                                    case 5:
                                                        {
                                                            final EntContact contact = cc;
                                                            displayProfile(contact);
                                                        }
                                                        break;
                                                    case 6:
                                                        // Here contact is the spouse captured above, while
                                                        // case 5 shows the tapped contact itself.
                                                        displayProfile(contact);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            break;
                            // Birth and death anniversaries share a two-entry menu; passing
                            // reminderType as the occasion lets getDurationAndOccasion pick the
                            // matching closing word.
                            case UtiUtility.BIRTHANNIVERSARY:
                            case UtiUtility.DEATHANNIVERSARY: {
                                final EntContact cc = (EntContact) di;
                                String rel = getRelations(cc);
                                boolean isIdentifyYourself = true;
                                if (rel.equalsIgnoreCase("")) {
                                    isIdentifyYourself = false;
                                    familyIdForRelation = cc.getFamilyId();
                                    obtainIdentity(familyIdForRelation);
                                }
                                if (isIdentifyYourself) {
                                    CharSequence items[] = new CharSequence[2];
                                    items[0] = cc.getName() + " " + cc.getSurname() + " " + rel + " - " + getDurationAndOccasion(cc.getDuration(), reminderType);
                                    items[1] = getString(R.string.profile);
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 1: {
                                                    final EntContact contact = cc;
                                                    displayProfile(contact);
                                                }
                                                break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                            case UtiUtility.EVENT: {
                                final String evAnnouncer = ((EntEvent) di).getCreatedBy();
                                final String evDet = ((EntEvent) di).getDetails();
                                final String evVen = ((EntEvent) di).getVenue();
                                // Text order is creator, details, venue, then the date formatted
                                // as day and full month name, for example "05 March".
                                final CharSequence details = evAnnouncer + ":\n\n" + evDet + "\n\n" + getString(R.string.reminder_venue) + ": " + evVen + "\n\n" + getString(R.string.date) + ": " + DateFormat.format("dd MMMM", ((EntEvent) di).getEventDate());
                                // Admins get the popup with Edit and Delete buttons; everyone else
                                // gets a plain message on the builder.
                                if (isFamilyAdmin) showEditablePopup(details);
                                else builder.setMessage(details);
                            }
                            break;
                            case UtiUtility.ANNOUNCEMENT: {
                                final String acDesc = ((EntAnnouncement) di).getDescription();
                                final String acAnnouncer = ((EntAnnouncement) di).getCreatedBy();
                                final CharSequence details = acAnnouncer + ":\n\n" + acDesc;
                                if (isFamilyAdmin) showEditablePopup(details);
                                else builder.setMessage(details);
                            }
                            break;
                            default:
                                break;
                        }
                        // The builder is skipped only for an admin whose reminder type is 5 or 6;
                        // every other tap shows it.
                        if ((!isFamilyAdmin) || ((reminderType != 6) && (reminderType != 5)))
                            builder.show();
                    }
                }
                // Shows the contact's profile text and photo in a dialog; nothing appears when the
                // family's contact tree is null or empty.
                protected void displayProfile(EntContact cc) {
                    familyIdForRelation = cc.getFamilyId();
                    ArrayList<EntContact> ctTree = utility.getAssociatedContactTree(familyIdForRelation, contacts);
                    EntContact yourSelf = utility.getYourIdentity(ctTree, "" + familyIdForRelation);
                    if ((ctTree != null) && (ctTree.size() != 0)) {
                        // The user's own contact is passed with the tree so the profile text can
                        // be phrased relative to the user.
                        String details = utility.getProfileDetails(cc, ctTree, yourSelf);
                        Bitmap bitmap1 = UtiUtility.getPhoto(cc.getID());
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialogue_with_image, null);
                        ImageView view = (ImageView) layout.findViewById(R.id.photo1);
                        TextView addressText = (TextView) layout.findViewById(R.id.addressText);
                        ImageView photo1 = (ImageView) layout.findViewById(R.id.photo1);
                        addressText.setText(details);
                        // Falls back to the default profile drawable when no stored photo exists
                        // for this contact id.
                        if (bitmap1 != null) photo1.setImageBitmap(bitmap1);
                        else photo1.setImageResource(R.drawable.profile);
                        // Linkify.ALL turns web addresses, emails, phone numbers and map addresses
                        // in the text into tappable links.
                        Linkify.addLinks(addressText, Linkify.ALL);
                        AlertDialog.Builder build = new AlertDialog.Builder(ActReminder.this);
                        build.setView(layout);
                        AlertDialog dia = build.create();
                        dia.setCancelable(true);
                        dia.show();
                    }
                }
            });
        }
    }

        /**
         * Must run after di and reminderType are set, because both listeners read those fields at
         * click time rather than when the popup is built. Each button first dismisses the popup,
         * then launches the screen with the item as "extra" and the family id as "extra1". The
         * result comes back to onActivityResult under the matching request code.
         */
        private void showEditablePopup(final CharSequence det) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialogue_with_button, null);
        Button btnEdit = (Button) layout.findViewById(R.id.btnEdit);
        Button btnDelete = (Button) layout.findViewById(R.id.btnDelete);
        TextView addressText = (TextView) layout.findViewById(R.id.message);
        addressText.setText(det);
        Linkify.addLinks(addressText, Linkify.ALL);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        View.OnClickListener listenerEdit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                dialog.dismiss();
                if (reminderType == UtiUtility.ANNOUNCEMENT) {
                    buttonClicked = EDIT_ANNOUNCEMENT;
                    intent = new Intent(ActReminder.this, ActEditAnnouncement.class);
                    intent.putExtra("extra", (EntAnnouncement) di);
                    intent.putExtra("extra1", di.getFamilyId() + "");
                    startActivityForResult(intent, EDIT_ANNOUNCEMENT);
                }
                else if (reminderType == UtiUtility.EVENT) {
                    buttonClicked = EDIT_EVENT;
                    // The event edit screen differs only on API level 24 (Android 7.0); every
                    // other level uses ActEditEvent.
                    if(Build.VERSION.SDK_INT == 24) intent = new Intent(ActReminder.this, ActEditEvent24.class);
                    else intent = new Intent(ActReminder.this, ActEditEvent.class);
                    intent.putExtra("extra", (EntEvent) di);
                    intent.putExtra("extra1", di.getFamilyId() + "");
                    startActivityForResult(intent, EDIT_EVENT);
                }
            }
        };
        btnEdit.setOnClickListener(listenerEdit);
        View.OnClickListener listenerDelete = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                dialog.dismiss();
                if (reminderType == UtiUtility.ANNOUNCEMENT) {
                    buttonClicked = DELETE_ANNOUNCEMENT;
                    intent = new Intent(ActReminder.this, ActDeleteAnnouncement.class);
                    intent.putExtra("extra", (EntAnnouncement) di);
                    // The delete screens, like the edit screens, read the family id as a String.
                    intent.putExtra("extra1", di.getFamilyId() + "");
                    startActivityForResult(intent, DELETE_ANNOUNCEMENT);
                } else if (reminderType == UtiUtility.EVENT) {
                    buttonClicked = DELETE_EVENT;
                    intent = new Intent(ActReminder.this, ActDeleteEvent.class);
                    intent.putExtra("extra", (EntEvent) di);
                    intent.putExtra("extra1", di.getFamilyId() + "");
                    startActivityForResult(intent, DELETE_EVENT);
                }
            }
        };
        btnDelete.setOnClickListener(listenerDelete);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        buttonClicked = 0;
        if (requestCode == EDIT_EVENT) {
            if (resultCode == RESULT_OK) {
                EntEvent evt = (EntEvent) data.getSerializableExtra("extra");
                int isEventListAltered = data.getIntExtra("extra2", 0);
                if (isEventListAltered == CHANGED) {
                    // The loop breaks right after changing the list, because iterating further
                    // after a remove would throw ConcurrentModificationException. The edited event
                    // goes to the end of the list, and the sort in processTheData restores the
                    // order.
                    for (EntEvent ev : events) {
                        if (ev.getID() == evt.getID()) {
                            events.remove(ev);
                            events.add(evt);
                            break;
                        }
                    }
                    // A new handler is needed because the previous one was closed after its last
                    // use.
                    db = new UtiDatabaseHandler(this);;
                    try {
                         db.editEventData(evt);
                    } catch (SQLException e) {
                        db.close();
                    } finally {
                        db.close();
                    }
                    // processTheData rereads all three lists from the database, so the rebuilt
                    // list shows what was just stored.
                    processTheData();
                    return;
                }
            }
        } else if (requestCode == DELETE_EVENT) {
            if (resultCode == RESULT_OK) {
                EntEvent evt = (EntEvent) data.getSerializableExtra("extra");
                int isEventListAltered = data.getIntExtra("extra2", 0);
                if (isEventListAltered == CHANGED) {
                    for (EntEvent ev : events) {
                        if (ev.getID() == evt.getID()) {
                            events.remove(ev);
                            break;
                        }
                    }
                    db = new UtiDatabaseHandler(this);;
                    try {
                        db.deleteEvent(evt);
                    } catch (SQLException e) {
                        db.close();
                    } finally {
                        db.close();
                    }
                    processTheData();
                    return;
                }
            }
        } else if (requestCode == EDIT_ANNOUNCEMENT) {
            if (resultCode == RESULT_OK) {
                EntAnnouncement act = (EntAnnouncement) data.getSerializableExtra("extra");
                int isAnnouncementListAltered = data.getIntExtra("extra2", 0);
                if (isAnnouncementListAltered == CHANGED) {
                    for (EntAnnouncement ac : announcements) {
                        if (ac.getID() == act.getID()) {
                            announcements.remove(ac);
                            announcements.add(act);
                            break;
                        }
                    }
                    db = new UtiDatabaseHandler(this);;
                    try {
                        db.editAnnouncementData(act);
                    } catch (SQLException e) {
                        db.close();
                    } finally {
                        db.close();
                    }
                    processTheData();
                    return;
                }
            }
        } else if (requestCode == DELETE_ANNOUNCEMENT) {
            if (resultCode == RESULT_OK) {
                EntAnnouncement act = (EntAnnouncement) data.getSerializableExtra("extra");
                int isAnnouncementListAltered = data.getIntExtra("extra2", 0);
                if (isAnnouncementListAltered == CHANGED) {
                    for (EntAnnouncement ac : announcements) {
                        if (ac.getID() == act.getID()) {
                            announcements.remove(ac);
                            break;
                        }
                    }
                    db = new UtiDatabaseHandler(this);;
                    try {
                        db.deleteAnnouncement(act);
                    } catch (SQLException e) {
                        db.close();
                    } finally {
                        db.close();
                    }
                    processTheData();
                    return;
                }
            }
        } else if (requestCode == GET_PERMISSION){
            numberReturnedFromPermission = data.getStringExtra("numberSelected");
        }
    }

    /**
     * Builds the ordinal and occasion text for a menu header. Occasion 1 is a birthday, 2 a
     * marriage anniversary, 3 a birth anniversary and 4 a death anniversary; any other occasion
     * gives "". Years 1 to 6 use their own abbreviation strings, and any other nonzero value,
     * negative or above 6, becomes the number followed by the "7 onwards" suffix. For example,
     * years 10 with occasion 2 gives "10" plus number_abbr_ma_7_onwards, a space and
     * number_marriage_anniversary.
     */
    private String getDurationAndOccasion(int years, int occasion) {
        String temp = "";
        switch (occasion){
            case 1:
                switch(years){
                    case 0:
                        break;
                    case 1:
                        temp = (temp.concat(getString(R.string.number_abbr_bd_1)));
                        break;
                    case 2:
                        temp = (temp.concat(getString(R.string.number_abbr_bd_2)));
                        break;
                    case 3:
                        temp = (temp.concat(getString(R.string.number_abbr_bd_3)));
                        break;
                    case 4:
                        temp = (temp.concat(getString(R.string.number_abbr_bd_4)));
                        break;
                    case 5:
                        temp = (temp.concat(getString(R.string.number_abbr_bd_5)));
                        break;
                    case 6:
                        temp = (temp.concat(getString(R.string.number_abbr_bd_6)));
                        break;
                    default:
                        temp = (temp.concat(years + getString(R.string.number_abbr_bd_7_onwards)));
                        break;
                }
                // The occasion word is appended only when an ordinal was produced, so 0 years
                // yields an empty string.
                if(!temp.equalsIgnoreCase("")){
                    temp = (temp.concat(" "));
                    temp = (temp.concat(getString(R.string.number_birthday)));
                }
                break;
            case 2:
                switch(years){
                    case 0:
                        break;
                    case 1:
                        temp = (temp.concat(getString(R.string.number_abbr_ma_1)));
                        break;
                    case 2:
                        temp = (temp.concat(getString(R.string.number_abbr_ma_2)));
                        break;
                    case 3:
                        temp = (temp.concat(getString(R.string.number_abbr_ma_3)));
                        break;
                    case 4:
                        temp = (temp.concat(getString(R.string.number_abbr_ma_4)));
                        break;
                    case 5:
                        temp = (temp.concat(getString(R.string.number_abbr_ma_5)));
                        break;
                    case 6:
                        temp = (temp.concat(getString(R.string.number_abbr_ma_6)));
                        break;
                    default:
                        temp = (temp.concat(years + getString(R.string.number_abbr_ma_7_onwards)));
                        break;
                }
                if(!temp.equalsIgnoreCase("")){
                    temp = (temp.concat(" "));
                    temp = (temp.concat(getString(R.string.number_marriage_anniversary)));
                }
                break;
            case 3:
            case 4:
                switch(years){
                    case 0:
                        break;
                    case 1:
                        temp = (temp.concat(getString(R.string.number_abbr_ba_da_1)));
                        break;
                    case 2:
                        temp = (temp.concat(getString(R.string.number_abbr_ba_da_2)));
                        break;
                    case 3:
                        temp = (temp.concat(getString(R.string.number_abbr_ba_da_3)));
                        break;
                    case 4:
                        temp = (temp.concat(getString(R.string.number_abbr_ba_da_4)));
                        break;
                    case 5:
                        temp = (temp.concat(getString(R.string.number_abbr_ba_da_5)));
                        break;
                    case 6:
                        temp = (temp.concat(getString(R.string.number_abbr_ba_da_6)));
                        break;
                    default:
                        temp = (temp.concat(years + getString(R.string.number_abbr_ba_da_7_onwards)));
                        break;
                }
                if(!temp.equalsIgnoreCase("")){
                    temp = (temp.concat(" "));
                    // Occasions 3 and 4 share the ordinal strings, and only this final word
                    // differs.
                    if(occasion == 3){
                        temp = (temp.concat(getString(R.string.number_birth_anniversary)));
                    } else {
                        temp = (temp.concat(getString(R.string.number_death_anniversary)));
                    }
                }
                break;
            default: break;
        }
        return temp;
    }

    /**
     * The prompt cannot be cancelled, so it closes only through OK. OK builds fId's contact tree,
     * copies it with copyContactsToEntity and opens UtiAlertDialogRadio; no picker appears when
     * the tree is null or empty. The user's choice arrives later in onPositiveClick.
     */
    protected void obtainIdentity(final int fId){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEUTRAL:
                        contactsTree = utility.getAssociatedContactTree(fId, contacts);
                        if ((contactsTree != null) && (!contactsTree.isEmpty())) {
                            utility.copyContactsToEntity(contactsTree);
                            // A local manager from the platform getFragmentManager, shadowing the
                            // field of the same name.
                            FragmentManager manager = getFragmentManager();
                            final UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
                            Bundle b = new Bundle();
                            b.putInt("position", position);
                            alert.setArguments(b);
                            alert.show(manager, "alert_dialog_radio");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.identify)).setNeutralButton(getString(R.string.ok), dialogClickListener).setCancelable(false).show();
    }

    @Override
    public void onPositiveClick(int position) {
        String str = "";
        String yourIdentity = sharedPreferences.getString("YOUR_IDENTITY", "");
        if(yourIdentity.equals("")){
            str = str.concat("" + familyIdForRelation);
            str = str.concat(EntRadioKeyValue.key[position]);
        } else {
            str = str.concat(utility.updateSPList(yourIdentity, EntRadioKeyValue.key[position], "" + familyIdForRelation));
        }
        utility.SavePreferences("YOUR_IDENTITY", str);
    }

    /**
     * Label for cc's relation to the user within cc's family. It returns "" when no identity is
     * found or the relation is empty, returns "." unchanged, and otherwise trims and wraps the
     * relation, so " son " becomes " (son)". Callers treat "" as the signal to ask for identity.
     * It also overwrites contactsTree.
     */
    private String getRelations(EntContact cc) {
        String showRelation = "";
        contactsTree = utility.getAssociatedContactTree(cc.getFamilyId(), contacts);
        EntContact yourSelf = utility.getYourIdentity(contactsTree, "" + cc.getFamilyId());
        if (yourSelf != null) {
            String relation = relations.findRelation(contactsTree, yourSelf, cc);
            if(relation.compareTo(".") == 0)  showRelation = ".";
            else if(relation.compareTo("") != 0) showRelation = " (" + relation.trim() + ")";
        }
        return showRelation;
    }

    /**
     * Items with sub-family id 0 are always kept. Any other item is kept only when the user's
     * identity and the sub-family contact are both found with non-null relations, and either the
     * user's relations contain the first five characters of the sub family's, or their first two
     * characters and their fifth character (index 4) match. Both relation strings need at least
     * five characters; otherwise substring throws StringIndexOutOfBoundsException.
     */
    private ArrayList<EntDisplayItem> getSelectedList(ArrayList<EntDisplayItem> diList) {
        ArrayList<EntDisplayItem> selectedSubFamilyList = new ArrayList<> ();
        for (EntDisplayItem di : diList) {
            if (di.getSubFamilyId() != 0) {
                contactsTree = utility.getAssociatedContactTree(di.getFamilyId(), contacts);
                EntContact yourSelf = utility.getYourIdentity(contactsTree, "" + di.getFamilyId());
                EntContact subFamily = utility.getRequiredContact(contactsTree, di.getSubFamilyId());
                if( (yourSelf!= null) && (yourSelf.getRelations() != null) && (subFamily != null) && (subFamily.getRelations() != null)) {
                    if( (yourSelf.getRelations().contains(subFamily.getRelations().substring(0,5))) || ((yourSelf.getRelations().substring(0,2).equals(subFamily.getRelations().substring(0,2))) && (yourSelf.getRelations().substring(4,5).equals(subFamily.getRelations().substring(4,5))))){
                        selectedSubFamilyList.add(di);
                    }
                }
            } else selectedSubFamilyList.add(di);
        }
        return selectedSubFamilyList;
    }

    /**
     * Schedules a broadcast to UtiStartServiceReceiver every hour with RTC_WAKEUP. The first
     * trigger is 00:01 today in local time, with seconds and milliseconds left at their current
     * values; because that time has normally passed, AlarmManager delivers the first broadcast
     * promptly. The same request code and intent give the same PendingIntent, so each call
     * replaces the earlier alarm.
     */
    private void setRecurringAlarm(Context context) {
        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeZone(TimeZone.getDefault());
        updateTime.set(Calendar.HOUR_OF_DAY, 0);
        updateTime.set(Calendar.MINUTE, 1);
        Intent downloader = new Intent(context, UtiStartServiceReceiver.class);
        downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent recurringDownload = PendingIntent.getBroadcast(context, 0, downloader, 0);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, recurringDownload);
    }

    private void reportError(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user places the call,
     * so no call permission is involved.
     */
    public void makeCall(String numberSelected) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + numberSelected));
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        }
    }

    /**
     * Opens a WhatsApp chat with a prefilled greeting: event 1 gives the birthday wish and any
     * other value the marriage wish. The message is URL-encoded as UTF-8, while the number is
     * inserted as given. The intent is limited to the com.whatsapp package and starts only if an
     * activity resolves it, otherwise nothing happens; exceptions are only printed.
     */
    public void sendWhatsapp(String numberSelected, int event){
        PackageManager packageManager = getBaseContext().getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);
        String message = "";
        if(event == 1){
            message += getString(R.string.birthday_wish);
        } else message += getString(R.string.marriage_wish);
        try{
            String url = "https://api.whatsapp.com/send?phone="+ numberSelected +"&text=" + URLEncoder.encode(message, "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            if(i.resolveActivity(packageManager) != null){
                startActivity(i);
            }
        } catch (Exception e){ e.printStackTrace();     }
    }

    /**
     * Shows the message with an OK button. OK switches the parent's tab host to tab 1 when
     * YOUR_NAME is stored and there are no contacts, and to tab 3 otherwise. The parent must be a
     * TabActivity, and contacts must already be loaded, as processTheData ensures.
     */
    public void showAlertMessage(String message){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEUTRAL:
                        String yourName = sharedPreferences.getString("YOUR_NAME", "");
                        TabActivity tabs = (TabActivity) getParent();
                        if((yourName.compareTo("") != 0) && (contacts.size() == 0)) tabs.getTabHost().setCurrentTab(1);
                        else tabs.getTabHost().setCurrentTab(3);
                        break;
                    default:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setNeutralButton(getString(R.string.ok), dialogClickListener).show();
    }

    /**
     * On SQLException the three lists keep their previous values, which are null before the first
     * successful load; the handler is closed either way.
     */
    private void obtainAllLists() {
        try {
            contacts = db.getAllContacts();
            events = db.getAllEvents();
            announcements = db.getAllAnnouncements();
        } catch (SQLException e) {
            db.close();
        } finally {
            db.close();
        }
    }

    @Override
    public void onBackPressed(){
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
        builder.setMessage(getString(R.string.exit)).setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * FAMILY_SUMMARY holds comma-separated entries split on "_". Field 0 is compared to familyId
     * ignoring case, and field 4 equal to "0" means not admin while any other value means admin.
     * Every matching entry is checked, so the last match wins; no match or an empty preference
     * gives false. A matching entry needs at least five fields.
     */
    protected boolean checkIfAdmin(String familyId) {
        boolean isAdmin = false;
        String familyNameList = sharedPreferences.getString("FAMILY_SUMMARY", "");
        StringTokenizer tokenizer = new StringTokenizer(familyNameList, ",");
        while (tokenizer.hasMoreTokens()) {
            String separated[] = tokenizer.nextToken().split("_");
            if (separated[0].equalsIgnoreCase(familyId)) {
                if (!separated[4].equals("0")) {
                    isAdmin = true;
                } else isAdmin = false;
            }
        }
        return isAdmin;
    }
}
