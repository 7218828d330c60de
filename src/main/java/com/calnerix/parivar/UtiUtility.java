/*
 * Holds the app's shared helpers: preference keys, server endpoint addresses, reminder windows,
 * and routines that turn contact, event and announcement lists into display items. It also parses
 * JSON members and builds profile and relation-path text. Instances built with a Context store it
 * in the static field context, which the preference, theme and profile methods read, so such an
 * instance must exist before those calls. Each construction also sets the static newDate to
 * today's midnight, which the event and announcement filters compare against. Reminder methods
 * work on clones, while the event and announcement filters and the marriage-pair flag change the
 * objects they are given.
 */
package com.calnerix.parivar;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UtiUtility {
    static final int KEY_IS_MEMBER_ADDEDALTERED = 1;
    static final int KEY_CALLED_FROM_ACTSHOWTREE = 1;
    static final int KEY_CALLED_FROM_UTISIMPLEINTENTSERVICE = 1;
    /**
     * Announcements are kept while their day difference from newDate is greater than this value. A
     * date six days in the past gives -6 and stays, while seven days back gives -7 and is dropped.
     */
    private static final int PERIODANNOUNCEMENTLIMIT = -7;
    /**
     * Lower and upper bounds, inclusive and in days relative to today, of the window getDatematch
     * accepts. For example, two days ago up to thirty days ahead.
     */
    private static final int PERIODLOWERLIMIT = -2;
    private static final int PERIODUPPERLIMIT = 30;
    public static final int HOUR = 0;
    public static final int MINUTE = 1;
    public static final int BIRTHDATE = 1;
    public static final int MARRIAGEANNIVERSARY = 2;
    public static final int BIRTHANNIVERSARY = 3;
    public static final int DEATHANNIVERSARY = 4;
    public static final int EVENT = 5;
    public static final int ANNOUNCEMENT = 6;
    public static final int GET = 1;
    public static final int POST = 2;
    /**
     * In fillContactFromJson, a date string of exactly this many characters is skipped and leaves
     * that date unset; any other length is parsed as seconds.
     */
    public static final int DATELENGTH = 12;
    public static final int JOIN_FAMILY = 1;
    public static final int CREATE_FAMILY = 2;

    public static final int MENU_MANAGE = 3;

    static final int MALE = 1;
    static final int FEMALE = 0;
    static final int PRIMARYMEMBER = 1;
    static final int SECONDARYMEMBER = 0;

    static final String KEY_SHARE_PREF = "MY_SHARED_PREF";
    /**
     * Value format, as read by getYourIdentity and written through updateSPList: comma-separated
     * tokens, each a nine-character family id followed directly by a member id.
     */
    static final String KEY_YOUR_IDENTITY = "YOUR_IDENTITY";
    /**
     * Value format, as read by getSubFamilyRoot: comma-separated tokens whose first nine
     * characters are dropped, leaving a member id.
     */
    static final String KEY_YOUR_SUBFAMILY = "YOUR_SUBFAMILY";
    static final String KEY_YOUR_EMAIL = "YOUR_EMAIL";
    static final String KEY_YOUR_NAME = "YOUR_NAME";
    static final String KEY_FAMILY_SUMMARY = "FAMILY_SUMMARY";
    static final String KEY_LAST_EVENT_ID = "LAST_EVENT_ID";
    static final String KEY_LAST_ANNOUNCEMENT_ID = "LAST_ANNOUNCEMENT_ID";
    static final String KEY_THEME = "THEME";
    static final String KEY_LOCALE = "LOCALE";
    static final String KEY_LAST_PHOTO_TIMESTAMP = "LAST_PHOTO_TIMESTAMP";

    static final String DEFAULT_DATE = "0000-00-00";

    static final String DATE_FORMATTER = "yyyy-MM-dd";

    /**
     * Midnight of the day on which a UtiUtility was last constructed. It is static, so every
     * instance shares it, and getEventList and getAnnouncementList measure against it rather than
     * the current clock.
     */
    static Date newDate = null;

    /**
     * Static, so the Context given to any instance serves all of them and the static
     * applySharedTheme. It stays null until the Context constructor has run once.
     */
    static Context context;

    static final int THEME_YELLOW = R.style.AppThemeYellow;
    static final int THEME_GREEN = R.style.AppThemeGreenYellow;
    static final int THEME_PINK = R.style.AppThemeLightPink;
    static final int THEME_ACQUAMARINE1 = R.style.AppThemeAquamarine1;
    static final int THEME_ANTIQUEWHITE3 = R.style.AppThemeAntiqueWhite3;

    static final int DEFAULT_THEME_RESID = R.style.AppTheme;

    /**
     * Directory that getPhoto joins with "<id>.jpg"; it is assigned outside this class before
     * photos are looked up.
     */
    public static String internalStorage;

    public static final String TAG_SUCCESS = "success";
    /**
     * A system property can override the base address. Every endpoint below is concatenated once
     * at class initialization, so setting the property later does not change them.
     */
    public static final String siteUrl = System.getProperty("parivar.siteUrl", "http://www.familyapp.example/parivar/");
    public static String extURLGetData = siteUrl + "getAllData.php";
    public static String extURLverifyFamilyId = siteUrl + "verifyFamilyId.php";
    public static String extURLverifyAdminId = siteUrl + "verifyAdminId.php";
    public static String extURLgetFamilyId = siteUrl + "getFamilyId.php";
    public static String extURLaddMember = siteUrl + "addMember.php";
    public static String extURLEditMember = siteUrl + "editMember.php";
    public static String extURLDeleteMember = siteUrl + "deleteMember.php";
    public static String extURLaddEvent = siteUrl + "addEvent.php";
    public static String extURLEditEvent = siteUrl + "editEvent.php";
    public static String extURLDeleteEvent = siteUrl + "deleteEvent.php";
    public static String extURLaddAnnouncement = siteUrl + "addAnnouncement.php";
    public static String extURLEditAnnouncement = siteUrl + "editAnnouncement.php";
    public static String extURLDeleteAnnouncement = siteUrl + "deleteAnnouncement.php";
    public static String extURLQuitFamily = siteUrl + "quitFamily.php";
    public static String extURLMail = siteUrl + "Mail.php";
    public static String extURLPhotoStorage = siteUrl + "addPhoto.php";
    public static String extURLGetPhotoList = siteUrl + "getPhotoList.php";
    public static String extURLExportProfiles = siteUrl + "mailFamilyDetails.php";
    public static String extURLAttachTree = siteUrl + "attachTree.php";
    public static String extURLGetAttachTree = siteUrl + "getAttachTree.php";
    public static String extURLDetachTree = siteUrl + "detachTree.php";
    public static String extURLaddFeedback = siteUrl + "addFeedback.php";
    public static String extURLAddSiblingSeq = siteUrl + "addSiblingSeq.php";


    /**
     * Local offset from UTC in seconds, including daylight saving, taken at the moment of
     * construction. fillContactFromJson uses it to shift server timestamps into local dates.
     */
    public final int OFFSETFROMUTC;
    /**
     * Used only by the constructor to compute OFFSETFROMUTC.
     */
    TimeZone tz = TimeZone.getDefault();
    Date now = new Date();

    public UtiUtility() {
        // getOffset returns milliseconds; dividing by 1000 gives seconds. For example, UTC+5:30
        // gives 19800000 / 1000 = 19800.
        OFFSETFROMUTC = tz.getOffset(now.getTime()) / 1000;

        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        Date date = c.getTime();

        // The deprecated year/month/day Date constructor drops the time of day, so newDate is
        // local midnight and compareTo tests whole days.
        newDate = new Date(date.getYear(), date.getMonth(), date.getDate());
    }

    public UtiUtility(Context con) {
        // Runs the no-argument constructor first, so OFFSETFROMUTC and newDate are set before the
        // Context is stored.
        this();
        // Assigns the static field through this, replacing the Context for every instance and for
        // applySharedTheme.
        this.context = con;
    }
	
/*-----------------------------------------------------------------------------------------------------------
     Method Name: 
    		getCloneEventList

    Parameters:  
    		- ArrayList<EntEvent> : A list of Event objects
    		
    Return:      
    			- ArrayList<EntEvent> : A replica of Event objects of the parameter.
    			
    Description: 
    			- Copy a set of event objects to a new set of objects
    			      
    ----------------------------------------------------------------------------------------------------------
*/

    public static ArrayList<EntEvent> getCloneEventList(ArrayList<EntEvent> originalEvent) {
        // Sized to the input up front. A null list throws here, before any cloning.
        ArrayList<EntEvent> cloneEvents = new ArrayList<EntEvent>(originalEvent.size());

        for (EntEvent ev : originalEvent) {
            // Each element is cloned on its own, so later changes to the copies' display fields do
            // not reach the caller's events.
            cloneEvents.add(ev.clone());
        }
        return cloneEvents;

    }

    /*-----------------------------------------------------------------------------------------------------------
    Method Name:
           getRequiredContact

    Parameters:
           - ArrayList<EntContact> : A list of Contact objects
           - int : ID of a particular family member

    Return:
               - EntContact : Contact with the provided member ID.
           - Return null if contact does not exist.

    Description:
           - Finds a Contact by ID from a set of contacts
    -----------------------------------------------------------------------------------------------------------*/
    public EntContact getRequiredContact(ArrayList<EntContact> cts, int id) {
        // Linear scan that returns the first contact with this ID, so with duplicate IDs the
        // earlier entry wins. getRootId and getRelationPath rely on the null result when an ID
        // such as 0 or a missing parent has no contact.
        for (EntContact ct : cts) {
            if (ct.getID() == id)
                return ct;
        }
        return null;
    }


    /*-----------------------------------------------------------------------------------------------------------
    Method Name:
           getRequiredContact

    Parameters:
           - ArrayList<EntContact> : A list of Contact objects
           - int : ID of a particular family member
           - int : spouse ID of that member

    Return:
               - EntContact : Contact with the provided member ID and spouse ID.
           - Return null if contact does not exist.

    Description:
           - Finds a Contact by ID and Spouse ID.
    -----------------------------------------------------------------------------------------------------------*/
    public EntContact getRequiredContact(ArrayList<EntContact> cts, int id, int spId) {
        // A match needs both the member ID and the spouse ID to agree; the first such contact is
        // returned.
        for (EntContact ct : cts) {
            if (ct.getID() == id && ct.getSpouseId() == spId)
                return ct;
        }
        return null;
    }

    /*-----------------------------------------------------------------------------------------------------------
        Method Name:
               getRequiredContactForFamilyID

        Parameters:
               - ArrayList<EntContact> : A list of Contact objects
               - int : ID of a particular family member
               - int : family ID

        Return:
                   - EntContact : Contact with the provided member ID and family ID.
               - Return null if contact does not exist.

        Description:
               - Finds a Contact by family ID and ID
        -----------------------------------------------------------------------------------------------------------*/
    private EntContact getRequiredContactForFamilyID(ArrayList<EntContact> cts, int id, int fid) {
        // Pairs member ID with family ID, because the same member ID can appear in more than one
        // family's tree. getYourIdentity relies on this.
        for (EntContact ct : cts) {
            if (ct.getID() == id && ct.getFamilyId() == fid)
                return ct;
        }
        return null;
    }



    /*-----------------------------------------------------------------------------------------------------------
    Method Name:
    		getReminderList
    		
    Parameters:  
    		- ArrayList<EntContact> : list of contacts
		- ArrayList<EntContact> : sub-family list (currently every contact is included)
    	
    Return: 
    		- ArrayList<EntDisplayItem> : birthday, death and marriage anniversary reminders
    		        		
    Description:
    			- Get the reminders falling within the reminder period, without duplicates
    --------------------------------------------------------------------------------------------------------------------*/

    public ArrayList<EntDisplayItem>  getReminderList(ArrayList<EntContact> contacts, ArrayList<EntContact> sharedList) {
        // Up to three reminders per contact (birth, death, marriage) are collected here before
        // duplicates are removed below. A null contacts list yields an empty result.
        ArrayList<EntDisplayItem> newContacts = new ArrayList<EntDisplayItem>();
        if (contacts != null) {
            for (EntContact ct : contacts) {
                // Each reminder type works on its own clone, so each can carry its own display
                // date, duration and type without overwriting the others or the caller's contact.
                EntContact cnB = ct.clone();
                if(cnB.getBirthDate() != null)
                    if (getDatematch(cnB, BIRTHDATE)) {
                        // Living members get a birthday reminder and deceased ones a birth
                        // anniversary. getDatematch is called with BIRTHDATE for both, since the
                        // date arithmetic is the same. For any other isNoMore value the clone's
                        // existing type is kept.
                        if (cnB.getIsNoMore() == 0)
                            cnB.setReminderType(BIRTHDATE);
                        else if (cnB.getIsNoMore() == 1)
                            cnB.setReminderType(BIRTHANNIVERSARY);
                        cnB.setDisplayName(cnB.getName() + " " + cnB.getSurname());
                        // isPartofSubFamily returns true for every input, so this test never drops
                        // a reminder.
                        if(isPartofSubFamily(sharedList, cnB))
                            newContacts.add(cnB);
                    }
                EntContact cnD = ct.clone();
                // A death anniversary is considered only when a date is present and the contact is
                // marked no more.
                if(cnD.getDeathAnniversary() != null)
                    if(cnD.getIsNoMore() == 1 )
                        if (getDatematch(cnD, DEATHANNIVERSARY)) {
                            cnD.setReminderType(DEATHANNIVERSARY);
                            cnD.setDisplayName(cnD.getName() + " " + cnD.getSurname());
                            if(isPartofSubFamily(sharedList, cnD))
                                newContacts.add(cnD);
                        }
                EntContact cnM = ct.clone();
                // The spouse is looked up in the caller's list, not among clones, so the flag set
                // on it below changes the caller's data.
                EntContact spouse = getRequiredContact(contacts, cnM.getSpouseId());
                // A marriage reminder requires a known spouse and a date, a married and living
                // contact not yet paired, and a living spouse.
                if((spouse != null) && (cnM.getMarriageAnniversary() != null))
                    if(cnM.getIsMarried() == 1 && cnM.getIsNoMore() == 0)
                        if(cnM.getConsideredWithSpouse() != 1 && spouse.getIsNoMore() == 0) {
                            if (getDatematch(cnM, MARRIAGEANNIVERSARY))
                            {
                                // Only the side whose instance count is not greater than the
                                // spouse's reports the pair. With counts 1 and 2, the member with
                                // 1 adds "Name - SpouseName" and flags the spouse.
                                if(cnM.getInstanceCount() <= spouse.getInstanceCount()){
                                    // Sets the flag on the spouse object itself, so the pair is
                                    // not reported again from the spouse's side of the loop.
                                    spouse.setConsideredWithSpouse(1);
                                    cnM.setDisplayName(cnM.getName() + " - " + spouse.getName());
                                    cnM.setReminderType(MARRIAGEANNIVERSARY);
                                    if (isPartofSubFamily(sharedList, cnM))
                                        newContacts.add(cnM);
                                }
                            }
                        }
            }
        }
        // The copy holds the same objects as newContacts, so marking an item in one marks it in
        // the other.
        ArrayList<EntDisplayItem> noDuplicateContactList = new ArrayList<EntDisplayItem>();
        ArrayList<EntDisplayItem> cloneContactList = new ArrayList<EntDisplayItem>();
        for(EntDisplayItem cd : newContacts)
            cloneContactList.add(cd);

        // An item is marked when an item at an earlier list position has the same reminder type
        // and identical display name. Only the first of such a run survives; for example, the same
        // person listed in two families gets one birthday reminder.
        for(EntDisplayItem cd : cloneContactList)
            for(EntDisplayItem cd1 : newContacts)
                if(cloneContactList.indexOf(cd) > newContacts.indexOf(cd1))
                    if(cd.getReminderType() == cd1.getReminderType())
                        if(cd.getDisplayName().compareTo(cd1.getDisplayName()) == 0)
                            cd.setMarkForDeletion(1);

        // Collects the unmarked items in their original order.
        for(EntDisplayItem cd : cloneContactList)
            if(cd.getMarkForDeletion() == 0)
                noDuplicateContactList.add(cd);


        return noDuplicateContactList;
    }

    /*--------------------------------------------------------------------------------------------------------------------
            Method Name: getSubFamilyRoot

            Parameters:
                    - ArrayList<EntContact>

            Return:
                    - ArrayList<EntContact> : member Id of the subfamily roots.

            Description
                        - Returns a list of member Ids from which this family tree display starts.

        --------------------------------------------------------------------------------------------------------------------*/

    public ArrayList<EntContact> getSubFamilyRoot(ArrayList<EntContact> contacts)
    {
        // Needs the static context to be set, or this line throws.
        SharedPreferences sp = context.getSharedPreferences(KEY_SHARE_PREF, Context.MODE_PRIVATE);
        ArrayList<EntContact> rootElements = new ArrayList<EntContact>();
        String rootList = sp.getString(KEY_YOUR_SUBFAMILY, "");
        String id;

        // An empty preference returns an empty list without tokenizing.
        if(!rootList.equals(""))
        {
            StringTokenizer tk = new StringTokenizer(rootList,",");
            while(tk.hasMoreTokens())
            {
                // Drops the nine-character family prefix and parses the rest as a member id; for
                // example, "100000001" followed by "42" gives 42. A shorter token or a non-numeric
                // remainder throws, and nothing here catches it.
                id=tk.nextToken().substring(9);
                EntContact root = getRequiredContact(contacts, Integer.parseInt(id));
                // Ids with no matching contact are skipped, so the result can be shorter than the
                // stored list.
                if(root != null)
                    rootElements.add(root);
            }
        }
        return rootElements;
    }

    private boolean isPartofSubFamily(ArrayList<EntContact> re, EntContact ec) {
        return true;
    }


    // Checks whether the date of the given type falls between PERIODLOWERLIMIT and PERIODUPPERLIMIT days from today
    private boolean getDatematch(EntContact ct, int type) {
        // Returns false and leaves the contact untouched when neither this year's nor next year's
        // occurrence falls within the window.
        boolean reminders = false;
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        Date date = c.getTime();

        // Today at midnight, so the day difference below counts whole calendar days.
        Date todayDate = new Date(date.getYear(),date.getMonth(),date.getDate());

        Date compareDate = null, compareDate1 = null;
        long diffDays=0, diffDays1 = 0;
        int year = 0;

        switch(type) {
            case BIRTHDATE:
                // Rebuilds the stored month and day in the current year and in the next year, so a
                // date just past New Year is still found in late December. A 29 February date in a
                // non-leap year rolls over to 1 March, because the deprecated constructor
                // normalises the day.
                compareDate = new Date(date.getYear(), ct.getBirthDate().getMonth(), ct.getBirthDate().getDate());
                compareDate1 = new Date(date.getYear()+1, ct.getBirthDate().getMonth(), ct.getBirthDate().getDate());
                // The original year is kept so the duration can be computed as years elapsed at
                // the matching occurrence.
                year = ct.getBirthDate().getYear();
                break;
            case MARRIAGEANNIVERSARY:
                compareDate = new Date(date.getYear(), ct.getMarriageAnniversary().getMonth(), ct.getMarriageAnniversary().getDate());
                compareDate1 = new Date(date.getYear()+1, ct.getMarriageAnniversary().getMonth(), ct.getMarriageAnniversary().getDate());
                year = ct.getMarriageAnniversary().getYear();
                break;
            case BIRTHANNIVERSARY:
                compareDate = new Date(date.getYear(), ct.getBirthDate().getMonth(), ct.getBirthDate().getDate());
                compareDate1 = new Date(date.getYear()+1, ct.getBirthDate().getMonth(), ct.getBirthDate().getDate());
                year = ct.getBirthDate().getYear();
                break;
            case DEATHANNIVERSARY:
                compareDate = new Date(date.getYear(), ct.getDeathAnniversary().getMonth(), ct.getDeathAnniversary().getDate());
                compareDate1 = new Date(date.getYear()+1, ct.getDeathAnniversary().getMonth(), ct.getDeathAnniversary().getDate());
                year = ct.getDeathAnniversary().getYear();
                break;
        }
        // Difference in milliseconds divided by one day (86,400,000). Positive means ahead of
        // today, and long arithmetic avoids overflow.
        diffDays = (compareDate.getTime() - todayDate.getTime()) / (1000 * 60 * 60 * 24);
        diffDays1 = (compareDate1.getTime() - todayDate.getTime()) / (1000 * 60 * 60 * 24);
        // The today flag is set from this year's occurrence only, and whether or not the window
        // check below passes.
        if(diffDays == 0)
            ct.setIsItToday(1);

        // Example: today 10 March and a date of 12 March gives 2, inside -2..30, so the result is
        // true, the display date is 12 March this year, and the duration for a 1990 date on a 2025
        // occurrence is 35.
        if(diffDays >= PERIODLOWERLIMIT && diffDays <= PERIODUPPERLIMIT) {
            reminders = true;
            ct.setDisplayDate(compareDate);
            ct.setDuration(compareDate.getYear()-year);
        }
        else if(diffDays1 >= PERIODLOWERLIMIT && diffDays1 <= PERIODUPPERLIMIT) {
            reminders = true;
            ct.setDisplayDate(compareDate1);
            ct.setDuration(compareDate1.getYear()-year);
        }
        return reminders;
    }


    /**
     * Climbs ancestors by recursion, trying the father first, then the mother, then the spouse's
     * line, and returns the ID of the first member with no known parents. A null contact,
     * including a parent ID absent from the list, returns 0.
     */
    public int getRootId(ArrayList<EntContact> contacts, EntContact ct) {
        int rootId = 0;
        if(ct != null)
            if(ct.getFatherId() != 0) {
                rootId = getRootId(contacts, getRequiredContact(contacts,ct.getFatherId()));
            }
            else if(ct.getMotherId() != 0) {
                rootId = getRootId(contacts, getRequiredContact(contacts,ct.getMotherId()));
            }
            else if(ct.getSpouseId() != 0) {
                EntContact spouseContact = getRequiredContact(contacts, ct.getSpouseId());
                // When the spouse has no parents either, or is not in the list, the current member
                // is the root. Otherwise the root is found through the spouse's ancestors.
                if(spouseContact == null || (spouseContact.getFatherId() == 0 && spouseContact.getMotherId() == 0))
                    rootId = ct.getID();
                else
                    rootId = getRootId(contacts, spouseContact);
            }
            else {
                // A member with no father, mother or spouse is its own root.
                rootId = ct.getID();
            }
        return rootId;
    }

/*--------------------------------------------------------------------------------------------------------------------
    Method Name:
    		getEventList
    		
    Parameters:  
    		- ArrayList<EntEvent> : list of events
    	
    Return: 
    		- ArrayList<EntDisplayItem> : A list of events to display
    		        		
    Description:
    			- Get the list of events dated today or later
    --------------------------------------------------------------------------------------------------------------------*/

    public ArrayList<EntDisplayItem>  getEventList(ArrayList<EntEvent> events) {
        // Unlike the reminder methods, this changes the passed events directly: display date, name
        // and type are set on every event, even those left out of the result.
        ArrayList<EntDisplayItem> newEvents = new ArrayList<EntDisplayItem>();
        if(events != null) for (EntEvent ev : events) {
            ev.setDisplayDate(ev.getEventDate());
            ev.setDisplayName(ev.getDescription());
            ev.setReminderType(EVENT);
            Date date = ev.getEventDate();
            // The time of day is dropped so the comparison with newDate is by calendar day only.
            Date onlyDate = new Date(date.getYear(),date.getMonth(),date.getDate());
            if(onlyDate.compareTo(newDate) == 0)
                ev.setIsItToday(1);
            // Events on newDate's day or later are kept; past events are dropped. Because newDate
            // is set at construction, a long-lived instance keeps measuring from the day it was
            // created.
            if(onlyDate.compareTo(newDate) >= 0) {
                newEvents.add(ev);
            }
        }
        return newEvents;
    }

    /*--------------------------------------------------------------------------------------------------------------------
            Method Name:
                    getAnnouncementList

            Parameters:
                    - ArrayList<EntAnnouncement> : list of announcements

            Return:
                    - ArrayList<EntDisplayItem> : A list of announcements to display

            Description:
                    - Get the list of announcements less than a week old or in the future
        --------------------------------------------------------------------------------------------------------------------*/
    public ArrayList<EntDisplayItem>  getAnnouncementList(ArrayList<EntAnnouncement> announcements) {
        // Like getEventList, this changes the passed announcements and keeps past ones only within
        // the last week.
        ArrayList<EntDisplayItem> newAnnouncements = new ArrayList<EntDisplayItem>();
        if(announcements != null) for (EntAnnouncement ac : announcements) {
            ac.setDisplayDate(ac.getAnnouncementDate());
            ac.setDisplayName(ac.getDescription());
            ac.setReminderType(ANNOUNCEMENT);
            Date date = ac.getAnnouncementDate();
            Date onlyDate = new Date(date.getYear(),date.getMonth(),date.getDate());
            if(onlyDate.compareTo(newDate) == 0)
                ac.setIsItToday(1);
            // Whole days between the announcement's day and newDate. For example, an announcement
            // dated 3 days ago gives -3 and is kept.
            long diffDays = (onlyDate.getTime() - newDate.getTime()) / (1000 * 60 * 60 * 24);
            if(diffDays > PERIODANNOUNCEMENTLIMIT)
                newAnnouncements.add(ac);
        }
        return newAnnouncements;
    }

/*-----------------------------------------------------------------------------------------------------------
     Method Name: 
    		SavePreferences

    Parameters:  
    		- String : key
    		- int : value
    		
    Return:      
    			None
 
    Description: 
    			- Saves a (key,value) pair to the preferences file
    
    ----------------------------------------------------------------------------------------------------------
*/

    public void SavePreferences(String key, int value) {
        // Uses the static context and commit(), which writes synchronously before returning, so a
        // read right after this call sees the value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putInt(key, value);
        e.commit();
    }

    /**
     * String counterpart of the integer version, writing to the same preferences file.
     */
    public void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(key, value);
        e.commit();
    }
    /*-----------------------------------------------------------------------------------------------------------
     Method Name:
            copyContactsToEntity

    Parameters:
            - ArrayList<EntContact> : contacts to be copied

    Return:
                - none

    Description:
            - Copies the names and IDs of the contacts provided to a static entity class EntRadioKeyValue
     ----------------------------------------------------------------------------------------------------------
    */

    protected void copyContactsToEntity(ArrayList<EntContact> contacts) {
        // Joins names and IDs into parallel comma-separated strings, then splits them into the
        // static arrays EntRadioKeyValue.key and value, which stay index-aligned.
        String relativeNames = "";
        String relativeIds = "";
        for (EntContact ct : contacts) {
            // A comma is added only after the first entry, so neither string starts with a
            // separator.
            if(!relativeNames.equals("")) {
                relativeNames = relativeNames.concat(",");
                relativeIds = relativeIds.concat(",");
            }
            relativeNames = relativeNames.concat(ct.getName()+" "+ct.getSurname());
            relativeIds = relativeIds.concat(""+ct.getID());
        }
        EntRadioKeyValue.key = relativeIds.split(",");
        EntRadioKeyValue.value = relativeNames.split(",");
    }

/*-----------------------------------------------------------------------------------------------------------
	 Method Name:
	        applySharedTheme
	
	Parameters:  
			- Activity
			
	Return:      
	 			- void
	 			
	Description: 
	 			- Call this function in the onCreate() before the setContentView() of Activity.java
	 			- Applies the saved theme, or the default theme if none is available
	 			
	
	----------------------------------------------------------------------------------------------------------
	*/
    public static void applySharedTheme(Activity act) {
        // Falls back to the default theme when no instance has stored a Context yet or when no
        // theme has been saved.
        int themeID = DEFAULT_THEME_RESID;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARE_PREF, Context.MODE_PRIVATE);
            // The saved value is a theme style resource ID, such as one of the THEME_ constants,
            // and is passed straight to setTheme.
            themeID = sharedPreferences.getInt(KEY_THEME, DEFAULT_THEME_RESID);
        }
        act.setTheme(themeID);
    }

    public static Bitmap getPhoto(int filename)
    {
        Bitmap bitmap = null;
        // Photos are expected as "<member id>.jpg" directly under internalStorage.
        String image = UtiUtility.internalStorage+"/"+filename+".jpg";
        File file = new File(image);
        // Returns null when the file is missing, or when BitmapFactory cannot decode it.
        if (file.exists())
            bitmap = BitmapFactory.decodeFile(image);
        return bitmap;
    }
/*-----------------------------------------------------------------------------------------------------------
	 Method Name:
	        getYourIdentity
	
	Parameters:  

	        - Contacts : A contact list
	        - String : family Id
	
	Return:      
	 			- EntContact : Your contact sub-tree
	 			
	Description: 
	        - Returns your subtree

	----------------------------------------------------------------------------------------------------------
	*/
    public EntContact getYourIdentity(ArrayList<EntContact> contacts, String familyId)
    {
        // The default is an empty contact, not null, so a missing preference or an unmatched
        // family still returns an object. A matched token whose lookup fails returns null.
        EntContact yourSelf = new EntContact();
        SharedPreferences sp = context.getSharedPreferences(KEY_SHARE_PREF, Context.MODE_PRIVATE);
        String yourIdentity = sp.getString(KEY_YOUR_IDENTITY, "");
        String temp;
        int parseInt;
        if(!yourIdentity.equals(""))
        {
            StringTokenizer tk = new StringTokenizer(yourIdentity,",");
            while(tk.hasMoreTokens())
            {
                temp = tk.nextToken();
                try {
                    // The first nine characters of a token are compared case-insensitively with
                    // the family id; the remainder is this user's member id in that family.
                    if (temp.substring(0, 9).equalsIgnoreCase(familyId)) {
                        String id = temp.substring(9);
                        // A non-digit remainder maps to member 0 instead of throwing.
                        if(id != null && TextUtils.isDigitsOnly(id))
                            parseInt = Integer.parseInt(id);
                        else
                            parseInt = 0;
                        // Integer.parseInt(familyId) throws NumberFormatException if the family id
                        // is not numeric. That exception is not caught here.
                        yourSelf = getRequiredContactForFamilyID(contacts, parseInt, Integer.parseInt(familyId));
                        // Stops at the first matching family, so later tokens for the same family
                        // are ignored.
                        break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A token shorter than nine characters lands here and looks up member 0. The
                    // loop goes on, so a later matching token still replaces this result.
                    yourSelf = getRequiredContactForFamilyID(contacts, 0, Integer.parseInt(familyId));
                }
            }
        }
        return yourSelf;
    }

    /*-----------------------------------------------------------------------------------------------------------
         Method Name:
                getAssociatedContactTree

        Parameters:

                - int : Family ID to which the contact tree is associated with
                - ArrayList<EntContact> : list of contacts from which the contact tree is formed

        Return:
                        - ArrayList<EntContact> : list of contacts related to a given family id

        Description:
                - returns clones of all contacts with the given family ID
     ----------------------------------------------------------------------------------------------------------
    */
    public ArrayList<EntContact> getAssociatedContactTree(int familyId, ArrayList<EntContact> contacts) {
        // Returns clones, so the caller can change the tree without touching the source list. A
        // null list gives an empty tree.
        ArrayList<EntContact> contactsTree = new ArrayList<EntContact>();
        if(contacts != null)
            for (EntContact ct : contacts) {
                if (ct.getFamilyId() == familyId) {
                    EntContact cnB = ct.clone();
                    contactsTree.add(cnB);
                }
        }
        return contactsTree;
    }

    /*-----------------------------------------------------------------------------------------------------------
         Method Name:
                getPrimaryContacts

        Parameters:

                - ArrayList<EntContact> : the list of contacts

        Return:
                        - ArrayList<EntContact> : with only primary contacts added

        Description:
                - Form a list of primary members

     ----------------------------------------------------------------------------------------------------------
    */

    public ArrayList<EntContact> getPrimaryContacts(ArrayList<EntContact> contacts) {
        ArrayList<EntContact> pContacts = new ArrayList<EntContact>();
        // Keeps contacts whose relations string has '1' as its fourth character. getRelationPath
        // reads the same character as you[4] to decide whether to start from the member or the
        // spouse. A relations string shorter than four characters throws.
        for(EntContact ct : contacts)
            if(ct.getRelations() != null)
                if (ct.getRelations().charAt(3) == '1')
                    pContacts.add(ct);
        return pContacts;
    }

/*--------------------------------------------------------------------------------------------------------------------
	Method Name: updateSPList
	
	Parameters:
			- String : saved list from the preference file
			- String : member Id
			- String : family Id
			
	Return:
			- String : if family Id is present, update the member Id in the appropriate family
			 		else add it to the list - and return it.
	 		
	 Description
	  			-This function is used to verify that the family id is present
	  			-If present then replace the member id completely with the selected member id.
	  			-If not present then concatenate the member id
	 	 		
--------------------------------------------------------------------------------------------------------------------*/

    protected String updateSPList(String lst, String id, String familyId) {
        // Rebuilds the comma list token by token, replacing the member id of the matching family
        // and copying all others unchanged.
        int isFamilyIdExist = 0;
        String yourIdentityNew = "";
        StringTokenizer tk = new StringTokenizer(lst,",");
        String temp;
        int firstAdded = 0;
        while(tk.hasMoreTokens())
        {
            temp = tk.nextToken();
            // firstAdded puts a comma before every token except the first, keeping the original
            // order.
            if(firstAdded == 1)
                yourIdentityNew = yourIdentityNew.concat(",");
            // Matching uses the nine-character prefix. For example, list "100000001" + "12" with
            // id "15" for family "100000001" becomes "100000001" + "15". A token shorter than nine
            // characters throws here.
            if(temp.substring(0, 9).equalsIgnoreCase(familyId)) {
                yourIdentityNew = yourIdentityNew.concat(familyId).concat(id);
                isFamilyIdExist = 1;
                firstAdded = 1;
            }
            else {
                yourIdentityNew = yourIdentityNew.concat(temp);
                firstAdded = 1;
            }
        }
        // An unknown family is appended with a leading comma. For an empty list this gives a
        // string that starts with a comma, which the StringTokenizer readers skip as an empty
        // token.
        if(isFamilyIdExist == 0)
            yourIdentityNew = yourIdentityNew.concat(",").concat(familyId).concat(id);
        return yourIdentityNew;
    }

    /*--------------------------------------------------------------------------------------------------------------------
	    Method Name: getFamilyParams
	
	    Parameters:
			    - FragmentManager : can be obtained from getFragmentManager()
			    - String : saved list from the preference file

	    Return:
		            - none (this is a void function)
	 		
            Description:
                    - Shows a radio dialog listing the family IDs and names of all families in the list
	 	 		
--------------------------------------------------------------------------------------------------------------------*/

    public void getFamilyParams(FragmentManager manager, String familyList) {
        // Shows every family in the list, ignoring none.
        getFamilyParams(manager,familyList,true,"");
    }

    /*--------------------------------------------------------------------------------------------------------------------
	    Method Name: getFamilyParams

	    Parameters:
			    - FragmentManager : can be obtained from getFragmentManager()
			    - String : saved list from the preference file
			    - boolean : whether to keep the given family ID in the list
			    - String : family id that you want to ignore

	    Return:
		            - none (this is a void function)

        Description:
                - Shows a radio dialog listing the family IDs and names of all families in the list,
            but if the flag 'doNotIgnoreSelf' is false, it skips the family with the given family id

--------------------------------------------------------------------------------------------------------------------*/

    public void getFamilyParams(FragmentManager manager, String familyList, boolean doNotIgnoreSelf, String familyId) {
        String [] separated;
        String relativeIds = "";
        String relativeNames = "";
        // With an empty list, no arrays are filled and no dialog is shown.
        if(!familyList.equals("")) {
            StringTokenizer tokenizer1 = new StringTokenizer(familyList,",");
            while(tokenizer1.hasMoreTokens()) {
                String s = tokenizer1.nextToken();
                // Each token is split on underscores. Field 0 is the family id used as the key and
                // field 2 is the label, so "100000001_a_Family" gives key 100000001 and label
                // Family. A token with fewer than three fields throws.
                separated =  s.split("_");
                // When doNotIgnoreSelf is false, the family whose id equals familyId is left out
                // of the dialog.
                if(!doNotIgnoreSelf)
                    if(familyId.compareTo(separated[0]) == 0)
                        continue;
                if (!relativeIds.equals(""))
                    relativeIds = relativeIds.concat(",");
                relativeIds = relativeIds.concat(separated[0]);
                if (!relativeNames.equals(""))
                    relativeNames = relativeNames.concat(",");
                relativeNames = relativeNames.concat(separated[2]);
            }
            // The static arrays are filled before the dialog is created and shown.
            EntRadioKeyValue.key = relativeIds.split(",");
            EntRadioKeyValue.value = relativeNames.split(",");

            UtiAlertDialogRadio alert = new UtiAlertDialogRadio();
            Bundle b = new Bundle();
            // The dialog is always opened with position 0.
            b.putInt("position", 0);
            alert.setArguments(b);
            alert.show(manager, "alert_dialog_radio");
        }
    }

    /*--------------------------------------------------------------------------------------------------------------------
	    Method Name: getFamilyParamsFromList

	    Parameters:
			    - String : saved list from the preference file
                - String : family Id

	    Return:
		            - String : returns familyParam style string (for appropriate familyId) from a familyParamsSet
	 		
--------------------------------------------------------------------------------------------------------------------*/

    public String getFamilyParamsFromList(String familySet, String selectedFamilyId)
    {
        // Returns the whole token, not just its id, for the first token whose first underscore
        // field equals the id exactly; it returns "" when none matches.
        StringTokenizer tokenizer = new StringTokenizer(familySet,",");
        while(tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            if(s.split("_")[0].equals(selectedFamilyId))
                return s;
        }
        return "";
    }


    /*--------------------------------------------------------------------------------------------------------------------
    	    Method Name: fillContactFromJson

    	    Parameters:
    			    - EntContact : target
                    - JsonObject : source

    	    Return:
    		            - none (void function)

    --------------------------------------------------------------------------------------------------------------------*/


    public void fillContactFromJson(EntContact contact, JSONObject jsonobject) {
        // A JSONException from any getString stops the method, leaving earlier fields set and
        // later ones unchanged. A NumberFormatException from a malformed number is not caught and
        // reaches the caller.
        try {
            contact.setID(Integer.parseInt(jsonobject.getString("_id")));
            contact.setName(jsonobject.getString("name"));
            contact.setSurname(jsonobject.getString("surname"));
            contact.setInfo(jsonobject.getString("info"));
            // Empty numeric fields default to 0, which elsewhere means no parent, no spouse,
            // female, or living, depending on the field.
            contact.setIsMale(jsonobject.getString("isMale") != null && !jsonobject.getString("isMale").contentEquals("") ? Integer.parseInt(jsonobject.getString("isMale")) : 0);
            contact.setFatherId(jsonobject.getString("fatherId") != null && !jsonobject.getString("fatherId").contentEquals("") ? Integer.parseInt(jsonobject.getString("fatherId")) : 0);
            contact.setMotherId(jsonobject.getString("motherId") != null && !jsonobject.getString("motherId").contentEquals("") ? Integer.parseInt(jsonobject.getString("motherId")) : 0);
            contact.setIsMarried(jsonobject.getString("isMarried") != null && !jsonobject.getString("isMarried").contentEquals("") ? Integer.parseInt(jsonobject.getString("isMarried")) : 0);
            contact.setSpouseId(jsonobject.getString("spouseId") != null && !jsonobject.getString("spouseId").contentEquals("") ? Integer.parseInt(jsonobject.getString("spouseId")) : 0);
            contact.setAddress(jsonobject.getString("address"));
            if(jsonobject.getString("birthDateInt") != null && !jsonobject.getString("birthDateInt").contentEquals(""))
            {
                // The value is seconds since the epoch: it is scaled to milliseconds, the local
                // offset is subtracted, and one hour is added. For example, 86400 with offset
                // 19800 gives 86400000 - 19800000 + 3600000 = 70200000 ms.
                if(jsonobject.getString("birthDateInt").length() != DATELENGTH)
                    contact.setBirthDate(new Date((Long.parseLong(jsonobject.getString("birthDateInt"))*1000)-OFFSETFROMUTC*1000+60*60*1000));
            }
            if(jsonobject.getString("marriageAnniversaryInt") != null && !jsonobject.getString("marriageAnniversaryInt").contentEquals(""))
            {
                // Uses the same conversion and length rule as the birth date.
                if(jsonobject.getString("marriageAnniversaryInt").length() != DATELENGTH)
                    contact.setMarriageAnniversary(new Date((Long.parseLong(jsonobject.getString("marriageAnniversaryInt"))*1000)-OFFSETFROMUTC*1000+60*60*1000));
            }
            contact.setMobileNumber(jsonobject.getString("mobileNumber"));
            contact.setLandlineNumber(jsonobject.getString("landlineNumber"));
            contact.setEmailId(jsonobject.getString("emailId"));
            contact.setIsNoMore(jsonobject.getString("isNoMore") != null && !jsonobject.getString("isNoMore").contentEquals("") ? Integer.parseInt(jsonobject.getString("isNoMore")) : 0);
            if(jsonobject.getString("deathAnniversaryInt") != null && !jsonobject.getString("deathAnniversaryInt").contentEquals(""))
            {
                // Uses the same conversion and length rule as the birth date.
                if(jsonobject.getString("deathAnniversaryInt").length() != DATELENGTH)
                    contact.setDeathAnniversary(new Date((Long.parseLong(jsonobject.getString("deathAnniversaryInt"))*1000)-OFFSETFROMUTC*1000+60*60*1000));
            }
            contact.setFamilyId(jsonobject.getString("familyId") != null && !jsonobject.getString("familyId").contentEquals("") ? Integer.parseInt(jsonobject.getString("familyId")) : 0);

        } catch(JSONException e){

        }
    }

/*-----------------------------------------------------------------------------------------------------------
	 Method Name:
	        getProfileDetails
	
	Parameters:  
			- EntContact : clickedContact
			- ArrayList<EntContact> : contacts
			- EntContact : yourSelf
			
	Return:      
	 			- String : Summary of the contact
	 			
	Description: 
	 			- Gets profile details from  EntContact class
	
	----------------------------------------------------------------------------------------------------------
	*/

    protected String getProfileDetails(EntContact clickedContact, ArrayList<EntContact> contacts, EntContact yourSelf) {
        // Needs the static context for UtiRelations and the label strings.
        UtiRelations relations = new UtiRelations(context);
        String mobileNo = "";
        if(clickedContact.getMobileNumber() != null && !clickedContact.getMobileNumber().contentEquals(""))
            mobileNo = clickedContact.getMobileNumber();
        String emailId = "";
        if(clickedContact.getEmailId() != null && !clickedContact.getEmailId().contentEquals(""))
            emailId = clickedContact.getEmailId();
        String relation;
        String addRelation = "";
        String addRelationPath = "";
        String relationPath;

        // The relation label and path appear only when the viewer's own contact is known.
        // Otherwise both are empty strings, and the blank lines after the name remain.
        if(yourSelf != null) {
            relation = relations.findRelation(contacts,yourSelf,clickedContact);
            relationPath = getRelationPath(yourSelf, clickedContact, contacts);
            // A relation of "." is shown as-is, a non-empty relation is trimmed and put in
            // parentheses after the name, and an empty relation adds nothing.
            if(relation.compareTo(".") == 0)
                addRelation = ".";
            else if(relation.compareTo("") != 0)
                addRelation = " (" + relation.trim() + ")";
            if(relationPath.compareTo("") != 0)
                addRelationPath = relationPath;
        }

        Date birthD = null;
        if(clickedContact.getBirthDate() != null)
            birthD = clickedContact.getBirthDate();
        Date marriageD = null;
        if(clickedContact.getMarriageAnniversary() != null)
            marriageD = clickedContact.getMarriageAnniversary();
        Date deathD = null;
        if(clickedContact.getDeathAnniversary() != null)
            deathD = clickedContact.getDeathAnniversary();
        // Dates are printed in the yyyy-MM-dd form also accepted by verifyDate.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER);

        // Optional lines are added only when their field is non-empty; each has a localized label
        // and its value.
        String details = (clickedContact.getName()+" "+clickedContact.getSurname())+addRelation+"\n\n"+addRelationPath+"\n\n"+
                (clickedContact.getAddress() != null && !clickedContact.getAddress().contentEquals("") ? context.getString(R.string.address)+": "+clickedContact.getAddress()+"\n" : "")+
                (clickedContact.getInfo() != null && !clickedContact.getInfo().contentEquals("") ? context.getString(R.string.addition_title)+": "+clickedContact.getInfo()+"\n" : "")+
                (clickedContact.getLandlineNumber() != null && !clickedContact.getLandlineNumber().contentEquals("") ? context.getString(R.string.landline)+
                        ": "+clickedContact.getLandlineNumber()+"\n" : "")+(mobileNo != null && !mobileNo.contentEquals("") ? context.getString(R.string.mobile)+
                ": "+mobileNo+"\n" : "")+(emailId != null && !emailId.contentEquals("") ? context.getString(R.string.email)+
                ": "+emailId+"\n" : "")+
                (birthD == null ? "" : context.getString(R.string.birth_day)+": "+formatter.format(birthD)+"\n")+
                (marriageD == null ? "" : context.getString(R.string.marriage_day)+
                        ": "+formatter.format(marriageD))+"\n"+
                (deathD == null ? "" : context.getString(R.string.death_day)+": "+formatter.format(deathD)+"\n");
        return details;
    }

    /*--------------------------------------------------------------------------------------------------------------------
	    Method Name: getRelationPath

	    Parameters:
			    - EntContact : yourSelf
			    - EntContact : clickedContact
			    - ArrayList<EntContact> : contacts

	    Return:
		            - String : chain of names from yourself up to the common ancestor and down to the clicked contact,
		              or "" if the two are closely related

--------------------------------------------------------------------------------------------------------------------*/

    private String getRelationPath(EntContact yourSelf, EntContact clickedContact, ArrayList<EntContact> contacts)
    {
        // Both relations strings must be present; otherwise the path is empty. They are read as
        // five-character blocks, one per generation, starting with the member's own block.
        String your = yourSelf.getRelations();
        String rela = clickedContact.getRelations();
        if(your != null && rela != null) {

            int lnYou = your.length();
            int lnRel = rela.length();
            // 1-based like the ids' blocks: the blank put first takes index 0.
            String [] you = (" " + your).split("(?!^)");
            String [] rel = (" " + rela).split("(?!^)");
            EntContact temp;
            StringBuilder sbl = new StringBuilder();
            StringBuilder sbr = new StringBuilder();
            int flag = 0;
            int ly=1;
            int lr=1;
            // Finds the first block of yourself that matches any block of the clicked contact on
            // the block's first, second and fifth characters. ly and lr end as the 1-based
            // positions of the matching blocks, counted from each member upward.
            for (int i = 1; i < lnYou; i=i+5) {
                lr = 1;
                for(int j = 1; j < lnRel;j = j+5) {
                    if (you[i].equals(rel[j]) && you[i + 1].equals(rel[j + 1]) && you[i + 4].equals(rel[j + 4])) {
                        flag = 1;
                        break;
                    }
                    lr++;
                }
                if(flag==1)
                    break;
                ly++;
            }
            // Close relations get no path. For example, blocks matching at ly=2 and lr=2 give 4
            // and return "", while ly=3 and lr=2 give 5 and build a path.
            if(ly+lr<=4)
            {
                return "";
            }
            // A '0' in the first block's fourth character (the same flag getPrimaryContacts tests)
            // makes the climb start from the spouse, with yourself shown first and joined by ">>".
            if(you[4].equals("0"))
            {
                temp = getRequiredContact(contacts, yourSelf.getSpouseId());
            }
            else
            {
                temp = yourSelf;
            }
            if(temp!=null) {
                if(you[4].equals("0")) {
                    sbl.append(yourSelf.getName());
                    sbl.append(" ");
                    sbl.append(yourSelf.getSurname());
                    sbl.append(">>");
                }
                sbl.append(temp.getName());
                sbl.append(" ");
                sbl.append(temp.getSurname());

                // Climbs ly-1 generations, with each block's third character choosing the father
                // ('1') or the mother. The left string thus ends at the matched common ancestor; a
                // missing ancestor stops the climb early.
                for (int m = 1; m < ly; m++) {
                    if (temp != null) {
                        if (you[m * 5 + 3].equals("1")) {
                            temp = getRequiredContact(contacts, temp.getFatherId());
                        } else {
                            temp = getRequiredContact(contacts, temp.getMotherId());
                        }
                        if (temp == null) break;
                        sbl.append(">>");
                        sbl.append(temp.getName());
                        sbl.append(" ");
                        sbl.append(temp.getSurname());
                    }
                }

            }
            String strY = sbl.toString();
            // The clicked side starts from the spouse when the clicked member's flag is '0',
            // mirroring the left side.
            if(rel[4].equals("0"))
            {

                temp = getRequiredContact(contacts, clickedContact.getSpouseId());
            }
            else
            {
                temp = clickedContact;

            }
            // The clicked side is written with "<<" markers. When the match is in the first block,
            // it adds nothing besides the spouse link below.
            if(lr>1) {
                sbr.append("<<");
                sbr.append(temp.getName());
                sbr.append(" ");
                sbr.append(temp.getSurname());
            }
            // Climbs lr-2 generations, one fewer than the match position, so the common ancestor
            // already at the end of the left string is not repeated.
            for(int n=1;n<(lr-1);n++)
            {
                if(rel[n*5+3].equals("1"))
                {
                    temp = getRequiredContact(contacts, temp.getFatherId());

                }
                else
                {
                    temp = getRequiredContact(contacts, temp.getMotherId());
                }
                if (temp != null) {
                    // Each ancestor is put in front of the names already collected, so the right
                    // string reads from the top ancestor down to the clicked side.
                    String tp = sbr.toString();
                    sbr.setLength(0);
                    sbr.append("<<");
                    sbr.append(temp.getName());
                    sbr.append(" ");
                    sbr.append(temp.getSurname());
                    sbr.append(tp);
                }

            }
            // A clicked member reached through a spouse is appended last after "<<", so the path
            // ends with the clicked person.
            if(rel[4].equals("0")){
                sbr.append("<<");
                sbr.append(clickedContact.getName());
                sbr.append(" ");
                sbr.append(clickedContact.getSurname());
            }
            String strR = sbr.toString();

            // For example: "You>>Father>>Grandfather<<Uncle<<Cousin", going up from yourself and
            // then down to the clicked contact.
            return strY+strR;
        }
        return "";
    }

    /**
     * Keeps the first contact for each ID and clones it, preserving order; later entries with an
     * ID already kept are dropped.
     */
    public ArrayList<EntContact> getDistinctCloneContactList(ArrayList<EntContact> originalContact) {
        ArrayList<EntContact> cloneContacts = new ArrayList<EntContact>(originalContact.size());
        for (EntContact ct : originalContact) {
            if(!isDuplicate(cloneContacts, ct)) {
                    cloneContacts.add(ct.clone());
            }
        }
        return cloneContacts;
    }

    /**
     * Compares IDs only, against the entries already added, so other differing fields do not stop
     * a contact from counting as a duplicate.
     */
    private boolean isDuplicate(ArrayList<EntContact> contactList, EntContact contact) {
        for (EntContact ct : contactList) {
            if (ct.getID() == contact.getID())
                return true;
        }
        return false;
    }



    /**
     * Accepts only exact yyyy-MM-dd text. Parsing is lenient, so the string must also survive
     * formatting back: "2021-02-30" parses as 2 March and is rejected, and so is "2021-2-5", which
     * reformats to "2021-02-05".
     */
    public boolean verifyDate(String checkDate) {
        boolean flag = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMATTER);
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(checkDate);
            // Text left after a valid date prefix is ignored by parse but fails this equality, so
            // "2021-02-05x" returns false.
            if (checkDate.equals(dateFormat.format(convertedDate)))
                flag = true;
        } catch (ParseException e) {
            //Invalid date was entered
            flag = false;
        }
        return flag;
    }

    /**
     * A child counts as a duplicate when the same father and mother IDs already have a child whose
     * name without title matches, ignoring case.
     */
    public boolean isDuplicateChild(ArrayList<EntContact> contactList, String name, int fatherId, int motherId) {
        for (EntContact ct : contactList)
            if(ct.getFatherId() == fatherId && ct.getMotherId() == motherId)
                if(name.equalsIgnoreCase(ct.getNameWithoutTitle()))
                    return true;
        return  false;
    }

    /**
     * A spouse counts as a duplicate when a contact with the same spouse ID already has this name
     * without title, ignoring case.
     */
    public boolean isDuplicateSpouse(ArrayList<EntContact> contactList, String name, int spouseId) {
        for (EntContact ct : contactList)
            if(ct.getSpouseId() == spouseId)
                if(name.equalsIgnoreCase(ct.getNameWithoutTitle()))
                    return true;
        return  false;
    }

}
