/*
 * Checks the app's notifications and its picture intake. Each notification carries its extra in a
 * tap intent, and a fresh start with that intent hands it to the page as lib:notify:get. Pictures
 * from the gallery, from the camera with an output file, or from the camera's bitmap answer reach
 * a JavaScript callback together with the exif text that getPictureExif builds. The JPEGs come
 * from AppHost.jpeg, so that text matches EXIF.
 */
package com.calbenex.maps;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PictureNotifyTest extends AppHost {
    /**
     * Exif text after '|<!>' for a picture from AppHost.jpeg with exif: fields joined by '<!>',
     * orientation 6 and the latitude first, then the tags never set, as null or empty.
     */
    static final String EXIF = "6<!>48/1,8/1,0/1<!>null<!>null<!>null<!>null<!>null<!><!><!><!><!><!><!><!><!><!><!>";

    @Test
    public void eachNotificationOpensTheAppWithItsOwnExtraAndIsCleared() {
        startWithBaseDir();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // The first two notifications get ids 2 and 3, returned as strings.
        assertEquals("2", appFunc.SendNotify("Title one", "text one", "extra-one"));
        assertEquals("3", appFunc.SendNotify("Title two", "text two", "extra-two"));
        assertEquals("CALBENEX.maps", manager.getNotificationChannel("calbenex").getName());

        // Indexed by notification id, so slots 0 and 1 stay empty.
        Intent[] taps = new Intent[4];
        for (int id = 2; id <= 3; id++) {
            Notification notification = notifications.getNotification(id);
            assertEquals("calbenex", notification.getChannelId());
            assertEquals(id == 2 ? "Title one" : "Title two", notification.extras.getString(Notification.EXTRA_TITLE));
            taps[id] = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("com.calbenex.maps", taps[id].getComponent().getPackageName());
        }
        assertEquals("extra-one", taps[2].getStringExtra("CalbenexNotification"));
        assertEquals("extra-two", taps[3].getStringExtra("CalbenexNotification"));

        // Clearing by id removes only that notification, an empty id removes none, and
        // ClearAllNotify removes the rest.
        appFunc.ClearNotify("2");
        assertEquals(1, notifications.size());
        appFunc.ClearNotify("");
        assertEquals(1, notifications.size());
        appFunc.ClearAllNotify();
        assertEquals(0, notifications.size());

        // A fresh start with the saved tap intent hands the extra to the page through the start
        // URL.
        start(taps[2]);
        assertEquals("file:///android_asset/index.htm?AppStart=lib:notify:get", created);
        assertEquals("javascript:Library('lib:notify:get');", loaded());
        assertEquals("extra-one", appFunc.getNotify());
    }

    @Test
    public void galleryAndCameraAnswersReachThePagesCallbackWithExif() throws Exception {
        startWithBaseDir();
        ShadowActivity shadow = shadowOf(activity);
        Uri picture = Uri.fromFile(jpeg("gallery/p 1.jpg", true));
        appFunc.BildAusGalerie();
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/jpg", gallery.intent.getType());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals("javascript:BackImageExif('" + picture.toString().replace("%", "!x!") + "','" + picture + "|<!>" + EXIF + "');",
                unescape(loaded()));

        // the camera writes into the app's own file, handed on through the FileProvider
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the capture intent resolves to
        // an app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The camera callback is taken from the key BackImageCamera, here OwnCallback.
        appFunc.WriteKey("BackImageCamera", "OwnCallback");
        appFunc.BildAusCamera();
        ShadowActivity.IntentForResult take = shadow.getNextStartedActivityForResult();
        Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.calbenex.maps", output.getAuthority());
        File photo = new File(activity.currentPhotoPath);
        assertTrue(photo.getPath().startsWith(activity.getExternalFilesDir("Pictures").getPath()));
        // base is pointed at the photo's folder so that jpeg() writes the picture where the camera
        // would.
        base = photo.getParent();
        jpeg(photo.getName(), true);
        shadow.receiveResult(take.intent, Activity.RESULT_OK, null);
        // The callback gets the file path and the path of the content Uri handed to the camera.
        assertEquals("javascript:OwnCallback('" + photo + "','" + output.getPath() + "|<!>" + EXIF + "');", unescape(loaded()));

        // without EXTRA_OUTPUT the camera answers with a bitmap, which goes to the gallery
        appFunc.WriteKey("BackImageCamera", "BackImageExif");
        // BildAusCamera0 answers GETcamera and asks for no output file.
        assertEquals("GETcamera", appFunc.BildAusCamera0());
        take = shadow.getNextStartedActivityForResult();
        assertTrue(take.intent.getExtras() == null || !take.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(take.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        // The bitmap is stored in the MediaStore, and currentPhotoPath holds its content Uri; the
        // stored bytes open with 0xFF 0xD8, the JPEG start marker.
        String saved = activity.currentPhotoPath;
        assertTrue(saved, saved.startsWith("content://media/external/images/media/"));
        InputStream jpeg = activity.getContentResolver().openInputStream(Uri.parse(saved));
        assertTrue(jpeg.read() == 0xff && jpeg.read() == 0xd8);
        assertTrue(unescape(loaded()), unescape(loaded()).startsWith("javascript:BackImageExif('" + saved + "','" + Uri.parse(saved).getPath() + "|<!>"));

        // a cancelled camera, or one that answers without a picture, leaves the page alone
        webView.loadUrl("about:blank");
        for (int code : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            appFunc.BildAusCamera0();
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, code, new Intent());
            assertEquals("about:blank", loaded());
        }
    }

    @Test
    public void exifOfAFileOrUriAndPicturesWithoutIt() throws Exception {
        startWithBaseDir();
        File tagged = jpeg("tagged.jpg", true);
        assertEquals(tagged + "|<!>" + EXIF, appFunc.getPictureExif(tagged.getPath()));
        // getPictureExif takes a path and getPictureExif0 a Uri string, and both put the same exif
        // text after '|<!>'.
        assertEquals(Uri.fromFile(tagged) + "|<!>" + EXIF, appFunc.getPictureExif0(Uri.fromFile(tagged).toString()));
        File plain = jpeg("plain.jpg", false);
        assertTrue(appFunc.getPictureExif(plain.getPath()).startsWith(plain + "|<!>"));
        // A JPEG without exif still gets the 'path|<!>' prefix, while a missing file answers
        // 'NOexif<!>' through either call.
        assertEquals("NOexif<!>", appFunc.getPictureExif(base + "/none.jpg"));
        assertEquals("NOexif<!>", appFunc.getPictureExif0(Uri.fromFile(new File(base, "none.jpg")).toString()));
    }
}
