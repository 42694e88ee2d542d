/*
 * Hosts a single WebView that loads the account server address from resources and hands special
 * links to other apps. PageWebViewClient decides, per URL, whether to load it in place or pass it
 * to sendSms, shareToLine or dialNumber. Together with LoadTimeoutTimer it drives the pageLoading
 * flag and the progressDialog shown while the start page loads. Alerts are built here, and the
 * retry alert's buttons either reload the start page or finish the activity. A call that needs
 * runtime permission is completed in onRequestPermissionsResult from pendingCallUrl, which must be
 * set before dialNumber runs.
 */
package com.lorsatix.homeadvisor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    WebView webView;


    String buildType;
    // Page load monitor
    public ProgressDialog progressDialog;
    /**
     * Target SDK of this package, read at the end of onCreate. It stays 0 if the lookup fails,
     * which sends dialNumber down the pre-23 permission branch.
     */
    private int targetSdk = 0;
    /**
     * Tel URL stored by PageWebViewClient before it calls dialNumber, so the call can still be
     * placed once the permission dialog returns.
     */
    String pendingCallUrl = "";
    /**
     * True while the start page loads. PageWebViewClient and LoadTimeoutTimer clear it, and
     * RetryClickListener sets it again, so only the start page and its retries get the spinner and
     * the timeout.
     */
    boolean pageLoading = true;
    /**
     * Used as both the total time and the tick interval of LoadTimeoutTimer, so the timer fires
     * once, 5000 ms after a load starts.
     */
    long loadTimeoutMillis = 5000;


    /**
     * Both clients receive this activity so they can read and change its fields and call its
     * methods.
     */
    WebViewClient webViewClient = new PageWebViewClient(this);
    private WebChromeClient chromeClient = new MainChromeClient(this);

    // Installed applications, used to look for LINE
    private List<ApplicationInfo> installedApps;


// Get the url parameter from url
    private String extractParam(String delimiter, String url, String smsOrLine) {
        String ret = "";
        // The delimiter is a regex, and the value is the text after its first match. Example:
        // "sms:?body=Hi%20there" splits into ["", "Hi%20there"] and decodes to "Hi there".
        String[] parts = url.split(delimiter);
        // A missing delimiter gives one part. An empty value such as "sms:?body=" gives no parts,
        // because trailing empty strings are dropped. In both cases a parse-error toast is shown
        // and an empty string is returned.
        if(parts==null || parts.length < 2){
            Toast.makeText(MainActivity.this, "解析錯誤", Toast.LENGTH_SHORT).show();
        }else{
            if(smsOrLine.equals("sms")){
               ret = parts[1];
            }else{
                ret = parts[1];
            }
            // Percent escapes from the page are decoded so the receiving app gets plain text.
            ret = Uri.decode(ret);

            log(ret);
        }
        return ret;
    }

    /**
     * Writes debug output to standard output with a fixed prefix; the WebView clients use it to
     * trace page events and URLs.
     */
    public static void log(String msg) {
        System.out.println("MYLOG="+ msg);
    }

    // Send sms
    final void sendSms(String url) {
        // The text after "sms:?body=" becomes the sms_body extra. No recipient is set, so the
        // messaging app asks for one.
        String smsMsg= extractParam("sms:\\?body\\=", url, "sms");
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("sms_body", smsMsg);
        smsIntent.setType("vnd.android-dir/mms-sms");
        startActivity(smsIntent);
    }
    // Share message to line
    final void shareToLine(String url) {
        // The text is extracted before the install check, so a malformed link shows the parse
        // toast even when the target app is absent.
        String lineMsg = extractParam("line://msg/text/", url, "line");
        if (isLineInstalled()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Targets the chat-selection activity of that package directly, so the text goes
            // straight to the chat picker rather than a general share chooser.
            sendIntent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, lineMsg);
            startActivity(sendIntent);
        } else {
            Toast.makeText(MainActivity.this, "未安裝LINE程式相關工具", Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Three paths. Devices before 6.0 open the tel URL directly. On 6.0 or later with a target of
     * 23 or more, runtime permission is used with request code 1. A lower target only checks the
     * granted state and asks the user to enable it in an alert.
     */
    final void dialNumber(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 or above
            if (targetSdk >= Build.VERSION_CODES.M) {
                // target SDK 23 or above
                if (checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                    // The call is not placed here. It resumes in onRequestPermissionsResult, which
                    // reads pendingCallUrl because the callback carries no URL.
                    requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 1);
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

            } else {
                // target SDK 22 or below
                int permissionCheck = PermissionChecker.checkSelfPermission(this, "android.permission.CALL_PHONE");
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    showAlert("請開啟撥打電話權限");
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        } else {
            // Below Android 6.0
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }



    // Generate alert
    public void showAlert(String msg) {
            // Modal single-button alert that the back key cannot cancel, used for the
            // call-permission warnings.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog));
            alertDialog.setTitle("注意");
            alertDialog.setMessage(msg);
            alertDialog.setCancelable(false);
            alertDialog.create().setCanceledOnTouchOutside(false);
            alertDialog.setPositiveButton("確定", new DismissClickListener(this));
            alertDialog.show();
    }

    // Generate alert with retry function
    public void showRetryAlert(String msg) {
        // Shown by LoadTimeoutTimer. The user must choose: reload the start page through
        // RetryClickListener, or finish the activity through QuitClickListener.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        alertDialog.setTitle("注意");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.create().setCanceledOnTouchOutside(false);
        alertDialog.setPositiveButton("重新載入", new RetryClickListener(this));
        alertDialog.setNegativeButton("離開", new QuitClickListener(this));
        alertDialog.show();
    }

    // Check line is installed
    public boolean isLineInstalled() {
        boolean bInst = false;
        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        installedApps = pm.getInstalledApplications(0);

        // Scans the full installed-application list and stops at the first exact package-name
        // match. An empty list returns false.
        for (ApplicationInfo packageInfo : installedApps) {
            String packageName = packageInfo.packageName;
            if (packageName.equals("jp.naver.line.android")) {
                bInst = true;
                break;
            } else {
                bInst = false;
            }
        }
        return bInst;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.buildType = getResources().getString(R.string.app_Build_Type);
        webView = findViewById(R.id.webView);
        //WebViewClient page error handling
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support makes the WebView ask MainChromeClient.onCreateWindow for pop-up
        // windows instead of loading them in the current view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Geolocation data is kept in app-private storage. MainChromeClient decides per origin
        // whether access is granted.
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Scale 1, together with the wide viewport and overview mode, starts pages zoomed out to
        // fit the screen width.
        webView.setInitialScale(1);
        webView.setWebChromeClient(chromeClient);
        // The load is asynchronous, so targetSdk below is set before any page event or tap can
        // reach dialNumber.
        webView.loadUrl(getResources().getString(R.string.accountServer));
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            targetSdk = packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key press is handled. Back steps through page history first, and on the first
        // page it asks before leaving.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // Generate popup to quit the app
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                        dialog.setTitle("請確認是否離開安心房貸?");
                        dialog.setPositiveButton("確定", new ExitClickListener(this));
                        dialog.setNegativeButton("取消", new CancelClickListener(this));
                        dialog.show();
                    }
                    // Back is always consumed here, so the activity never finishes on back without
                    // the confirmation.
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed but triggers no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 is the one dialNumber uses; other codes fall through and are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Opens the tel URL saved by PageWebViewClient before dialNumber requested the
                    // permission.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pendingCallUrl)));
                } else {
                    showAlert("請開啟撥打電話權限");
                }
                return;
            }
        }
    }




}
