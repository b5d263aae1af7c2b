package com.calbenex.maps;

// The start of the app: Robolectric stands in for the Android device. It creates MainActivity as
// Android does (create, start, resume) and prints what the app did. Run by the README's start
// command alone (mvn -q -Pstart test [-Dshare=TEXT]), not by the test suite.

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String share = System.getProperty("share", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!share.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).create();
        WebView webView = app.get().findViewById(R.id.activity_main_webview);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        app.start().resume();
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        MainActivity.WebAppInterface appFunc = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AppFunc");
        System.out.println("AppFunc.GetSystemData(): " + appFunc.GetSystemData());
        if (!share.isEmpty()) { System.out.println("AppFunc.getPlain(): " + appFunc.getPlain()); }
    }
}
