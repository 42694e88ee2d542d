package com.lorsatix.homeadvisor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    WebView webView;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorsatix.homeadvisor");
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void startLoadsAccountServerWithAppClients() {
        ShadowWebView web = shadowOf(webView);
        assertEquals("http://localhost:8080/", web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient() instanceof PageWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof MainChromeClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
