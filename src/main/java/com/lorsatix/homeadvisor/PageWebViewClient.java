/*
 * Watches page loads and navigation for MainActivity's WebView. While activity.pageLoading is
 * true, onPageStarted shows a progress dialog and starts a LoadTimeoutTimer. Whichever comes
 * first, onPageFinished or the timer's expiry, closes the dialog and clears the flag.
 * shouldOverrideUrlLoading sends mailto, tel, sms and line links through the activity and loads
 * every other URL in the same WebView.
 */
package com.lorsatix.homeadvisor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageWebViewClient extends WebViewClient {
    final MainActivity activity;

    PageWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity.log(" onPageFinished");
        MainActivity.log("url:" + url);
        // Only the first finish after a load or retry acts. It also restores the visibility that
        // LoadTimeoutTimer removes on a timed-out attempt.
        if (activity.pageLoading) {
            if (null != activity.progressDialog && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            activity.pageLoading = false;
            activity.webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MainActivity.log("onPageStarted");
        if (activity.pageLoading) {
            // A dialog is created only if none is showing, so redirects within one load share the
            // same spinner.
            if (null == activity.progressDialog || !activity.progressDialog.isShowing()) {
                MainActivity.log("loading:" + url);
                activity.progressDialog = ProgressDialog.show(activity,
                        "",
                        "載入中....",
                        true);
            }
            // Each start while loading gets its own timer. Any of them that fires while
            // pageLoading is true and progress is below 100 shows the retry alert.
            LoadTimeoutTimer loadTimeoutTimer = new LoadTimeoutTimer(this, activity.loadTimeoutMillis, activity.loadTimeoutMillis);
            loadTimeoutTimer.start();
        }
    }

    /**
     * Defers to the default handling, which cancels the load on any certificate error.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        // do not allow ssl error
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        MainActivity.log(url);
        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } else if (url.startsWith("tel:")) {
            // Stored before dialNumber, which may only request permission; the call is then placed
            // from onRequestPermissionsResult.
            activity.pendingCallUrl = url;
            activity.dialNumber(url);
        } else if (url.startsWith("sms:")) {
            activity.sendSms(url);
        } else if (url.startsWith("line:")) {
            activity.shareToLine(url);
        } else {
            view.loadUrl(url);
        }
        // Always returning true means the WebView never navigates on its own; ordinary links are
        // loaded explicitly by the view.loadUrl call above.
        return true;
    }
}
