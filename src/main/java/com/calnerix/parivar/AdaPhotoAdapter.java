/*
 * Fills a list row with each contact's name and surname and the photo UtiUtility.getPhoto returns
 * for its id, falling back to the profile drawable. update swaps the list and context without
 * notifying the view, so the caller has to trigger the redraw.
 */
package com.calnerix.parivar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdaPhotoAdapter extends BaseAdapter {
	ImageView memberImage;
	private ArrayList<EntContact> persons;
	private Context context;
	
	public AdaPhotoAdapter(Context context, ArrayList<EntContact> persons) {
		this.context = context;
		this.persons = persons;		
	}
	
	public void update (Context context, ArrayList<EntContact> persons) {
		this.context = context;
		this.persons = persons;		
	}
	
	@Override
	public int getCount(){
		return persons.size();
	}
	
	@Override
	public EntContact getItem(int index){
		return persons.get(index);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		View rowView = contentView;
        if (rowView == null) {
             LayoutInflater inflater = (LayoutInflater) context
                      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             rowView = inflater.inflate(R.layout.list_photo, null);
        }
		
		TextView memberName = (TextView) rowView.findViewById(R.id.memberName);
		memberImage = (ImageView) rowView.findViewById(R.id.memberImage);

		// A null surname is replaced in the contact itself, so the name line does not end in
		// "null".
		if (persons.get(position).getSurname() == null) {
			persons.get(position).setSurname("");
		}
		
		memberName.setText(persons.get(position).getName() + " " + persons.get(position).getSurname());
		Bitmap bitmap = UtiUtility.getPhoto(persons.get(position).getID());
		// Both branches set an image, so a recycled row never keeps the previous contact's photo.
		if (bitmap != null) {
			memberImage.setImageBitmap(bitmap);
		}else {
			memberImage.setImageResource(R.drawable.profile);
		}
		
		return rowView;
	}
}
