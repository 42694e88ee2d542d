/*
 * One-shot timeout for the page load that PageWebViewClient watches. The timer starts when a load
 * begins and fires once after the given time. If the page is still loading then, it closes the
 * spinner, shows a retry alert and hides the WebView.
 */
package com.lorsatix.homeadvisor;

import android.os.CountDownTimer;
import android.view.View;

class LoadTimeoutTimer extends CountDownTimer {
    final PageWebViewClient pageClient;

    LoadTimeoutTimer(PageWebViewClient pageClient, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.pageClient = pageClient;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Both checks are needed. onPageFinished may already have cleared pageLoading, and
        // progress below 100 means the page has not really completed.
        if (pageClient.activity.pageLoading && pageClient.activity.webView.getProgress() < 100) {
            if (null != pageClient.activity.progressDialog && pageClient.activity.progressDialog.isShowing()) {
                pageClient.activity.progressDialog.dismiss();
            }
            // Clearing the flag stops later page starts from showing the spinner again until
            // RetryClickListener sets it back.
            pageClient.activity.pageLoading = false;
            pageClient.activity.showRetryAlert("很抱歉，目前連線異常，請重新嘗試");
            pageClient.activity.webView.setVisibility(View.INVISIBLE);
        }
    }
}
