/*
 * Builds the wait-prompt progress dialog, which cannot be cancelled.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.soltelix.mtpc.passenger.R;

/**
 * An indeterminate progress dialog; one instance may be shown and dismissed again and again.
 */
public class LoadingFragment extends DialogFragment {

    /**
     * An empty public constructor lets the framework re-create the fragment after a configuration
     * change.
     */
    public LoadingFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getString(R.string.prompt_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
