/*
 * Keeps a family directory (contacts, events, announcements and family records) in a local SQLite
 * database and turns its rows into entity objects. prepReturnedData replaces the whole database
 * from a JSON object keyed by table name. The getAll methods read it back, turning stored second
 * counts into Dates with the utility's OFFSETFROMUTC, while the edit and delete methods change
 * single rows matched by family id and _id. getAllContacts also walks each family's tree from its
 * root, giving each member an encoded relation string and a count of list entries sharing its id.
 * Most methods reassign the shared db field before using it.
 */
package com.calnerix.parivar;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate when the database file does not exist yet
 * and onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
public class UtiDatabaseHandler extends SQLiteOpenHelper {
	 
    /**
     * Used only by openDataBase, joined with DATABASE_NAME to give the absolute file path.
     */
    private static String DATABASE_PATH = "/data/data/com.calnerix.parivar/databases/";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "contactsManager";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_ANNOUNCEMENTS = "announcements";
    private static final String TABLE_FAMILY = "family";
    
    /**
     * The contacts, events and family id columns are all named _id, so KEY_ID, KEY_EID and
     * KEY_FAMILYFAMILYID can be used interchangeably in SQL.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_SURNAME = "surname";
    private static final String KEY_ISMALE = "isMale";
    private static final String KEY_FATHERID = "fatherId";
    private static final String KEY_MOTHERID = "motherId";
    private static final String KEY_ISMARRIED = "isMarried";
    private static final String KEY_SPOUSEID = "spouseId";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_BIRTHDATE = "birthDate";
    private static final String KEY_BIRTHDATEINT = "birthDateInt";
    private static final String KEY_MARRIAGEANNIVERSARY = "marriageAnniversary";
    private static final String KEY_MARRIAGEANNIVERSARYINT = "marriageAnniversaryInt";
    private static final String KEY_MOBILENUMBER = "mobileNumber";
    private static final String KEY_LANDLINENUMBER = "landlineNumber";
    private static final String KEY_EMAILID = "emailId";
    private static final String KEY_ISNOMORE = "isNoMore";
    private static final String KEY_DEATHANNIVERSARY = "deathAnniversary";
    /**
     * Differs in letter case from the other Int columns; SQLite column names are case-insensitive,
     * so this does not change which column is meant.
     */
    private static final String KEY_DEATHANNIVERSARYINT = "deathAnniversaryINT";
    private static final String KEY_FAMILYID = "familyId";
    private static final String KEY_INFO = "info";
    private static final String KEY_SIBLINGSEQ = "siblingSeq";
    private static final String KEY_EID = "_id";
    private static final String KEY_CREATEDBY = "createdBy";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DETAILS = "details";
    private static final String KEY_VENUE = "venue";
    private static final String KEY_EVENTDATE = "eventDate";
    private static final String KEY_EVENTDATEINT = "eventDateInt";
    private static final String KEY_SUBFAMILYID = "subFamilyId";
    private static final String KEY_ANNOUNCEMENTDATE = "announcementDate";
    private static final String KEY_ANNOUNCEMENTDATEINT = "announcementDateInt";
    private static final String KEY_FAMILYFAMILYID = "_id";
    private static final String KEY_FAMILYFAMILYNAME = "familyName";
    private static final String KEY_FAMILYLASTUPDATE = "lastUpdate";
    
    private final Context myContext;
    /**
     * Shared connection. openDataBase, prepReturnedData and every query or update method overwrite
     * it, and close() closes whichever one is current.
     */
    private SQLiteDatabase db;
    
    /**
     * Source of OFFSETFROMUTC for every date conversion, of preference saving, and of the root
     * lookup used by getAllContacts.
     */
    UtiUtility utility;

    public UtiDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        myContext = context;
        utility = new UtiUtility(context);
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
        // _id has no primary key here, so the same id can occur in several rows, for example in
        // different families. Updates and deletes therefore match familyId together with _id. Each
        // date has both a TEXT and an INTEGER column, and getAllContacts reads only the INTEGER
        // ones.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE "+ TABLE_CONTACTS + "("
                + KEY_ID + " INTEGER ," + KEY_NAME + " TEXT,"+ KEY_SURNAME + " TEXT," + KEY_ISMALE + " INTEGER,"+ 
                KEY_FATHERID+" INTEGER,"+ 
                KEY_MOTHERID+" INTEGER,"+ 
                KEY_ISMARRIED+" INTEGER,"+ 
                KEY_SPOUSEID+" INTEGER,"+ 
                KEY_ADDRESS+" TEXT,"+ 
                KEY_BIRTHDATE+" TEXT,"+ 
                KEY_BIRTHDATEINT+" INTEGER,"+ 
                KEY_MARRIAGEANNIVERSARY+" TEXT,"+ 
                KEY_MARRIAGEANNIVERSARYINT+" INTEGER,"+ 
                KEY_MOBILENUMBER+" TEXT,"+ 
                KEY_LANDLINENUMBER+" TEXT,"+ 
                KEY_EMAILID+" TEXT,"+ 
                KEY_ISNOMORE+" INTEGER,"+ 
                KEY_DEATHANNIVERSARY+" TEXT, "+
                KEY_DEATHANNIVERSARYINT+" INTEGER,"+ 
                KEY_FAMILYID+" INTEGER,"+ 
                KEY_INFO+" TEXT,"+ 
                KEY_SIBLINGSEQ+" INTEGER)";
        
        // Drop if already exists
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_CONTACTS);
      
        // Create table again
        db.execSQL(CREATE_CONTACTS_TABLE);
        
        
        // _id is INTEGER PRIMARY KEY, so db.replace in prepReturnedData overwrites an existing
        // event with the same id instead of adding a second row.
        String CREATE_EVENTS_TABLE = "CREATE TABLE "+ TABLE_EVENTS + "("
                + KEY_EID + " INTEGER PRIMARY KEY," + KEY_CREATEDBY + " TEXT,"+ KEY_DESCRIPTION + " TEXT,"+ 
                KEY_DETAILS+" TEXT,"+ 
                KEY_VENUE+" TEXT,"+ 
                KEY_EVENTDATE+" TEXT,"+ 
                KEY_EVENTDATEINT+" INTEGER,"+ 
                KEY_FAMILYID+" INTEGER,"+ 
                KEY_SUBFAMILYID+" INTEGER)";
        
        // Drop if already exists
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_EVENTS);
      
        // Create table again
        db.execSQL(CREATE_EVENTS_TABLE);
        
        
        // Column order matters to getAllAnnouncements: index 3 is familyId, 5 the integer date and
        // 6 subFamilyId.
        String CREATE_ANNOUNCEMENTS_TABLE = "CREATE TABLE "+ TABLE_ANNOUNCEMENTS + "("
                + KEY_EID + " INTEGER PRIMARY KEY," + KEY_CREATEDBY + " TEXT,"+ KEY_DESCRIPTION + " TEXT,"+ 
                KEY_FAMILYID+" INTEGER,"+ 
                KEY_ANNOUNCEMENTDATE+" TEXT,"+ 
                KEY_ANNOUNCEMENTDATEINT+" INTEGER,"+ 
                KEY_SUBFAMILYID+" INTEGER)";
        
        // Drop if already exists
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_ANNOUNCEMENTS);
      
        // Create table again
        db.execSQL(CREATE_ANNOUNCEMENTS_TABLE);
        
        
        // All columns are TEXT with no key. getAllContacts parses _id as an int when matching it
        // against contacts' familyId.
        String CREATE_FAMILY_TABLE = "CREATE TABLE "+ TABLE_FAMILY + "("
                + KEY_FAMILYFAMILYID + " TEXT," + KEY_FAMILYFAMILYNAME + " TEXT,"+ KEY_FAMILYLASTUPDATE + " TEXT)";
        
        // Drop if already exists
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_FAMILY);
      
        // Create table again
        db.execSQL(CREATE_FAMILY_TABLE);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading just rebuilds the schema. onCreate drops and recreates all four tables, so
        // stored rows are lost on any version change until prepReturnedData fills them again.
        this.onCreate(db);
    }
 
    @Override
	public void onOpen(SQLiteDatabase db) {
	    super.onOpen(db);
	}
	 
	/**
	 * Opens the file read-only by absolute path, bypassing the helper. The next method that calls
	 * getReadableDatabase replaces this reference in db.
	 */
	public void openDataBase() throws SQLException{
	    //Open the database    	
	    db = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
	}
	 
	@Override
	public synchronized void close() {
	    // The directly opened connection is closed first, and then the helper's own connection
	    // through super.close().
	    if(db != null)
	        db.close();
	 
	    super.close();
	}
	
	public ArrayList<EntContact> getAllContacts(){
		  
		// fid 0 means no family filter.
		return getAllContacts(0);
	}
	
	// Getting All Contacts
	public ArrayList<EntContact> getAllContacts(int fid) {
	    // Works in three passes: rows become EntContact objects, each family in the family table
	    // gets relation strings from its root down, and then each contact gets its instance count.
	    ArrayList<EntContact> contactList = new ArrayList<EntContact>();
	    EntContact contact = null;
	    db = this.getReadableDatabase();
	    // Select All Query
	    String selectQuery;
	    
	    // With fid 0 every family is read. Rows are ordered by name, so the sequence numbers
	    // createRelationString gives out follow alphabetical order.
	    if(fid == 0)
	    	selectQuery = "SELECT  * FROM " + TABLE_CONTACTS + " ORDER BY " + KEY_NAME;
	    else
	    	selectQuery = "SELECT  * FROM " + TABLE_CONTACTS + " WHERE " + KEY_FAMILYID + "=" + fid + " ORDER BY " + KEY_NAME;
	 
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
        	    try {
        	        myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
        	    } catch (PackageManager.NameNotFoundException e1) {
        	    
        	    }
	        	
	        	contact = new EntContact();
	            // Indexes follow the column order from onCreate. _id must hold a number or
	            // parseInt throws.
	            contact.setID(Integer.parseInt(cursor.getString(0)));
	            contact.setName(cursor.getString(1));
	            contact.setSurname(cursor.getString(2));
	            
	            // Null or empty integer columns default to 0. For example, a row with no father
	            // gets fatherId 0.
	            contact.setIsMale((cursor.getString(3) == null || cursor.getString(3).contentEquals("")) ? 0 : Integer.parseInt(cursor.getString(3)));
	            contact.setFatherId((cursor.getString(4) == null || cursor.getString(4).contentEquals("")) ? 0 : Integer.parseInt(cursor.getString(4)));
	            contact.setMotherId((cursor.getString(5) == null || cursor.getString(5).contentEquals("")) ? 0 : Integer.parseInt(cursor.getString(5)));
	            contact.setIsMarried((cursor.getString(6) == null || cursor.getString(6).contentEquals("")) ? 0 : Integer.parseInt(cursor.getString(6)));
	            contact.setSpouseId((cursor.getString(7) == null || cursor.getString(7).contentEquals("")) ? 0 : Integer.parseInt(cursor.getString(7)));
	            contact.setAddress(cursor.getString(8));
	            // Dates come from the INTEGER columns as seconds. A null, empty or 12-character
	            // value leaves the date unset. Example: a stored 86400 with OFFSETFROMUTC 0 gives
	            // 86400000 + 3600000 = 90000000 ms. editMemberData writes the inverse.
	            if(cursor.getString(10)!=null && !cursor.getString(10).contentEquals("") && (cursor.getString(10).length() != 12))
	            	contact.setBirthDate(new Date(Long.parseLong(cursor.getString(10)) * 1000l - (utility.OFFSETFROMUTC * 1000l) + 3600000l));
	            if(cursor.getString(12)!=null && !cursor.getString(12).contentEquals("") && (cursor.getString(12).length() != 12))
	            	contact.setMarriageAnniversary(new Date(Long.parseLong(cursor.getString(12)) * 1000l - (utility.OFFSETFROMUTC * 1000l) + 3600000l));
	            contact.setMobileNumber(cursor.getString(13));
	            contact.setLandlineNumber(cursor.getString(14));
	            contact.setEmailId(cursor.getString(15));
	            contact.setIsNoMore((cursor.getString(16) == null || cursor.getString(16).contentEquals("")) ? 0 : Integer.parseInt(cursor.getString(16)));
	            if(cursor.getString(18)!=null && !cursor.getString(18).contentEquals("") && (cursor.getString(18).length() != 12))
	            	contact.setDeathAnniversary(new Date(Long.parseLong(cursor.getString(18)) * 1000l - (utility.OFFSETFROMUTC * 1000l) + 3600000l));
	            contact.setFamilyId((cursor.getString(19) == null || cursor.getString(19).contentEquals("")) ? 0 : Integer.parseInt(cursor.getString(19)));
	            
				// info and siblingSeq (indexes 20 and 21) are read only when the cursor has more
				// than 20 columns.
				if (cursor.getColumnCount() > 20) {
					contact.setInfo(cursor.getString(20));
					// siblingSeq defaults to 1, not 0, when the value is null, empty or the
					// literal text "null".
					contact.setSiblingSeq((cursor.getString(21) == null || cursor.getString(21).contentEquals("")  || cursor.getString(21).contentEquals("null")) ? 1 : Integer.parseInt(cursor.getString(21)));
				}
				// Adding contact to list
				contactList.add(contact);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    // Second pass: one relation tree per family listed in the family table.
	    selectQuery = "SELECT " + KEY_FAMILYFAMILYID + " FROM " + TABLE_FAMILY;
	    
    	Cursor cursor2 = db.rawQuery(selectQuery, null);
    	
	    if (cursor2.moveToFirst()) {
	        do {
	        	EntContact ct = null;
	        	String strFamilyId = cursor2.getString(0);
	        	// Picks the first contact in the list with this familyId. A family with no contact
	        	// in the list, for example one filtered out by fid, leaves ct null and is skipped.
	        	for(EntContact temp: contactList)
	        	{
	        		if(temp.getFamilyId() == Integer.parseInt(strFamilyId))
	        		{
	        			ct = temp;
	        			break;
	        		}
	        	}
	        	
	        	// Get root contact
	        	if(ct != null)
	        		ct = utility.getRequiredContact(contactList,utility.getRootId(contactList, ct));
	        	
	        	// Starts at generation 0 (raised to 1 inside), sequence 1, block 1 and an empty
	        	// ancestor suffix.
	        	if(ct!=null)
		    		createRelationString(contactList,ct, 0, 1, 1,"");
	        		
	        } while (cursor2.moveToNext());
	    }
	    
	    cursor2.close();
	    
	    // Calculate the number of instances of each member
	    for (EntContact contact2 : contactList) {
			// Each contact is compared with the whole list, so this pass grows with the square of
			// the list size.
			contact2.setInstanceCount(calculateMemberInstances(contactList, contact2));
		}
	    
	    return contactList;
	}
	
	/**
	 * Builds each member's code as char(gen), char(tSeq), isMale as decimal text, "1" for a blood
	 * member or "0" for a spouse, char(fSeq), and then the parent's whole code. Example: a male
	 * root at list position 3 gets chars 1 and 3, then "11", then char 1.
	 */
	public void createRelationString(ArrayList<EntContact> contactList, EntContact ct, int gen, int tSeq, int fSeq, String tRelation){
		gen++;
    	// Only fills ct when it has no code yet. The loop below rewrites the code of every list
    	// entry with ct's id and family, which includes ct itself when it is in the list.
    	if(ct.getRelations() == null || ct.getRelations().compareTo("") == 0)
    		ct.setRelations(String.valueOf((char)gen)+String.valueOf((char)tSeq)+ct.getIsMale()+"1"+String.valueOf((char)fSeq)+tRelation);
    	
    	for (EntContact contact2 : contactList) {
			if(contact2.getID() == ct.getID() && contact2.getFamilyId() == ct.getFamilyId())
				contact2.setRelations(String.valueOf((char)gen)+String.valueOf((char)tSeq)+contact2.getIsMale()+"1"+String.valueOf((char)fSeq)+tRelation);
			// A spouse gets the same generation and sequence as ct, but with "0" in the
			// blood-member slot and its own isMale.
			if(contact2.getSpouseId() == ct.getID() && contact2.getFamilyId() == ct.getFamilyId())
				contact2.setRelations(String.valueOf((char)gen)+String.valueOf((char)tSeq)+contact2.getIsMale()+"0"+String.valueOf((char)fSeq)+tRelation);
		}
    	
    	// tmpSeq advances for every list entry, not only for children, so a child's tSeq is its
    	// 1-based list position. After 126 entries, tmpfSeq grows and tmpSeq restarts, keeping
    	// each char code within 1..126. Example: the entry at index 126 gets tSeq 1 and fSeq 2.
    	int tmpSeq = 1, tmpfSeq = 1;
    	for (EntContact contact2 : contactList) {
    		// Recurses into each child of ct in the same family, passing ct's current code as the
    		// suffix. Each level adds one to gen and prepends its own prefix to the whole ancestor
    		// chain.
    		if((contact2.getFatherId() == ct.getID() || contact2.getMotherId() == ct.getID()) && contact2.getFamilyId() == ct.getFamilyId()){
    			createRelationString(contactList,contact2, gen, tmpSeq, tmpfSeq, ct.getRelations());
    		}
    		if(++tmpSeq > 126){
    			tmpfSeq++;
    			tmpSeq = 1;
    		}
		}
	}
	
	public ArrayList<EntEvent> getAllEvents(){
		
		// fid 0 means all families.
		return getAllEvents(0);
	}
	
	// Getting All Events
	public ArrayList<EntEvent> getAllEvents(int fid) {
	    // Same pattern as getAllContacts but with no ordering, so events come back in the order
	    // SQLite returns them.
	    ArrayList<EntEvent> eventList = new ArrayList<EntEvent>();
	    EntEvent event = null;
	    db = this.getReadableDatabase();
	    // Select All Query
	    String selectQuery;
	    
	    if(fid == 0)
	    	selectQuery = "SELECT  * FROM " + TABLE_EVENTS;
	    else
	    	selectQuery = "SELECT  * FROM " + TABLE_EVENTS + " WHERE " + KEY_FAMILYID + " = "+fid;
	 
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	event = new EntEvent();
	        	event.setID(Integer.parseInt(cursor.getString(0)));
	        	event.setCreatedBy(cursor.getString(1));
	        	event.setDescription(cursor.getString(2));
	        	event.setDetails(cursor.getString(3));
	        	event.setVenue(cursor.getString(4));
	        	// A null, empty or 12-character value gives Date(0). Otherwise the seconds have
	        	// the offset removed, without the one-hour shift used for contacts. The value is
	        	// parsed as an int, so it must fit that range.
	        	event.setEventDate(new Date((cursor.getString(6) == null || cursor.getString(6).contentEquals("") || (cursor.getString(6).length() == 12)) ? 0l : (Integer.parseInt(cursor.getString(6)))*1000l - (utility.OFFSETFROMUTC * 1000l)));
	        	// familyId and subFamilyId have no null default, so these columns must hold
	        	// numbers.
	        	event.setFamilyId(Integer.parseInt(cursor.getString(7)));
	        	event.setSubFamilyId(Integer.parseInt(cursor.getString(8)));
	            
				// Adding event to list
				eventList.add(event);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    return eventList;
	}
	
	public ArrayList<EntAnnouncement> getAllAnnouncements(){
		
		return getAllAnnouncements(0);
	}
	
	// Getting All Announcements
	public ArrayList<EntAnnouncement> getAllAnnouncements(int fid) {
	    // Reads announcements the same way getAllEvents reads events, using this table's own
	    // column indexes.
	    ArrayList<EntAnnouncement> announcementList = new ArrayList<EntAnnouncement>();
	    EntAnnouncement announcement = null;
	    db = this.getReadableDatabase();
	    // Select All Query
	    String selectQuery;
	    
	    if(fid == 0)
	    	selectQuery = "SELECT  * FROM " + TABLE_ANNOUNCEMENTS;
	    else
	    	selectQuery = "SELECT  * FROM " + TABLE_ANNOUNCEMENTS + " WHERE " + KEY_FAMILYID + " = "+fid;
	 
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	announcement = new EntAnnouncement();
	        	announcement.setID(Integer.parseInt(cursor.getString(0)));
	        	announcement.setCreatedBy(cursor.getString(1));
	        	announcement.setDescription(cursor.getString(2));
	        	announcement.setFamilyId(Integer.parseInt(cursor.getString(3)));
	        	// The date comes from column 5 with the same rules as event dates.
	        	announcement.setAnnouncementDate(new Date((cursor.getString(5) == null || cursor.getString(5).contentEquals("") || (cursor.getString(5).length() == 12)) ? 0l : (Integer.parseInt(cursor.getString(5)))*1000l - (utility.OFFSETFROMUTC * 1000l)));
	        	announcement.setSubFamilyId(Integer.parseInt(cursor.getString(6)));
	            
				// Adding announcement to list
	        	announcementList.add(announcement);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    return announcementList;
	}
	
	/**
	 * MAX yields a single row. Its value is NULL when the table is empty, which this method
	 * reports as 0.
	 */
	public int getLatestEvent(){
		
		int maxId = 0;
		db = this.getReadableDatabase();
	    // Select Query
	    String selectQuery = "SELECT MAX(_id) FROM " +TABLE_EVENTS;
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and get max id
	    if (cursor.moveToFirst()) {
	        do {
	        	if(cursor.getString(0) == null)
	        		maxId = 0;
	        	else
	        		maxId = Integer.parseInt(cursor.getString(0));
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
		return maxId;
	}
	
	/**
	 * Same as getLatestEvent, for announcements.
	 */
	public int getLatestAnnouncement(){
		
		int maxId = 0;
		db = this.getReadableDatabase();
	    // Select Query
	    String selectQuery = "SELECT MAX(_id) FROM " +TABLE_ANNOUNCEMENTS;
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and get max id
	    if (cursor.moveToFirst()) {
	        do {
	        	if(cursor.getString(0) == null)
	        		maxId = 0;
	        	else
	        		maxId = Integer.parseInt(cursor.getString(0));
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
		return maxId;
	}
	
	/**
	 * Joins local family rows with fields from apiFamilyList into comma-separated records of six
	 * underscore-joined fields. Example: local row (7, Smith, L) with API record "7_a_x_b_y_z"
	 * gives "7_Smith_x_L_y_z".
	 */
	public void setFamilySharedPrefs(String apiFamilyList){
		db = this.getReadableDatabase();
		String familyList = "";
		String temp = "";
		String selectQuery = "SELECT " + KEY_FAMILYFAMILYID + "," + KEY_FAMILYFAMILYNAME + "," + KEY_FAMILYLASTUPDATE + " FROM " + TABLE_FAMILY;
    	
    	Cursor cursor = db.rawQuery(selectQuery, null);
    	
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	// The comma goes only between records, never before the first.
	        	if(!familyList.equals(""))
	        		familyList = familyList.concat(",");
	        	temp = cursor.getString(0);		//Id
	        	familyList = familyList.concat(temp).concat("_");
	        	familyList = familyList.concat(cursor.getString(1)).concat("_");										//Family Name
	        	// Fields 2, 4 and 5 come from the API record with the same id. Id, name and last
	        	// update come from the local table.
	        	familyList = familyList.concat(getComponent(apiFamilyList, temp, 2)).concat("_");
	        	familyList = familyList.concat(cursor.getString(2)).concat("_");									//Last Modified
	        	familyList = familyList.concat(getComponent(apiFamilyList, temp, 4)).concat("_");
	        	familyList = familyList.concat(getComponent(apiFamilyList, temp, 5));
			} while (cursor.moveToNext());
		}
	    
	    cursor.close();
	    
	    // When the family table is empty, nothing is saved and the previous FAMILY_SUMMARY stays.
	    if(!familyList.equals(""))
	    	utility.SavePreferences("FAMILY_SUMMARY", familyList);
	}
	
	/**
	 * Scans comma-separated records, splits each on "_", and returns field pos of the first record
	 * whose field 0 equals tempId, ignoring case.
	 */
	private String getComponent(String apiFamilyList, String tempId, int pos){
		StringTokenizer st2 = new StringTokenizer(apiFamilyList,",");
		while (st2.hasMoreTokens()) {
			String[] familyProperties = st2.nextToken().split("_");
			if(familyProperties[0].equalsIgnoreCase(tempId))
				return familyProperties[pos];
		}
		// With no matching record the field is empty, giving for example "7_Smith__L__".
		return "";
	}
	
	/**
	 * Removes one family's rows from all four tables, binding familyId as a parameter.
	 */
	public void deleteFamilyData(String familyId){
		db = this.getReadableDatabase();
		
	    db.execSQL("DELETE FROM "+TABLE_FAMILY+" WHERE "+KEY_FAMILYFAMILYID+" = ?", new Object[]{familyId});
	    db.execSQL("DELETE FROM "+TABLE_CONTACTS+" WHERE "+KEY_FAMILYID+" = ?", new Object[]{familyId});
	    db.execSQL("DELETE FROM "+TABLE_EVENTS+" WHERE "+KEY_FAMILYID+" = ?", new Object[]{familyId});
	    db.execSQL("DELETE FROM "+TABLE_ANNOUNCEMENTS+" WHERE "+KEY_FAMILYID+" = ?", new Object[]{familyId});
	}
	
	/**
	 * Updates one member matched by familyId and _id. Null strings are written as empty text and
	 * null dates as SQL NULL. Parent, spouse and sibling links are not changed.
	 */
	public void editMemberData(EntContact cnt){
		
		String surname = (cnt.getSurname() == null) ? "" : cnt.getSurname();
		String info = (cnt.getInfo() == null) ? "" : cnt.getInfo();
		String address = (cnt.getAddress() == null) ? "" : cnt.getAddress();
		// Stored with the offset that getAllContacts takes off, so a date reads back unchanged.
		Long bDay = (cnt.getBirthDate() == null) ? null : (cnt.getBirthDate().getTime()/1000l + utility.OFFSETFROMUTC - 3600l);
		Long mAnni = (cnt.getMarriageAnniversary() == null) ? null : (cnt.getMarriageAnniversary().getTime()/1000l + utility.OFFSETFROMUTC - 3600l);
		String mobile = (cnt.getMobileNumber() == null) ? "" : cnt.getMobileNumber();
		String landline = (cnt.getLandlineNumber() == null) ? "" : cnt.getLandlineNumber();
		String email = (cnt.getEmailId() == null) ? "" : cnt.getEmailId();
		Long deathAnniversaryInt = (cnt.getDeathAnniversary() == null) ? null : (cnt.getDeathAnniversary().getTime()/1000l + utility.OFFSETFROMUTC - 3600l);
		
		db = this.getReadableDatabase();
		
	    // isNoMore is placed directly in the SQL, while the other values are bound in the order of
	    // the ? marks.
	    db.execSQL("UPDATE "+TABLE_CONTACTS+
							" SET "+KEY_NAME+"=? "+
							","+KEY_SURNAME+"=? "+
							","+KEY_INFO+"=? "+
							","+KEY_ADDRESS+"=? "+
							","+KEY_BIRTHDATEINT+"=? "+
							","+KEY_MARRIAGEANNIVERSARYINT+"=? "+
							","+KEY_MOBILENUMBER+"=? "+
							","+KEY_LANDLINENUMBER+"=? "+
							","+KEY_EMAILID+"=? "+
							","+KEY_ISNOMORE+"="+(cnt.getIsNoMore())+" "+
							","+KEY_DEATHANNIVERSARYINT+"=? "+
							"WHERE "+KEY_FAMILYID+" = "+cnt.getFamilyId()+
							" AND "+KEY_ID+" = "+cnt.getID(),
				new Object[]{cnt.getNameWithoutTitle(), surname, info, address, bDay, mAnni, mobile, landline, email, deathAnniversaryInt});
	    
	}
	
	/**
	 * Deletes the member and then marks its spouse in the same family as unmarried. If spouseId is
	 * 0, the update only touches a row whose _id is 0.
	 */
	public void deleteMember(EntContact cnt){
		
		db = this.getReadableDatabase();
	    
	    db.execSQL("DELETE FROM "+TABLE_CONTACTS+" WHERE "+KEY_FAMILYID+" = "+cnt.getFamilyId()+ " AND "+KEY_ID+" = "+cnt.getID());
	    db.execSQL("UPDATE "+TABLE_CONTACTS+
				" SET "+KEY_ISMARRIED+"= "+(0)+
				" "+","+KEY_SPOUSEID+"= "+(0)+
	    		" "+
				"WHERE "+KEY_FAMILYID+" = "+cnt.getFamilyId()+
				" AND "+KEY_ID+" = "+cnt.getSpouseId());
	}
	
	/**
	 * Updates description, details, venue and date of one event matched by familyId and _id.
	 */
	public void editEventData(EntEvent evt){
		
		String description = (evt.getDescription() == null) ? "" : evt.getDescription();
		String details = (evt.getDetails() == null) ? "" : evt.getDetails();
		String venue = (evt.getVenue() == null) ? "" : evt.getVenue();
		// In seconds, with the offset that getAllEvents takes off, so the date reads back unchanged.
		Long eventDateInt = (evt.getEventDate() == null) ? null : (evt.getEventDate().getTime()/1000l + utility.OFFSETFROMUTC);
		
		db = this.getReadableDatabase();
		
	    // A null date is stored as NULL, which getAllEvents reads back as Date(0).
	    db.execSQL("UPDATE "+TABLE_EVENTS+
							" SET "+KEY_DESCRIPTION+"=? "+
							","+KEY_DETAILS+"=? "+
							","+KEY_VENUE+"=? "+
							","+KEY_EVENTDATEINT+"=? "+
							"WHERE "+KEY_FAMILYID+" = "+evt.getFamilyId()+
							" AND "+KEY_ID+" = "+evt.getID(),
				new Object[]{description, details, venue, eventDateInt});
	    
	}
	
	/**
	 * Deletes one event matched by familyId and _id.
	 */
	public void deleteEvent(EntEvent evt){
		
		db = this.getReadableDatabase();
	    
	    db.execSQL("DELETE FROM "+TABLE_EVENTS+" WHERE "+KEY_FAMILYID+" = "+evt.getFamilyId()+ " AND "+KEY_ID+" = "+evt.getID());
	}
	
	/**
	 * Only the description changes; the announcement date is left as stored.
	 */
	public void editAnnouncementData(EntAnnouncement ac){
		
		String description = (ac.getDescription() == null) ? "" : ac.getDescription();
		
		db = this.getReadableDatabase();
		
	    db.execSQL("UPDATE "+TABLE_ANNOUNCEMENTS+
							" SET "+KEY_DESCRIPTION+"=? "+
							"WHERE "+KEY_FAMILYID+" = "+ac.getFamilyId()+
							" AND "+KEY_ID+" = "+ac.getID(),
				new Object[]{description});
	    
	}
	
	/**
	 * Deletes one announcement matched by familyId and _id.
	 */
	public void deleteAnnouncement(EntAnnouncement ac){
		
		db = this.getReadableDatabase();
	    
	    db.execSQL("DELETE FROM "+TABLE_ANNOUNCEMENTS+" WHERE "+KEY_FAMILYID+" = "+ac.getFamilyId()+ " AND "+KEY_ID+" = "+ac.getID());
	}
	
	/**
	 * Rebuilds the database from JSON whose keys are table names and whose values are arrays of
	 * row objects keyed by column name. Returns false if any step throws.
	 */
	public boolean prepReturnedData(JSONObject jsonObj) throws JSONException{
		// An empty object leaves the database untouched and still returns true.
		if(jsonObj.length() > 0){
			// Get All tables names into iterator
			Iterator<?> tableKeys = jsonObj.keys();
			try{
				// Delete the database, after closing this helper's connection to it
				close();
				myContext.deleteDatabase(DATABASE_NAME);
				
				//Open Database in RW mode
				db = this.getWritableDatabase();
				//Start Transaction
				db.beginTransaction();
				// A single ContentValues is reused and cleared for each row.
				ContentValues cv = new ContentValues();
				
				// Loop through tables
				while (tableKeys.hasNext()){
					
					// get the table Name
					String tableName = tableKeys.next().toString();
					
					// Get All rows in the table
					JSONArray table = jsonObj.getJSONArray(tableName);
					int tableRowCount = table.length();
					
					// Loop through the rows
					for (int i = 0; i < tableRowCount; i++) {
						
						// Clear the contentValues structure
						cv.clear();
						JSONObject eachRow = table.getJSONObject(i);
						Iterator<?> columnIterator = eachRow.keys();
						
						// Loop through the columns of each row
						while(columnIterator.hasNext()){
							String tColumn = columnIterator.next().toString();
							// Every value is stored as text. Key names must match the table's
							// columns, or replace fails and returns -1.
							cv.put(tColumn, eachRow.optString(tColumn,""));
						}
						
						// Insert/Replace as per the primary key constraints
						long l = db.replace(tableName, null, cv);
						
						// One failed row aborts the whole import. The exception thrown here is
						// caught below, so the caller just gets false.
						if(l == -1){
							db.close();
							throw new IllegalStateException("Insert failed for table: "+tableName+", contentValues: "+cv.toString());
						}
					}
				}
				// Set Transaction Status Success
				db.setTransactionSuccessful();
			}
			catch(Throwable e){
				// setTransactionSuccessful is not reached on this path. The old file was already
				// deleted, so earlier data is not restored.
				return false;
			}
			finally{
				// The transaction is ended and the connection closed only while db is still open.
				// The rows are committed here when the transaction was marked successful.
				if(db != null)
					if(db.isOpen()){
						db.endTransaction();
						db.close();
					}
			}
		}
		// Return True in both cases
		return true;
	}
	
	/**
	 * Counts list entries with the same id in any family, including the contact itself. A member
	 * with id 12 present in two families gets 2.
	 */
	private int calculateMemberInstances(ArrayList<EntContact> contactList,
			EntContact contact) {
		int i=0;
		for (EntContact ct : contactList) {
			if(ct.getID()==contact.getID())
				i++;
		}
		return i;
	}

}
