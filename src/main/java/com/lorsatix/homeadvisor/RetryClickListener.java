/*
 * Positive button of the retry alert. A click closes the alert and reloads the start page with
 * pageLoading set first, so PageWebViewClient shows the spinner and starts a new timeout.
 */
package com.lorsatix.homeadvisor;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        activity.pageLoading = true;
        activity.webView.loadUrl(activity.getResources().getString(R.string.accountServer));
    }
}
