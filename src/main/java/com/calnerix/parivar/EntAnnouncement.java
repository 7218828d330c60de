/*
 * Holds one announcement, with its id, creator, description and date, as a display item that can
 * sit in the same reminder list as events and contacts, where it gets the announcement icon and
 * its display name.
 */
package com.calnerix.parivar;

import java.util.Date;

public class EntAnnouncement extends EntDisplayItem implements Comparable<EntDisplayItem> {
	
	private static final long serialVersionUID = 1L;
	
    private int _id;
    private String _createdBy;
    private String _description;
    private Date _announcementDate;
    
    
    public EntAnnouncement() {
    }
    
    /**
     * The announcement date stays null until setAnnouncementDate is called.
     */
    public EntAnnouncement(int id, String by, String title) {
        this._id = id;
        this._createdBy = by;
        this._description = title;
    }

 // getting ID
    public int getID(){
        return this._id;
    }
     
    // setting id
    public void setID(int id){
        this._id = id;
    }
	
    public String getCreatedBy(){
        return this._createdBy;
    }
     
    public void setCreatedBy(String name){
        this._createdBy = name;
    }

    public String getDescription(){
        return this._description;
    }
     
    public void setDescription(String description){
        this._description = description;
    }
    
    public Date getAnnouncementDate(){
        return this._announcementDate;
    }
     
    public void setAnnouncementDate(Date announcementDate){
        this._announcementDate = announcementDate;
    }
    
    /**
     * Copies through EntDisplayItem.clone, which is shallow, so the copy shares its Date objects
     * with the original.
     */
    @Override
    protected EntAnnouncement clone() {
        return (EntAnnouncement) super.clone();
    }
}
