/*
 * Negative-button handler for the exit prompt in MainActivity. It does nothing itself, so the
 * dialog's own button handling is what closes it.
 */
package com.lorsatix.homeadvisor;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
    final MainActivity activity;

    CancelClickListener(MainActivity activity) { this.activity = activity; 	}
    public void onClick(DialogInterface dialog, int i) {
    }
}
