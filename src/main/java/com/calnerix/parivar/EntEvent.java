/*
 * Holds one event, with its id, creator, description, details, venue, event date and a separate
 * display start date. As a display item it can sit in the reminder list, where it gets the event
 * icon and its display name. The getters and setters only read and write their fields, and clone
 * narrows the inherited shallow copy to this type.
 */
package com.calnerix.parivar;

import java.util.Date;

public class EntEvent extends EntDisplayItem implements Comparable<EntDisplayItem> {
	
	private static final long serialVersionUID = 1L;
	
    private int _id;
    private String _createdBy;
    private String _description;
    private String _details;
    private String _venue;
    private Date _eventDate;
    /**
     * Independent of the inherited display date; nothing in this class keeps the two in step.
     */
    private Date _displayStart;
    
    public EntEvent() {
    }
    
    /**
     * The details, venue and both dates stay null until their setters are called.
     */
    public EntEvent(int id, String by, String title) {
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
    
    // getting details/occasion
    public String getDetails(){
        return this._details;
    }
     
    // setting details
    public void setDetails(String details){
        this._details = details;
    }
    
    // getting venue
    public String getVenue(){
        return this._venue;
    }
     
    // setting venue
    public void setVenue(String venue){
        this._venue = venue;
    }
    
    public Date getEventDate(){
        return this._eventDate;
    }
     
    public void setEventDate(Date eventDate){
        this._eventDate = eventDate;
    }
    
    public Date getDisplayStart(){
        return this._displayStart;
    }
     
    public void setDisplayStart(Date displayStart){
        this._displayStart = displayStart;
    }
    
    
    
    /**
     * Copies through EntDisplayItem.clone, which is shallow, so the copy shares its Date objects
     * with the original.
     */
    @Override
    protected EntEvent clone() {
        return (EntEvent) super.clone();
    }
}
