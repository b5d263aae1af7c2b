package com.calbenex.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends AppHost {

    @Test
    public void startLoadsThePageAndHandsItResumePauseAndBack() {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("file:///android_asset/index.htm", created);
        assertNotNull(appFunc);
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs() || webView.getSettings().getAllowFileAccessFromFileURLs());
        assertEquals("CALBENEX.maps 8.116 [] ", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:App8Resume()", loaded());
        app.pause();
        assertEquals("javascript:App8Pause()", loaded());
        activity.onBackPressed();
        assertEquals("javascript:HistoryBack();", loaded());
        webView.loadUrl("https://www.calbenex.de/a.htm");
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void aShareIsHandedToThePageOnceAndANotificationThroughOnNewIntent() throws Exception {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello share"));
        assertEquals("file:///android_asset/index.htm?AppStart=lib:intent23", created);
        assertEquals("javascript:Library('lib:intent23');", loaded());
        assertEquals("hello share", appFunc.getPlain());
        app.pause().resume();
        assertEquals("javascript:App8Resume()", loaded());

        app.pause();
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("CalbenexNotification", "extra-one"));
        assertEquals("javascript:Library('lib:notify:get');", loaded());
        assertEquals("extra-one", appFunc.getNotify());
        app.resume();
        assertEquals("javascript:App8Resume()", loaded());

        Uri image = Uri.fromFile(jpeg("share.jpg", true));
        app.pause();
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image));
        assertEquals("javascript:Library('lib:intent23');", loaded());
        assertEquals(image.toString(), appFunc.getImage());
        assertTrue(appFunc.getPlain(), appFunc.getPlain().startsWith("6<!>48/1,8/1,0/1<!>"));
        app.resume();
        assertEquals("javascript:App8Resume()", loaded());
    }

    @Test
    public void anImageShareAtStartReachesThePage() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        Uri image = Uri.fromFile(jpeg("start.jpg", true));
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image));
        assertEquals("file:///android_asset/index.htm?AppStart=lib:intent23", created);
        assertEquals(image.toString(), appFunc.getImage());
        assertEquals("javascript:Library('lib:intent23');", loaded());
        assertTrue(appFunc.getPlain().startsWith("6<!>"));
    }

    @Test
    public void ownSitesStayInThePageForeignOnesAndDownloadsGoToTheBrowser() {
        start(new Intent(Intent.ACTION_MAIN));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.calbenex.de/info?a=\"1\""));
        assertEquals("javascript:OverrideUrl(\"https://www.calbenex.de/info?a=\\u00221\\u0022\");", loaded());
        for (String asIs : new String[] {"file:///android_asset/help.htm", "javascript:App8Resume()",
                "https://www.calbenex.de/Download/x.zip", "https://t6y.de/status.htm", "https://sailorsworld.de/calbenex/x"}) {
            client.shouldOverrideUrlLoading(webView, asIs);
            assertEquals(asIs, loaded());
        }
        assertNull(shadow.getNextStartedActivity());

        client.shouldOverrideUrlLoading(webView, "https://www.google.com/maps/calbenex");
        assertEquals(Intent.ACTION_VIEW, shadow.peekNextStartedActivity().getAction());
        assertEquals("https://www.google.com/maps/calbenex", shadow.getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, "https://example.org/");
        assertEquals("https://example.org/", shadow.getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, "https://example.org/t6y/?u=file:");
        assertEquals("https://example.org/t6y/?u=file:", shadow.getNextStartedActivity().getDataString());
        assertEquals("https://sailorsworld.de/calbenex/x", loaded());

        shadowOf(webView).getDownloadListener().onDownloadStart("https://www.calbenex.de/f.gpx", "", "", "", 1);
        assertEquals("https://www.calbenex.de/f.gpx", shadow.getNextStartedActivity().getDataString());
        appFunc.URLinBrowser("https://example.org/b");
        assertEquals("https://example.org/b", shadow.getNextStartedActivity().getDataString());
        assertEquals("URL-Aufruf:https://example.org/b", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmDialogAnswersThePageAndGeolocationIsGranted() {
        start(new Intent(Intent.ACTION_MAIN));
        boolean[] granted = {false};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);

        boolean[] confirmed = {false};
        JsResult ok = new JsResult(r -> confirmed[0] = r.getResult());
        JsResult cancel = new JsResult(r -> confirmed[0] = r.getResult());
        for (JsResult result : new JsResult[] {ok, cancel}) {
            assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "file://", "Delete it?", result));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Delete it?", shadowOf(dialog).getMessage());
            dialog.getButton(result == ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(confirmed[0]);
        assertFalse(shadowOf(ok).wasCancelled());
        assertTrue(shadowOf(cancel).wasCancelled());
    }

    @Test
    public void deviceDataAndOnlineState() {
        start(new Intent(Intent.ACTION_MAIN));
        String[] system = appFunc.GetSystemData().split(";");
        assertTrue(Integer.parseInt(system[0]) > 0 && Integer.parseInt(system[1]) > 0);
        assertEquals("com.calbenex.maps", system[2]);
        assertEquals("8.116", system[4]);
        assertEquals("" + Build.VERSION.SDK_INT, system[5]);
        assertFalse(activity.DeviceId.contains("/") || (activity.DeviceId + appFunc.GetDevice()).contains("java.lang"));
        assertEquals(activity.DeviceId, system[8]);
        assertTrue(appFunc.GetDevice().contains("=%=" + Build.MODEL + "=%="));

        String id = activity.DeviceId;
        assertEquals("com.calbenex.maps:anna:" + id + "-x", appFunc.GetSystemID("anna", "07", "-x"));
        assertTrue(webView.getSettings().getUserAgentString(),
                webView.getSettings().getUserAgentString().endsWith(" [MEINWOMOapp8:com.calbenex.maps:anna:" + id + "07/8.116]"));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("ok", appFunc.BinOnline());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("", appFunc.BinOnline());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("", appFunc.BinOnline());
    }

    @Test
    public void handOffsToShareSheetSettingsFolderPickerAndEnd() {
        start(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        appFunc.Teilen("look here");
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("look here", share.getStringExtra(Intent.EXTRA_TEXT));
        appFunc.AppSetting();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.calbenex.maps", settings.getDataString());
        appFunc.GetWritePath();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tree/maps")));
        assertEquals("content://docs/tree/maps", appFunc.ReadKey("BaseDirChooser"));
        appFunc.History("back");
        assertFalse(activity.isFinishing());
        appFunc.History("endapp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logLinesUpToTheLevelMessagesAndCallbacks() throws Exception {
        startWithBaseDir();
        appFunc.Logg("level one", 1);
        appFunc.LogFlag(1);
        appFunc.Logg("level two", 2);
        String log = new String(Files.readAllBytes(new File(base, "logg.txt").toPath()));
        assertTrue(log.contains("onCreate: 0"));
        assertTrue(log.contains("-----> CALBENEX.maps 8.116 [file:///android_asset/index.htm] "));
        assertTrue(log.contains("level one/1\n"));
        assertFalse(log.contains("level two"));

        appFunc.Message("hello");
        assertEquals("------hello", ShadowToast.getTextOfLatestToast());
        appFunc.JsBackFunc("Show", "it's 1");
        assertEquals("javascript:Show('it\\u0027s\\u00201');", loaded());
        assertEquals("Show('it's 1');", unescape(loaded().substring(11)));
        String before = loaded();
        Thread bridge = new Thread(() -> appFunc.JsBackFunc("Show", "later"));
        bridge.start();
        bridge.join();
        assertEquals(before, loaded()); // the WebView is used on its own thread only
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Show('later');", loaded());
        DbFuncs.Logg("tile");
        DbFree.xDbLogg("free");
        assertTrue(appFunc.SendLogg(0).endsWith("tile|<hr>" + DbFree.DbLogg));
        assertTrue(DbFree.DbLogg.endsWith("free|"));
        assertEquals(DbFuncs.RecStart + "|" + DbFuncs.Message, appFunc.GetMessage());
    }
}
