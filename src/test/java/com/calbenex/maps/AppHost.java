package com.calbenex.maps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

// Starts the app as Android does, the page's SetBaseDir('') included, and reads what it loaded.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    ActivityController<MainActivity> app;
    MainActivity activity;
    WebView webView;
    MainActivity.WebAppInterface appFunc;
    String base;
    String created;

    MainActivity start(Intent intent) {
        restart();
        app = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = app.get();
        webView = activity.findViewById(R.id.activity_main_webview);
        appFunc = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AppFunc");
        base = appFunc.GetBaseDir("");
        created = loaded();
        shadowOf(activity).clearNextStartedActivities(); // the permission request of onCreate
        app.start().resume();
        return activity;
    }

    MainActivity startWithBaseDir() {
        start(new Intent(Intent.ACTION_MAIN));
        appFunc.SetBaseDir("");
        return activity;
    }

    // A new process: the app's static state begins empty, as on the device.
    static void restart() {
        DbFree.DbKey.clear(); DbFree.DbStart.clear(); DbFree.DbLeng.clear(); DbFree.DbDate.clear();
        Arrays.fill(DbFree.HashDel, "");
        DbFuncs.KeyMap.clear(); Arrays.fill(DbFuncs.LoadZoom, false); DbFuncs.AktDbName = "";
        Service.LogStart = 0; Service.Prelogg = ""; Service.LogFlag = 2;
        MainActivity.DataKeys.clear();
    }

    String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    // What the page's JavaScript reads of a literal that MainActivity.jsLiteral escaped.
    static String unescape(String s) {
        return Pattern.compile("\\\\u(\\p{XDigit}{4})").matcher(s)
                .replaceAll(r -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(r.group(1), 16))));
    }

    // A small JPEG in the base folder, with an orientation and a latitude in its exif when asked.
    File jpeg(String name, boolean exif) throws IOException {
        File file = new File(base, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exif) {
            ExifInterface tags = new ExifInterface(file.getPath());
            tags.setAttribute("Orientation", "6");
            tags.setAttribute("GPSLatitude", "48/1,8/1,0/1");
            tags.saveAttributes();
        }
        return file;
    }
}
