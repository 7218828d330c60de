/*
 * Holds one family member: identity, parents and spouse by integer id, contact details, key dates,
 * and flags stored as ints. It extends EntDisplayItem, so it can appear in the reminder list.
 * Relatives are kept as ids of other contacts, and the tree adapter treats spouse id 0 as no
 * spouse. getName adds a localized "late" title for contacts marked as no more, while
 * getNameWithoutTitle and the name sorters use the raw stored name.
 */
package com.calnerix.parivar;

import java.util.Date;
import java.util.TimeZone;

public class EntContact extends EntDisplayItem implements Comparable<EntDisplayItem> {
	
	private static final long serialVersionUID = 1L;
	
    private int _id;
    private String _name;
    private int _isMale;
    private int _fatherId;
    private int _motherId;
    private int _isMarried;
    private int _spouseId;
    private int _siblingSeq;
    private String _address;
    private Date _birthDate;
    private Date _marriageAnniversary;
    /**
     * The value 1 makes getName prefix the title; any other value returns the bare name.
     */
    private int _isNoMore;
    private String _landlineNumber;
    private String _mobileNumber;
    private String _emailId;
    private String _relations;
    private String _surname;
    private Date _deathAnniversary;
    private int _consideredWithSpouse;
    /**
     * The tree list hides the "+" marker when this is 0.
     */
    private int _hasChild;
    private int _instanceCount;
    private String _info;
    /**
     * Shown in parentheses after the display name in reminder rows.
     */
    private int _duration;
    
    
    public EntContact() {
    }

 // getting ID
    public int getID(){
        return this._id;
    }
     
    // setting id
    public void setID(int id){
        this._id = id;
    }
	
    // name prefixed with the "late" title for deceased contacts
    public String getName(){
    	// The title is read through UtiApp's static context on every call, so UtiApp.onCreate must
    	// have run first.
    	String title = UtiApp.getContext().getResources().getString(R.string.late);
    	// The startsWith check stops a name already stored with the title from getting it twice:
    	// with title T, the name "T N" stays "T N" rather than becoming "T T N". _name must not be
    	// null here.
    	if(this.getIsNoMore() == 1 && !_name.startsWith(title)) {
    		return title + " " + this._name;
    	} else {
    		return this._name;
    	}
    }
    
    public String getNameWithoutTitle(){
        return this._name;
    }
     
    // setting name
    public void setName(String name){
        this._name = name;
    }
    
    // getting surname
    public String getSurname(){
        return this._surname;
    }
     
    // setting surname
    public void setSurname(String surname){
        this._surname = surname;
    }
    
    public String getInfo(){
        return this._info;
    }
     
    public void setInfo(String info){
        this._info = info;
    }
    
    public int getIsMale(){
        return this._isMale;
    }
     
    public void setIsMale(int id){
        this._isMale = id;
    }

    public int getFatherId(){
        return this._fatherId;
    }
     
    // setting relationship
    public void setFatherId(int id){
        this._fatherId = id;
    }
    
    public int getMotherId(){
        return this._motherId;
    }
     
    // setting relationship
    public void setMotherId(int id){
        this._motherId = id;
    }
    
    public int getIsMarried(){
        return this._isMarried;
    }
     
    public void setIsMarried(int id){
        this._isMarried = id;
    }
    
    public int getSpouseId(){
        return this._spouseId;
    }
     
    // setting relationship
    public void setSpouseId(int id){
        this._spouseId = id;
    }
    
    public String getAddress(){
        return this._address;
    }
     
    // setting address
    public void setAddress(String address){
        this._address = address;
    }
    
    public Date getBirthDate(){
        return this._birthDate;
    }
     
    // setting date
    public void setBirthDate(Date date){
        this._birthDate = date;
    }
    
    public Date getMarriageAnniversary(){
        return this._marriageAnniversary;
    }
     
    public void setMarriageAnniversary(Date id){
        this._marriageAnniversary = id;
    }
    
    public int getIsNoMore(){
        return this._isNoMore;
    }
     
    public void setIsNoMore(int id){
        this._isNoMore = id;
    }
	
    public String getMobileNumber(){
        return this._mobileNumber;
    }
     
    // setting phone number
    public void setMobileNumber(String mobileNumber){
        // Backticks are stripped when the number is set, so "98`76" is stored as "9876"; a null
        // argument throws here.
        this._mobileNumber = mobileNumber.replace("`", "");
    }
    
    public String getLandlineNumber(){
        return this._landlineNumber;
    }
     
    // setting phone number
    public void setLandlineNumber(String landlineNumber){
        this._landlineNumber = landlineNumber.replace("`", "");
    }
    
    public String getEmailId(){
        return this._emailId;
    }
     
    public void setEmailId(String emailId){
        this._emailId = emailId;
    }
    
    public Date getDeathAnniversary(){
        return this._deathAnniversary;
    }
     
    public void setDeathAnniversary(Date id){
        this._deathAnniversary = id;
    }
	
    public int getDuration(){
        return this._duration;
    }
     
    public void setDuration(int id){
        this._duration = id;
    }
    
    public int getConsideredWithSpouse(){
        return this._consideredWithSpouse;
    }
     
    public void setConsideredWithSpouse(int id){
        this._consideredWithSpouse = id;
    }
	
    public int getHasChild(){
        return this._hasChild;
    }
     
    public void setHasChild(int id){
        this._hasChild = id;
    }
    
    public String getRelations(){
        return this._relations;
    }
     
    public void setRelations(String relations){
        this._relations = relations;
    }
    
    public int getInstanceCount(){
        return this._instanceCount;
    }
     
    public void setInstanceCount(int id){
        this._instanceCount = id;
    }
	
    public int getSiblingSeq(){
        return this._siblingSeq;
    }
     
    public void setSiblingSeq(int id){
        this._siblingSeq = id;
    }
    
    
    
    /**
     * Shallow copy: the clone shares the Date objects of the original.
     */
    @Override
    protected EntContact clone() {
        return (EntContact) super.clone();
    }
    
    TimeZone tz = TimeZone.getDefault();
    Date now = new Date();
    int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;

	// Compare by Name
    public int compareTo(EntContact compareContact) {
    	
        String compareName = compareContact.getNameWithoutTitle();
    	
    	return this._name.compareTo(compareName);
    }
}
