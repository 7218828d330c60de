/*
 * Feeds a list view with reminder rows built from EntDisplayItem objects, where each item's
 * reminder type picks the icon, photo and text. getCount, getItem and getView all read the one
 * list set by the constructor or by update, so that list must be set before the adapter is
 * attached. Events and announcements show a type drawable and their display name. Every other type
 * is treated as an EntContact: its photo is looked up by id through UtiUtility.getPhoto and its
 * duration is appended to the name. Each row also shows the display date as day and month.
 */
package com.calnerix.parivar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

class AdaReminderAdapter extends BaseAdapter {
	/**
	 * Held by reference; update swaps this list and the context but does not call
	 * notifyDataSetChanged itself.
	 */
	private ArrayList<EntDisplayItem> displayItems; 
	private Context context;

	public AdaReminderAdapter(Context context , ArrayList<EntDisplayItem> arrayReminderlist) {
		this.context = context;
		this.displayItems = arrayReminderlist;
	}
	
	/**
	 * Sets neither field, so update must run before the list asks for rows, because getCount
	 * dereferences the list.
	 */
	public AdaReminderAdapter(ActMainActivity actMainActivity) {
	}

	public void update(Context context, ArrayList<EntDisplayItem> persons) {
		this.context = context;
		this.displayItems = persons;
	}

	@Override
	public int getCount() {
		return displayItems.size();
	}

	@Override
	public EntDisplayItem getItem(int position) {
		return displayItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position alone.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A fresh row is inflated on every call and convertView is not reused, so colors or images
		// set for one row never carry over to another.
		rowView = inflater.inflate(R.layout.list_reminder, null);
		ImageView imgView1 = (ImageView) rowView.findViewById(R.id.icon);
		TextView dispDate = (TextView) rowView.findViewById(R.id.date);
		ImageView imgView = (ImageView) rowView.findViewById(R.id.photo);
		TextView name = (TextView) rowView.findViewById(R.id.name);
		TextView duration = (TextView) rowView.findViewById(R.id.duration);
		
		// Only the value 1 turns the text red; any other value keeps the layout's default color.
		if(displayItems.get(position).getIsItToday() == 1) {
			duration.setTextColor(Color.RED);
		}

		// Events and announcements get only an icon and the bare display name. The photo view keeps
		// what the layout gives it.
		if(this.displayItems.get(position).getReminderType() == UtiUtility.EVENT) {
			imgView1.setImageResource(R.drawable.ev);
			
			duration.setText(displayItems.get(position).getDisplayName());
		} else if (this.displayItems.get(position).getReminderType() == UtiUtility.ANNOUNCEMENT) {
			imgView1.setImageResource(R.drawable.ac);
			
			duration.setText(displayItems.get(position).getDisplayName());
		} else {
			// Any type other than event or announcement is cast to EntContact, so such items must
			// be contacts or the cast throws ClassCastException.
			Bitmap bm = UtiUtility.getPhoto(((EntContact) displayItems.get(position)).getID());
			if (bm != null) {
				imgView.setImageBitmap(bm);
			} else if (this.displayItems.get(position).getReminderType() == UtiUtility.MARRIAGEANNIVERSARY) {
				imgView.setImageResource(R.drawable.ma);
			} else {
				imgView.setImageResource(R.drawable.profile);
			}
			if(this.displayItems.get(position).getReminderType() == UtiUtility.BIRTHDATE) {
				imgView1.setImageResource(R.drawable.bd);
			} else if (this.displayItems.get(position).getReminderType() == UtiUtility.BIRTHANNIVERSARY) {
				imgView1.setImageResource(R.drawable.ba);
			} else if (this.displayItems.get(position).getReminderType() == UtiUtility.MARRIAGEANNIVERSARY) {
				// A marriage shows the spouse's photo in the icon slot and falls back to the drawable.
				Bitmap bm1 = UtiUtility.getPhoto(((EntContact) displayItems.get(position)).getSpouseId());
				if (bm1 != null) {
					imgView1.setImageBitmap(bm1);
				} else { imgView1.setImageResource(R.drawable.ma); }
			} else if (this.displayItems.get(position).getReminderType() == UtiUtility.DEATHANNIVERSARY) {
				imgView1.setImageResource(R.drawable.da);
			}
			// For example, display name N with duration 25 shows "N (25)".
			duration.setText(displayItems.get(position).getDisplayName() + " (" + ((EntContact) displayItems.get(position)).getDuration() + ")");
		}
		
        // The dd/MM pattern drops the year, so day 5 of month 3 shows 05/03; a null display date
        // makes format throw.
        SimpleDateFormat postFormatter = new SimpleDateFormat("dd/MM");
        String newDateStr = postFormatter.format(displayItems.get(position).getDisplayDate());
        
        dispDate.setText(newDateStr);
		// Overwrites whatever text the layout puts in the name view with three spaces.
		name.setText("   ");  
		
		return rowView;
	}

}
