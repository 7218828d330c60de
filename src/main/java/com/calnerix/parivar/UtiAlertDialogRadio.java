/*
 * Builds a single-choice dialog whose labels come from EntRadioKeyValue.value. Item taps only
 * update the position field. The host activity, captured in onAttach as an AlertPositiveListener,
 * hears the final choice once, on OK.
 */
package com.calnerix.parivar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single-choice dialog over EntRadioKeyValue.value. The "position" argument is checked at first;
 * on OK it passes the checked index to the host.
 */
public class UtiAlertDialogRadio extends DialogFragment {

	    /* The activity that creates an instance of this dialog fragment must
	     * implement this interface in order to receive the checked item. */
	    interface AlertPositiveListener {
	        public void onPositiveClick(int position);
	    }
	    AlertPositiveListener alertPositiveListener;

	    /**
	     * The checked index, shared by the item listener that writes it and the OK listener that
	     * reports it.
	     */
	    int position = 0;

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        try {
	        	alertPositiveListener = (AlertPositiveListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface; the callback stays unset
	        }
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        Bundle bundle = getArguments();
	        // Without arguments the first item is checked; a bundle lacking "position" also gives
	        // 0.
	        position = bundle == null ? 0 : bundle.getInt("position");
	        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
	        b.setSingleChoiceItems(EntRadioKeyValue.value, position, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                position = which;
	            }
	        });
	        // Cancel has no listener, so the dialog closes and the host is not called.
	        b.setNegativeButton(getString(R.string.cancel), null);
	        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                alertPositiveListener.onPositiveClick(position);
	                dialog.dismiss();
	            }
	        });
	        return b.create();
	    }
}
