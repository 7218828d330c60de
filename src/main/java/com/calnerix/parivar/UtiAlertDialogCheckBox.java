package com.calnerix.parivar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Multi-choice dialog over EntRadioKeyValue.value. On OK it passes the indexes of the checked
 * items to the host.
 */
public class UtiAlertDialogCheckBox extends DialogFragment {

	    /* The activity that creates an instance of this dialog fragment must
	     * implement this interface in order to receive the selected items. */
	    interface AlertPositiveListener {
	        public void onPositiveClick(ArrayList<Integer> mSelectedItems);
	    }
	    // Use this instance of the interface to deliver action events
	    AlertPositiveListener alertPositiveListenerCB;
	    
	    /**
	     * Holds indexes into EntRadioKeyValue.value, in the order they were checked.
	     */
	    ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
	    
	    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            AlertDialog alert = (AlertDialog) dialog;
	            // The host activity must implement AlertPositiveListener, or this field is still
	            // null here.
	            alertPositiveListenerCB.onPositiveClick(mSelectedItems);
	        }
	    };

	    
	    /* Override the Fragment.onAttach() method to instantiate the PositiveListener */
	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        // Verify that the host activity implements the callback interface
	        try {
	            // Instantiate the PositiveListener so we can send events to the host
	        	alertPositiveListenerCB = (AlertPositiveListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface; the callback stays unset
	        }
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        Bundle bundle = getArguments();
	        AlertDialog.Builder b=  new AlertDialog.Builder(getActivity());
	        // A null checked-state array starts every item unchecked, which matches the empty
	        // selection list.
	        b.setMultiChoiceItems(EntRadioKeyValue.value, null, new DialogInterface.OnMultiChoiceClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which,
	                    boolean isChecked) {

	               // Boxing with Integer.valueOf below removes by value. Passing the plain int
	               // would remove by index instead.
	               if (isChecked) {
	                   // If the user checked the item, add it to the selected items
	                   mSelectedItems.add(which);
	               } else if (mSelectedItems.contains(which)) {
	                   // Else, if the item is already in the array, remove it 
	                   mSelectedItems.remove(Integer.valueOf(which));
	               }
	           }
	        });
	        // Cancel has no listener, so the dialog closes and the host gets no callback.
	        b.setNegativeButton(getString(R.string.cancel), null);
	        b.setPositiveButton(getString(R.string.ok), positiveListener);
	        AlertDialog d = b.create();
	        d.setView(getView(), 0, 0, 0, 0);
	        d.show();
	        return d;
	    }
	    
}
