/*
 * Builds a one-button alert whose message is the "news" field of the popup JSON held by the shared
 * ApplicationInteractor. OK only dismisses it, since its listener is null.
 */
package com.calvovia.calvovia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.calvovia.calvovia.helpers.ApplicationInteractor;

/**
 * Popup with the latest news text from ApplicationInteractor.getNewsPopup().
 */
public class LatestNewsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // optString does not throw when the field is missing, so the dialog still builds.
        String news = ApplicationInteractor.getInstance().getNewsPopup().optString("news");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Latest News")
                .setMessage(news)
                .setPositiveButton("OK", null)
                .create();
    }
}
