/*
 * Base class for contacts, events and announcements in the reminder list. It carries the family
 * ids, display name, display date, reminder type and today flag that the reminder adapter reads,
 * plus a deletion mark. Natural ordering is by display date. clone gives a shallow copy, which
 * subclasses narrow to their own type.
 */
package com.calnerix.parivar;

import java.io.Serializable;
import java.util.Date;

public class EntDisplayItem implements Cloneable, Serializable, Comparable<EntDisplayItem> {
	private int _familyId;
	private String _displayName;
	private Date _displayDate;
	/**
	 * The reminder adapter compares this against UtiUtility constants such as EVENT and BIRTHDATE
	 * to choose icons and text.
	 */
	private int _reminderType;
	/**
	 * The reminder adapter colors the row text red only when this is 1.
	 */
	private int _isItToday;
	private int _subFamilyId;
	private int _markForDeletion;
	
    public int getFamilyId(){
        return this._familyId;
    }

    public void setFamilyId(int id){
        this._familyId = id;
    }
    
    public String getDisplayName(){
        return this._displayName;
    }
 
    public void setDisplayName(String displayName){
        this._displayName = displayName;
    }
    
    public Date getDisplayDate(){
        return this._displayDate;
    }
 
    public void setDisplayDate(Date id){
        this._displayDate = id;
    }
    
    public int getIsItToday(){
        return this._isItToday;
    }
 
    public void setIsItToday(int id){
        this._isItToday = id;
    }
    
    public int getReminderType(){
        return this._reminderType;
    }
 
    public void setReminderType(int id){
        this._reminderType = id;
    }
    
    public int getSubFamilyId(){
        return this._subFamilyId;
    }
 
    // setting id
    public void setSubFamilyId(int id){
        this._subFamilyId = id;
    }
  
    public int getMarkForDeletion() {
        return this._markForDeletion;
    }
 
    public void setMarkForDeletion(int id){
        this._markForDeletion = id;
    }
  
    @Override
    protected EntDisplayItem clone() {
        // Cloneable is implemented, so the catch is not reached in practice. Wrapping the
        // exception keeps this override free of a checked exception, so subclasses can call
        // super.clone() without a try block.
        try {
            return (EntDisplayItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

	@Override
	public int compareTo(EntDisplayItem compareContact) {
		Date compareDate = compareContact.getDisplayDate();

		// Both display dates must be non-null; earlier dates sort first.
		return this._displayDate.compareTo(compareDate);
	}
}
