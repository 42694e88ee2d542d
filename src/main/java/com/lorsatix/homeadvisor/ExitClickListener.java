/*
 * Confirm-button handler for the back-key exit prompt in MainActivity. A click finishes the
 * activity and closes the app screen.
 */
package com.lorsatix.homeadvisor;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener{
    final MainActivity activity;

    ExitClickListener(MainActivity activity) { this.activity = activity; 	}
    public void onClick(DialogInterface dialog, int i) {
        activity.finish();
    }
}
