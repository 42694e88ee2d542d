/*
 * Robolectric tests that launch MainActivity and call its WebView client, chrome client, key
 * handler, menu and permission callback directly, then check which intents were started, which
 * dialogs or toasts appeared and which URL the WebView loaded. Each test begins from the fresh
 * activity built in launch(), and small helpers wrap the shadow lookups so tests read as link
 * taps, button clicks and clock advances. Work posted to the main looper, such as the load
 * timeout, runs only when idle advances the shadow clock.
 */
package com.lorsatix.homeadvisor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start URL the activity is expected to load at launch; tests compare the WebView's last
     * loaded URL against it.
     */
    static final String SERVER = "http://localhost:8080/";
    MainActivity activity;
    WebView webView;
    /**
     * Read from the shadow after setup, so it is the client MainActivity installed; tests invoke
     * its callbacks instead of performing real page loads.
     */
    PageWebViewClient client;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorsatix.homeadvisor");
        // setup() drives the activity through create, start and resume, so the initial loadUrl has
        // already happened when tests begin.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(R.id.webView);
        client = (PageWebViewClient) shadowOf(webView).getWebViewClient();
    }

    void link(String url) {
        // Every URL must be claimed by the client, including server URLs that the activity then
        // loads into the same WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
    }

    Intent started() {
        // Pops the next started intent, or returns null when none is queued, so each call consumes
        // one intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    void idle(long millis) {
        // Advances the main-looper clock and runs tasks that fall due; idle(0) runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Lets any work posted by the button handler run before the caller asserts.
        idle(0);
    }

    String alertMessage() {
        // Returns the newest AlertDialog; ProgressDialog extends AlertDialog, so this can also be
        // the progress dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startLoadsAccountServerWithAppClients() {
        ShadowWebView web = shadowOf(webView);
        assertEquals(SERVER, web.getLastLoadedUrl());
        assertTrue(web.getWebChromeClient() instanceof MainChromeClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void progressDialogShowsWhileLoadingAndGoesWhenFinished() {
        client.onPageStarted(webView, SERVER, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("載入中....", shadowOf((AlertDialog) progress).getMessage().toString());
        client.onPageFinished(webView, SERVER);
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // After finishing, the latest dialog is still the progress dialog well past the timeout,
        // which shows onPageFinished cancels the pending timeout alert.
        idle(activity.loadTimeoutMillis + 1000);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loadTimeoutOffersRetryAndExit() {
        client.onPageStarted(webView, SERVER, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Advancing exactly the timeout is enough to fire it, hiding both the progress dialog and
        // the WebView.
        idle(activity.loadTimeoutMillis);
        assertFalse(progress.isShowing());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("很抱歉，目前連線異常，請重新嘗試", alertMessage());

        // Loading a different URL first means the next assertion proves the retry button reloaded
        // SERVER.
        webView.loadUrl("about:blank");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SERVER, shadowOf(webView).getLastLoadedUrl());
        // Retry restarts the page cycle, so a second timeout can be produced and exited from.
        client.onPageStarted(webView, SERVER, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        idle(activity.loadTimeoutMillis);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telDialsWhenCallPhoneIsGranted() {
        // With the permission already granted, the link dials at once without a request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        link("tel:0912345678");
        Intent dial = started();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0912345678", dial.getDataString());
    }

    @Test
    public void telAsksForCallPhoneThenDialsOrWarns() {
        link("tel:0912345678");
        // The first intent started here is not the dial; popping it leaves the queue clear for the
        // check after the grant.
        assertNotEquals(Intent.ACTION_VIEW, started().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result calls below must pass this same request code for the activity to act on them.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:0912345678", started().getDataString());

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The dial intent was already popped above, so null shows a denial starts nothing and
        // shows an alert instead.
        assertNull(started());
        assertEquals("請開啟撥打電話權限", alertMessage());
    }

    @Test
    public void smsOpensComposerWithBodyOrToastsParseError() {
        link("sms:?body=hello");
        Intent sms = started();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        // The body is percent-decoded as UTF-8, with %20 becoming a space.
        link("sms:?body=%E6%82%A8%E5%A5%BD%20hi");
        assertEquals("您好 hi", started().getStringExtra("sms_body"));

        // A number with no body query fails parsing and yields a toast rather than a composer
        // intent.
        link("sms:0912345678");
        assertEquals("解析錯誤", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineSharesTextOnlyWhenInstalled() {
        link("line://msg/text/hello");
        assertNull(started());
        assertEquals("未安裝LINE程式相關工具", ShadowToast.getTextOfLatestToast());

        // The shadow package manager has no LINE package by default; installing one switches the
        // link to the send path.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        link("line://msg/text/hello");
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("jp.naver.line.android", send.getComponent().getPackageName());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        link("line://msg/text/%E6%82%A8%E5%A5%BD%20hi");
        assertEquals("您好 hi", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailOpensMailAppAndOtherLinksLoadInWebView() {
        link("mailto:a@b.c");
        Intent mail = started();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getDataString());

        // Server links start no intent and are loaded into the existing WebView.
        link("http://localhost:8080/loan");
        assertNull(started());
        assertEquals("http://localhost:8080/loan", shadowOf(webView).getLastLoadedUrl());
    }

    boolean back() {
        // Calls onKeyDown directly; a true result means the activity consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackInHistoryElseAsksToLeave() {
        // With history available, back navigates the WebView instead of offering to exit.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        assertTrue(back());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請確認是否離開安心房貸?", shadowOf(exit).getTitle().toString());
        // Cancelling keeps the activity; a later back press builds a new exit dialog.
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        back();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShowsSettingsAndConsumesIt() {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void newWindowGeolocationAndSslErrors() {
        MainChromeClient chrome = (MainChromeClient) shadowOf(webView).getWebChromeClient();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Object[] delivered = new Object[1];
        // Records the message object and reports it handled when the object is non-null.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> (delivered[0] = msg.obj) != null);
        // The chrome client must return true and send the message; idle(0) then delivers it to the
        // handler.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(handler, 0, transport)));
        idle(0);
        assertSame(transport, delivered[0]);
        assertNotNull(transport.getWebView());
        // The transport must carry a newly created WebView, not the main one.
        assertNotSame(webView, transport.getWebView());

        boolean[] allowed = new boolean[1];
        // Geolocation is allowed for the server origin and refused for any other origin.
        chrome.onGeolocationPermissionsShowPrompt(SERVER, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);

        boolean[] refused = new boolean[1];
        // Only cancel is overridden to record refusal; passing a null error shows the client
        // refuses without reading the error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                refused[0] = true;
            }
        }, null);
        assertTrue(refused[0]);
    }
}
