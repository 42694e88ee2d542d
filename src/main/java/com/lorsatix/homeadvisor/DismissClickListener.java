/*
 * Positive-button handler used by MainActivity.showAlert. A click dismisses the alert and has no
 * other effect.
 */
package com.lorsatix.homeadvisor;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
