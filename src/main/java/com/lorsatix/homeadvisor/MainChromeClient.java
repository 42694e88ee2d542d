/*
 * WebChromeClient for MainActivity's WebView. It supplies a WebView for each pop-up window and
 * limits geolocation to the origin of the account server.
 */
package com.lorsatix.homeadvisor;

import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MainChromeClient extends WebChromeClient {
    final MainActivity activity;

    MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A new WebView is handed back through the transport message. Sending the message
        // completes window creation, and returning true tells the WebView the request was handled.
        WebView newWebView = new WebView(view.getContext());
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Only the account server gets the location
        Uri server = Uri.parse(activity.getString(R.string.accountServer));
        Uri from = Uri.parse(origin);
        // Access is granted only when both scheme and authority equal the server's, so http
        // instead of https or a different port is denied. Passing false for retain means the
        // answer is not remembered, so later requests prompt again.
        callback.invoke(origin, server.getScheme().equals(from.getScheme())
                && server.getAuthority().equals(from.getAuthority()), false);
    }
}
