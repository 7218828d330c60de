/*
 * Lists siblings with an editable sequence number each, writing edits straight back into the
 * EntContact objects of the list it was given, so the caller reads the new order from that same
 * list. Each row's EditText gets its row position as view id, which lets the focus listener find
 * the right contact when focus leaves the field.
 */
package com.calnerix.parivar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AdaArrangeSiblingsAdapter extends BaseAdapter{
	public ViewHolder holder;
	private ArrayList<EntContact> persons;
	private Context context;
	private LayoutInflater inflater;
	
	public AdaArrangeSiblingsAdapter(Context context, ArrayList<EntContact> persons) {
		this.context = context;
		this.persons = persons;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		notifyDataSetChanged();
	}
	@Override
	public int getCount(){
		return persons.size();
	}
	
	@Override
	public Object getItem(int index){
		// Returns the index itself rather than the contact.
		return index;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		EditText caption;
	}
	
	class ListItem {
		String caption;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
        if (contentView == null) {
        	holder = new ViewHolder();
            contentView = inflater.inflate(R.layout.list_arrangesiblings, null);
            holder.caption = (EditText) contentView.findViewById(R.id.seq);
            contentView.setTag(holder);
		 } else {
               holder = (ViewHolder) contentView.getTag();
         }
		
		TextView name = (TextView) contentView.findViewById(R.id.name);
		name.setText(persons.get(position).getName());
		
		// Capture editText caption changes in the listener 
		holder.caption.clearFocus();
		holder.caption.setText(persons.get(position).getSiblingSeq() + "");
		holder.caption.setId(position);
		
		TextView birthDate = (TextView) contentView.findViewById(R.id.birthDate);
		final SimpleDateFormat postFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Date currentTime = Calendar.getInstance(TimeZone.getDefault()).getTime();
		// Dates not before now (the placeholder of an unknown date) show as empty, so a recycled row
		// keeps no other sibling's date.
		if(persons.get(position).getBirthDate().compareTo(currentTime) < 0) {
			  // Formats as yyyy-MM-dd, e.g. 1990-05-17, in the device's default time zone.
			  String newDateStr = postFormatter.format(persons.get(position).getBirthDate()); 
			  birthDate.setText(newDateStr);
		} else {
			  birthDate.setText("");
		}
		holder.caption.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                if(!hasFocus){
	                    final int position = v.getId();
	                    final EditText caption = (EditText) v;
	                    
	                    // One to nine digits always fit in an int, e.g. "3" stores 3; "", "-1",
	                    // "3a" or ten digits store 0.
	                    if (caption.getText().toString().matches("[0-9]{1,9}")) {
	                    	// Empty text, or text that is no number of up to nine digits, stores 0.
	                    	persons.get(position).setSiblingSeq(Integer.parseInt(caption.getText().toString()));
	                    }else {
	                    	persons.get(position).setSiblingSeq(0);	                    	
	                    }
	                }
	            }
	    });
		return contentView;
	}
}
