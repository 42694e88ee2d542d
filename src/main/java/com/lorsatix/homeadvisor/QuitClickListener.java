/*
 * Negative button of the retry alert. A click closes the dialog and finishes MainActivity instead
 * of reloading.
 */
package com.lorsatix.homeadvisor;

import android.content.DialogInterface;

class QuitClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    QuitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        activity.finish();
    }
}
