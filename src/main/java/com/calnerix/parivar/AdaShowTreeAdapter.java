/*
 * Feeds a list of EntContact rows, each showing the person's photo, the spouse's photo when there
 * is one, the name, and a "+" marker for people with children. Rows are recycled through
 * convertView, so every view that is touched is set again on each call.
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

public class AdaShowTreeAdapter extends BaseAdapter {
	private ArrayList<EntContact> persons;
	private Context context;

	public AdaShowTreeAdapter(Context context , ArrayList<EntContact> persons) {
		this.context = context;
		this.persons = persons;
	}

	public void update(Context context, ArrayList<EntContact> persons) {
		this.context = context;
		this.persons = persons;
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public EntContact getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because recycled rows are reused, every branch below sets both images and the marker
		// text instead of relying on the layout defaults.
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_tree, null);
		}
		
		ImageView imgView = (ImageView) rowView.findViewById(R.id.photo1);
		ImageView imgViewSpouse = (ImageView) rowView.findViewById(R.id.photo2);
		
		Bitmap bm = UtiUtility.getPhoto(this.persons.get(position).getID());
		if (bm != null) {
			imgView.setImageBitmap(bm);
		} else { imgView.setImageResource(R.drawable.profile); }
		// Spouse id 0 means no spouse; the slot is set to transparent so a recycled row does not
		// keep an earlier spouse's photo.
		if(this.persons.get(position).getSpouseId() != 0) {
			Bitmap bm1 = UtiUtility.getPhoto(this.persons.get(position).getSpouseId());
			if (bm1 != null) {
				imgViewSpouse.setImageBitmap(bm1);
			} else { imgViewSpouse.setImageResource(R.drawable.profile); }
		} else {
			imgViewSpouse.setImageResource(android.R.color.transparent);
		}

		TextView name1 = (TextView) rowView.findViewById(R.id.text1);
		
		TextView namedtl = (TextView) rowView.findViewById(R.id.text2);

        name1.setText(this.persons.get(position).getName());

        // Position 0 never shows "+", even when the first person has children. At other positions,
        // hasChild 0 hides the marker and any other value shows it.
        if(this.persons.get(position).getHasChild() == 0 || position ==0) {
        	namedtl.setText("");
        } else {
        	namedtl.setText("+");
        }
		return rowView;
	}

}
