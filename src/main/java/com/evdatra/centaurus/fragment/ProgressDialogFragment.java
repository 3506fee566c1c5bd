/*
 * Wraps a cancelable, indeterminate progress dialog in a DialogFragment so the host can show it
 * and be told when it is cancelled.
 */
package com.evdatra.centaurus.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {

	DialogInterface.OnCancelListener ocl;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {        
        ParsecProgressDialog dialog = new ParsecProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(ocl);
        
        return dialog;
    }

	/**
	 * Read only in onCreateDialog, so it must be set before the dialog is created to take effect.
	 * A null value leaves the dialog with no cancel listener.
	 */
	public void setOcl(DialogInterface.OnCancelListener ocl) {
		this.ocl = ocl;
	}
}
