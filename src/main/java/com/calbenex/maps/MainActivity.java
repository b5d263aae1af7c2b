/*
 * Hosts a WebView that loads a bundled HTML page and exposes a large Java bridge to its script
 * under the name AppFunc. Launch and new intents carrying shared text, a shared image stream or
 * the notification extra become a query parameter or a JavaScript call, and the page then fetches
 * the data through getPlain, getImage and getNotify. Camera, gallery and folder-picker requests
 * start activities, and onActivityResult reports their results to a script callback whose name is
 * looked up in the shared DataKeys map. File, preference, notification and tile-database calls are
 * forwarded to the static helpers Service, FileFuncs, DbFuncs and DbFree, and SetBaseDir
 * reinitialises those helpers with the folder it settles on.
 */
package com.calbenex.maps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class MainActivity extends Activity {
    public String Version = "8.116";
public int AndroidVersion = Build.VERSION.SDK_INT;
    private WebView webView;
  /**
   * Request codes that onActivityResult tells apart: 1 for the gallery pick and 1081 for the
   * camera; the folder-tree picker uses the literal 42.
   */
  private final static int FILECHOOSER_RESULTCODE = 1;
  private final static int CAMERA_RESULTCODE = 1081;

/**
 * All three start as the external storage root; SetBaseDir later replaces baseDir, while
 * IntBaseDir and SDcard keep the root.
 */
public String IntBaseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
public String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
  public String SDcard = Environment.getExternalStorageDirectory().getAbsolutePath();
public Uri ExternTreeUri;
public String CR = "\n";
public int ShowMessage=1;
public int MenueTyp=0;
  /**
   * Static, so it outlives a single activity instance; it holds the script callback names read in
   * onActivityResult and the current baseDir, and the page can overwrite any entry through
   * WriteKey.
   */
  public static Map<String, String> DataKeys = new HashMap<String, String>();
  private WebSettings webSettings;
  public String ImagePath="";
  public String ImageChooser="start";
  public String BaseDirChooser="start";
  public String USERNAME = "";
public final static String ACTION_OPEN_DOCUMENT_TREE =
"android.intent.action.OPEN_DOCUMENT_TREE";
/**
 * Used as the context for the confirm dialog in GeoWebChromeClient.
 */
public Context myApp = this;
public String DeviceId = "000000000000";
public String DeviceData = "";
public String AppName = "";
public String userAgent = "";
public String AppStart;
/**
 * Incremented before each post, so the first notification gets id 2; ClearAllNotify cancels every
 * id from 1 up to this value.
 */
public int notificationId = 1;
public String AppStartRef = "";
public String AppStartIntent = "";
  public String currentPhotoPath = "";
  /**
   * Counts calls to onCreate, onResume and onNewIntent; it is only passed to the log.
   */
  public int ResumeFlag=0;
  /**
   * Filled from incoming intents and read back by the page through getPlain, getImage and
   * getNotify; GetExtras resets ShareData and ShareImage on every call.
   */
  public String ShareData="";
  public String ShareImage="";
  public String ShareNotify="";
/**
 * Shows a long toast and also hands the text to Service.Slogg at level 0.
 */
public void AppMessage(String text) {
Toast.makeText(MainActivity.this,text,Toast.LENGTH_LONG).show();
Service.Slogg("AppMessage:" + text, 0);
}
/**
 * Produces no toast; it only hands the text to Service.Slogg at level 1.
 */
private void SendMessage(String text) {
  Service.Slogg("SendMessage:" + text, 1);
}
/**
 * Each call takes a new notificationId and uses it both as the PendingIntent request code and as
 * the notification id. With FLAG_UPDATE_CURRENT, a shared request code would overwrite the extra
 * of older notifications. Tapping a notification relaunches the app with the notification extra
 * set, which onCreate or GetExtras turn into the lib:notify:get route.
 */
private void Notification(String text,String pictext,String extra) {
notificationId = notificationId+1;
Service.Slogg("Notify2: " + notificationId, 2);
NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
notificationIntent.putExtra("CalbenexNotification", extra);
PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);
builder.setContentIntent(pendingIntent);
Service.Slogg("Notify3: ", 2);
builder.setAutoCancel(true)
    .setSmallIcon(R.mipmap.ic_launcher)
    .setContentTitle(text)
    .setTicker(text)
    .setContentText(pictext)
    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    .setContentIntent(pendingIntent);
Service.Slogg("Notify4: " + Build.VERSION.SDK_INT + "/" + Build.VERSION_CODES.O, 2);
// The channel is built on every call; creating a channel whose id already exists does not change
// the importance or sound it was first registered with.
NotificationChannel notificationChannel = new NotificationChannel("calbenex", "CALBENEX.maps", NotificationManager.IMPORTANCE_HIGH);
notificationChannel.setDescription("News/Messages App CALBENEX.maps");
// Overrides the channel id given to the builder constructor so that the notification matches the
// channel registered below.
builder.setChannelId("calbenex");
notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
.build());
Service.Slogg("Notify5: ", 2);
NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
Service.Slogg("Notify6: ", 2);
notificationManager.createNotificationChannel(notificationChannel);
Service.Slogg("Notify7: ", 2);
notificationManager.notify(notificationId, builder.build());
Service.Slogg("Notify8: ", 2);
}
/**
 * Cancelling an id that is not showing has no effect.
 */
private void ClearNotification(int id) {
NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
notificationManager.cancel(id);
}
/**
 * Appends the stream URI to AppStartRef after a "|" separator.
 */
void handleSendImage(Intent intent) {
    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (imageUri != null) {
AppStartRef=AppStartRef+"|"+imageUri;
    }
}
@Override
protected void onCreate(Bundle savedInstanceState) {
  // Reads the launch intent into the share fields and AppStartRef, wires the static helpers and
  // the WebView, then loads the asset page. Later checks override earlier ones: an image stream
  // wins over shared text, which wins over a notification tap. For example, an intent carrying
  // both text and an image leaves AppStartRef as "?AppStart=lib:intent23" and ShareData as the
  // text followed by the EXIF record.
  super.onCreate(savedInstanceState);
Service.Interface(this,"");
  Service.Slogg("onCreate: " + ResumeFlag, 0);
  ResumeFlag++;
Intent intent = getIntent();
String IntentAction=intent.getAction();
String IntentType=intent.getType();
Bundle bundle = getIntent().getExtras();
    // Records the intent as action|type|, e.g. "android.intent.action.SEND|image/jpeg|EXTRAS"; a
    // missing action or type appears as the text null.
    AppStartIntent = IntentAction+"|"+IntentType+"|";
    if (bundle != null) {
        AppStartIntent = AppStartIntent+"EXTRAS";
	}
if (getIntent().hasExtra("CalbenexNotification")) {
  ShareNotify = intent.getStringExtra("CalbenexNotification");
AppStartRef="?AppStart=lib:notify:get";
}
if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
  ShareData = intent.getStringExtra(Intent.EXTRA_TEXT);
AppStartRef = "?AppStart=lib:intent23";
}
if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
AppStartIntent = AppStartIntent+"|EXTRA_STREAM";
Uri ImageUri= (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
  ShareImage = "" + ImageUri;
String ex=getExif(ImageUri,"");
  ShareData=ShareData+ex;
AppStartIntent = AppStartIntent+"|Uri="+ImageUri+":exif="+ex;
AppStartRef = "?AppStart=lib:intent23";
}
// These helpers first get the package folder under the storage root; SetBaseDir hands them the
// final folder later.
DbFree.Interface(this,baseDir+"/"+this.getPackageName());
DbFuncs.Interface(this,baseDir+"/"+this.getPackageName());
FileFuncs.Interface(this,baseDir+"/"+this.getPackageName());
  setContentView(R.layout.activity_main);
    webView = findViewById(R.id.activity_main_webview);
    webView.setWebViewClient(new MyWebViewClient());
    webView.setWebChromeClient(new GeoWebChromeClient());
    android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.setAcceptThirdPartyCookies(webView, true);
    cookieManager.acceptCookie();
    webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setAllowContentAccess(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setDatabaseEnabled(true);
    webSettings.setGeolocationEnabled(true);
    webSettings.setSupportMultipleWindows(false);
webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

// Pages and assets are always loaded fresh instead of from the WebView cache.
webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
// Must run before AppName is built, because AppName embeds DeviceId.
SetDevice();
AppName = "MEINWOMOapp8:"+this.getPackageName()+":XXXX:"+DeviceId+"00000";
userAgent = "";
   // Every @JavascriptInterface method of WebAppInterface becomes callable from page script as
   // AppFunc.<name>(...).
   webView.addJavascriptInterface(new WebAppInterface(this),"AppFunc");
// Downloads are not handled by the WebView itself; the URL is handed to whichever app handles
// ACTION_VIEW for it.
webView.setDownloadListener(new DownloadListener() {
public void onDownloadStart(String url, String userAgent,
    String contentDisposition, String mimeType,
                long contentLength) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(intent);
        }} );
// The request is asynchronous; the page load below does not wait for the user's answer.
ActivityCompat.requestPermissions(MainActivity.this, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                }, 1);
    // Both image results start out reporting to the same script function; the page can change
    // either name with WriteKey.
    DataKeys.put("BackImageExif", "BackImageExif");
DataKeys.put("BackImageCamera", "BackImageExif");
DataKeys.put("baseDir", baseDir+"/"+this.getPackageName());
AppStart="file:///android_asset/index.htm";
webView.loadUrl( AppStart+AppStartRef );
AppMessage("CALBENEX.maps "+Version+" ["+AppStartRef+"] ");
}

@Override
public void onResume(){
  // Runs after onCreate on first start and after onNewIntent, so GetExtras sees the launch intent
  // here too. Because GetExtras removes the extras it reads, each one is reported only once, and
  // later resumes inject App8Resume().
  super.onResume();
ResumeFlag++;
String x = GetExtras();
Service.Slogg("onResume: " + x, 2);
if (x =="") { x = "App8Resume()"; }
// The returned snippet is executed in the page through a javascript: URL.
if (x != "") { webView.loadUrl( "javascript:"+x ); }
}

@Override
public void onPause(){
  super.onPause();

      // Lets the page react to the activity going into the background.
      webView.loadUrl( "javascript:App8Pause()" );
Service.Slogg("onPause; ", 1);
}

@Override
protected void onNewIntent(Intent intent){
  // Must come first: GetExtras reads getIntent(), which would otherwise still return the old
  // launch intent.
  setIntent(intent);
ResumeFlag++;
String x = GetExtras();
Service.Slogg("onNewIntent: " + x, 2);
webView.loadUrl( "javascript:"+x );
  }

/**
 * Turns the current intent's extras into a script call and refills the share fields. Later checks
 * override z, so a stream wins over text, and text wins over a notification. Each extra is removed
 * after reading, so a second call on the same intent returns App8Resume(). For example, shared
 * text "hello" gives ShareData "hello" and returns "Library('lib:intent23');".
 */
public String GetExtras() {
Intent intent = getIntent();
Bundle extras = intent.getExtras();
ShareData = "";
ShareImage = "";
String z = "App8Resume()";
if (intent.hasExtra("CalbenexNotification")) {
  ShareNotify = extras.getString("CalbenexNotification");
intent.removeExtra("CalbenexNotification");
z="Library('lib:notify:get');";
}
if (intent.hasExtra(Intent.EXTRA_TEXT)) {
  ShareData = intent.getStringExtra(Intent.EXTRA_TEXT);
intent.removeExtra(Intent.EXTRA_TEXT);
  z = "Library('lib:intent23');";
}
if (intent.hasExtra(Intent.EXTRA_STREAM)) {
AppStartIntent = AppStartIntent+"|EXTRA_STREAM";
// extras is non-null here because hasExtra returned true.
Uri ImageUri= (Uri) extras.get(Intent.EXTRA_STREAM);
Service.Slogg("ImageUri: "+ImageUri, 2);
intent.removeExtra(Intent.EXTRA_STREAM);
ShareImage = "" + ImageUri;
String ot=getExif(ImageUri,"");
Service.Slogg("ImageExuf: "+ot, 2);
  ShareData=ShareData+ot;
  z = "Library('lib:intent23');";
}
return z;
}

@Override
public void onBackPressed() {
    // Any URL containing "https" uses the WebView's own history; the local asset page delegates
    // back handling to the script's HistoryBack().
    if (webView.getUrl().indexOf("https") > -1) {
        webView.goBack();
    } else {
		webView.loadUrl("javascript:HistoryBack();");
	}
}
/**
 * Calls webView directly, so it must run on the UI thread; the bridge variant JsBackFunc posts the
 * same call with runOnUiThread. fkt is inserted as given, and only msg is escaped.
 */
public void JsBackfunc(String fkt,String msg) {
  Service.Slogg(fkt + " wird aufgerufen mit: " + msg, 2);
  webView.loadUrl( "javascript:"+fkt+"("+jsLiteral(msg)+");" );
		}
private static String jsLiteral(String s) {
  String v = String.valueOf(s);
  StringBuilder sb = new StringBuilder("'");
  for (int i = 0; i < v.length(); i++) {
    char c = v.charAt(i);
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
      sb.append(c);
    } else {
      sb.append(String.format("\\u%04x", (int) c));
    }
  }
  return sb.append('\'').toString();
}
public void info(String in) {
 Toast.makeText(MainActivity.this,"------" + in,Toast.LENGTH_LONG).show();
}
/**
 * Returns "ok" only when the active network is CONNECTED or CONNECTING; no active network or any
 * other state gives "".
 */
public String OnlineCheck() {
String ot="";
  //Method to check the availability of network
  ConnectivityManager connMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
  NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

if(activeNetwork==null) {
  ot = "";
} else {
  NetworkInfo.State network = activeNetwork.getState();
  if (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING) {
    ot = "ok";
  } else {
    ot = "";
  }
}
return ot;
}
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent result) {
Service.Slogg("Result: " + requestCode +"|"+ resultCode, 1);
if (requestCode == CAMERA_RESULTCODE) {
  if (resultCode == Activity.RESULT_OK) {
Service.Slogg("Found Camera Picture:"+currentPhotoPath, 1);
// The callback name is read at result time, so the latest value written with WriteKey or
// SetDataKey is used.
String back = DataKeys.get("BackImageCamera");
// A "data" bitmap arrives when the camera was started without EXTRA_OUTPUT, as in BildAusCamera0.
// It is saved to MediaStore, and its content URI replaces photoURI and currentPhotoPath. Otherwise
// photoURI and currentPhotoPath still hold the file prepared by dispatchTakePictureIntent.
if (result != null && result.hasExtra("data")) { photoURI = saveImageToGallery((Bitmap) result.getExtras().get("data")); currentPhotoPath = "" + photoURI; }
	if (photoURI != null) {
 // The callback receives the photo path and a record of the form "<uri path>|<!>" followed by the
 // EXIF fields from getExif.
 String attr=photoURI.getPath() + "|<!>";
attr = getExif(photoURI,attr);
webView.loadUrl("javascript:" + back + "("+jsLiteral(currentPhotoPath)+"," +jsLiteral(attr)+");");
		}
  }
}
    // Stores the picked tree and publishes it in DataKeys; GetWritePath set BaseDirChooser to
    // "neu" first, so the page can read the key until it changes. A cancelled picker leaves "neu".
    if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
ExternTreeUri = result.getData();
BaseDirChooser = result.getDataString();
SetDataKey("BaseDirChooser", BaseDirChooser);
    }
    // A cancelled pick gives a result code other than RESULT_OK, so result is only dereferenced
    // for a real selection.
    if (requestCode == FILECHOOSER_RESULTCODE) {
      if (resultCode == Activity.RESULT_OK) {
ImageChooser=result.getDataString();
Service.Slogg("Found Gallery Picture:"+ImageChooser, 1);
String attr = ImageChooser+"|<!>";
       	Uri uri = result.getData();
		ImagePath = uri.getPath();
attr = getExif(uri,attr);
String back = DataKeys.get("BackImageExif");
	{
// Every '%' in the URI string is replaced by "!x!" before it reaches the script; for example,
// a%20b becomes a!x!20b.
String chooser=ImageChooser.replace("%","!x!");
		webView.loadUrl("javascript:" + back + "("+jsLiteral(chooser)+"," +jsLiteral(attr)+");");
	}
	}
}
  }
/**
 * Appends one field per EXIF tag to attr, each ending in "<!>", in the order Orientation,
 * GPSLatitude, GPSLatitudeRef, GPSLongitude, GPSLongitudeRef, DateTime and GPSDateStamp; a missing
 * tag appears as the text null. Any exception, including an unreadable URI, replaces the whole
 * result, prefix included, with "NOexif<!>".
 */
private String getExif(Uri uri,String attr) {
        try {
        InputStream in = getContentResolver().openInputStream(uri);
  // The stream constructor parses the image when it is called, so the stream can be closed
  // straight after.
  ExifInterface exif = new ExifInterface(in);
in.close();
String tempTag;
	tempTag = exif.getAttribute("Orientation");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLatitude");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLatitudeRef");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLongitude");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLongitudeRef");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("DateTime");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSDateStamp");
	attr = attr + tempTag +"<!>";
	// Ten empty fields pad the record, so a successful result always has 17 separators after the
	// prefix.
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
Service.Slogg("Bild beendet: "+attr, 1);
        } catch (Exception e) {
attr = "NOexif" + "<!>";
        }
return attr;
}
  /**
   * Names the file after the current time to the second, and createTempFile adds a unique suffix
   * so that two shots in the same second do not collide. The 14-digit timestamp meets
   * createTempFile's minimum prefix length of three characters. The file goes into the
   * app-specific Pictures folder, and currentPhotoPath is set as a side effect for
   * onActivityResult to report.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
String timeStamp = sdf.format(new Date());
File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
File image = File.createTempFile(
    timeStamp, 
    ".jpg",
    storageDir
);
Service.Slogg("BildPfad2: "+currentPhotoPath, 1);     
    currentPhotoPath = image.getAbsolutePath();
Service.Slogg("BildPfad2b: "+currentPhotoPath, 1);
    return image;
}
Uri photoURI;
  /**
   * If no camera app resolves, or the file cannot be created, nothing is started and no callback
   * ever reaches the page.
   */
  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();
Service.Slogg("TakePicture-1", 1);
      } catch (IOException ex) {
Service.Slogg("TakePicture-1error", 1);
        // Error occurred while creating the File
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
Service.Slogg("TakePicture-2", 1);
      // The authority string must match the FileProvider declared in the manifest, or
      // getUriForFile throws IllegalArgumentException.
      photoURI = FileProvider.getUriForFile(this,
          "com.calbenex.maps",
          photoFile
          );
      
Service.Slogg("TakePicture-3", 1);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, CAMERA_RESULTCODE);
      }
    }
  }
    //Save the image to the external storage 
  public Uri saveImageToGallery(Bitmap bitmap) {
    try {
        ContentResolver resolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "Image_" + ".jpg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        Objects.requireNonNull(fos);
        fos.close();
        return imageUri;
    } catch (IOException e) {
        e.printStackTrace();
        return null;
    }
}
/**
 * DeviceData joins OS and build properties, each followed by "=%=". DeviceId combines release,
 * hardware, build id, fingerprint and ABIs. '/' and '[' are then turned into '_', and '@' and ';'
 * are dropped, so a fingerprint such as a/b/c:13/X/1:user/keys contributes a_b_c:13_X_1:user_keys.
 */
public void SetDevice() {
  DeviceData = System.getProperty("os.version") + "=%=" + Build.VERSION.SDK + "=%=" + Build.DEVICE + "=%=" + Build.MODEL + "=%=" + Build.PRODUCT + "=%=" + Build.DISPLAY + "=%=" + Build.FINGERPRINT + "=%=" + Build.HARDWARE + "=%=" + Build.ID + "=%=" + Build.HOST + "=%=" + Build.MANUFACTURER + "=%=" + Build.TAGS + "=%=" + Build.TYPE + "=%=" + Build.TIME + "=%=" + Build.USER + "=%=" + String.join(",", Build.SUPPORTED_ABIS) + "=%=";
DeviceId=Build.VERSION.RELEASE+"_"+Build.HARDWARE+"_"+Build.ID+"xxx"+Build.FINGERPRINT+"xxx"+String.join("_", Build.SUPPORTED_ABIS);
DeviceId=DeviceId.replace("/","_");
DeviceId=DeviceId.replace("[","_");
DeviceId=DeviceId.replace("@","");
DeviceId=DeviceId.replace(";","");

}
/**
 * Overwrites any earlier value for the key.
 */
public void SetDataKey(String key, String wert) {
    if (DataKeys.get(key) != null) { DataKeys.remove(key); }
    DataKeys.put(key, wert);
}

public void AppSettings(){
       Intent intent = new Intent();
       intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
       Uri uri = Uri.parse("package:" + getPackageName());
       intent.setData(uri);
       startActivity(intent);
   }
    /**
     * Uses the same preference file, MySharedPref, that PrefGet and ListPrefKeys read.
     */
    public void PrefPut(String key,String value) {
SharedPreferences sharedPreferences = this.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
SharedPreferences.Editor myEdit = sharedPreferences.edit();
myEdit.putString(key, value);
// commit writes the changes synchronously
myEdit.commit();
Service.Slogg("PrefPut:" + key+"="+value, 1);
    }
    /**
     * A missing key yields "".
     */
    public String PrefGet(String key) {
String s="";
SharedPreferences sh = this.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
s = sh.getString(key, "");
if (s == null) { s = ""; }
Service.Slogg("PrefGet:" + key+"="+s, 1);
return s;
    }
/**
 * The WebView calls these methods on its own bridge thread, not on the UI thread. As an inner
 * class, it reads and writes the activity's fields directly.
 */
public class WebAppInterface {
Context mContext;
WebAppInterface(Context c) {
  mContext = c;
  }
@JavascriptInterface
public String GetSystemData() {
String pn = getApplicationContext().getPackageName();
final DisplayMetrics dm = new DisplayMetrics();
getWindowManager().getDefaultDisplay().getMetrics(dm);
return dm.heightPixels+";"+dm.widthPixels+";"+pn+";Android;"+Version+";"+AndroidVersion+";"+SDcard+";"+"index.htm"+";"+DeviceId+";"+USERNAME;
  }
@JavascriptInterface
public String GetSystemData1() {
  return IntBaseDir +"<br>"+ baseDir +"<br>"+ SDcard;
  }
@JavascriptInterface
public String GetSystemID(String user,String addxx,String addyy) {
AppName = "MEINWOMOapp8:"+getPackageName()+":"+user+":"+DeviceId+addxx;
if(addyy != "") { DeviceId = DeviceId + addyy; }
USERNAME = user;
userAgent = String.format("%s [%s/%s]",webSettings.getUserAgentString(), AppName, Version);
Service.Slogg(userAgent, 0);
webSettings.setUserAgentString(userAgent);
return getPackageName()+ ":" + user + ":" + DeviceId;
  }
@JavascriptInterface
public void Message(String text) {
 Toast.makeText(mContext,"------" + text,Toast.LENGTH_LONG).show();
}
@JavascriptInterface
public String SendLogg(int reset) {
return DbFuncs.SendLogg+"<hr>"+DbFree.DbLogg;
}
@JavascriptInterface
public void Logg(String msg,int lvl) {
  Service.Slogg(msg, lvl);
}
@JavascriptInterface
public String GetBaseDir(String addDir) {
String fname;
 if (addDir.length()==0)
  { fname = IntBaseDir+"/Android/data/"+getPackageName(); } else { fname = IntBaseDir+addDir; }
if (ShowMessage == 1) { SendMessage("BaseDir="+ fname); }
  return fname;
  }
@JavascriptInterface
public String IntBaseDir(int info) {
   if (info == 1) { return IntBaseDir + "/Android/data/" + getPackageName(); }
if (info == 2) { getPackageName(); }
   return IntBaseDir;
  }
@JavascriptInterface
public String SetBaseDir(String basedir) {
String fname;
if ("".equals(basedir)) { fname = IntBaseDir+"/Android/data/"+getPackageName(); } else { fname = basedir; }
// Service.BaseDir receives the requested folder before the write test, even when baseDir later
// falls back to the root.
Service.BaseDir = fname;
Service.Slogg("Basisordner=" + fname, 1);
String retcode = FileFuncs.WriteFile(fname+"/calbenex-sos", "WriteTest.dat", "-----WriteTest-----");
String data = FileFuncs.ReadFromFile(fname+"/calbenex-sos", "WriteTest.dat");
String ret="R\u00fcckgabe="+data+" ["+retcode+"]";
String inf="";
if ("".equals(data)) { 
 baseDir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
 currentPhotoPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
  Service.Slogg("currentPhotoPath1: " + currentPhotoPath, 1);
inf = "Ordner hat keine Schreibrechte es wird weiterhin Intern calbenex-sos und calbenex-db verwendet";
} else { 
 baseDir = fname; 
 currentPhotoPath = baseDir + "/camera"; 
Service.Slogg("currentPhotoPath2: "+currentPhotoPath, 1);
inf = "Ordner wurde als Speicherordner \u00fcbernommen";
}
File wwwMemox = new File(baseDir + "/calbenex-db");
wwwMemox.mkdirs();
FileFuncs.Interface(mContext, baseDir);
Service.Interface(mContext, baseDir);
Service.Slogg("-----> CALBENEX.maps "+Version+" [" + AppStart + "] "+AppStartIntent, 0);
Service.Slogg("-----> [ShareData] " + ShareData, 0);
Service.Slogg("-----> [ShareImage] " + ShareImage, 0);
Service.Interface1();
FileFuncs.Interface1();
DbFuncs.Interface(mContext, baseDir);
DbFree.Interface(mContext,baseDir);
DbFree.DbOpen(baseDir, "calbenex");
ret = ret+"::"+"BasisOrdner="+baseDir+"::"+"Message="+inf;
SetDataKey("baseDir", baseDir);
return ret; 
  }
@JavascriptInterface
public void History(String comm) {
  // Any command text containing "endapp" closes the activity.
  int i=comm.indexOf("endapp");
  if(i>-1) { SendMessage("App will be finished");
  finish(); }
  }
@JavascriptInterface
public String GetMessage() {
String x=DbFuncs.RecStart+"|"+DbFuncs.Message.length();
if (ShowMessage == 1) { SendMessage(x); }
  return DbFuncs.RecStart+"|"+DbFuncs.Message; }
@JavascriptInterface
public void JsBackFunc(String fkt,String msg) {
  Service.Slogg(fkt + " wird aufgerufen mit: " + msg, 2);
  // Bridge methods run off the UI thread and WebView calls must run on it, so the load is posted.
  runOnUiThread(() -> webView.loadUrl( "javascript:"+fkt+"("+jsLiteral(msg)+");" ));
		}
@JavascriptInterface
public String GetDownload() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
  }
@JavascriptInterface
public String BinOnline() {
  return OnlineCheck();
  }
@JavascriptInterface
public String getStorageDirs() {
    String ot = "";

    File[] files = mContext.getExternalFilesDirs(null);



    if (files == null) {
if (ShowMessage == 1) { SendMessage("Ergebniss getExternalFilesDirs = null"); }
        return baseDir+CR; }
    for(int i = 0; i<files.length; i++){
String pfad="";
        File f = files[i];
        if(f != null){
            String path = f.getAbsolutePath();
        pfad = path+CR;
        ot=ot+pfad;
        }
    }
return ot;
  }
@JavascriptInterface
public void AppSetting() {
       AppSettings();
       }
@JavascriptInterface
public String SDdata(String pfad) {
    StatFs statFs = new StatFs(pfad);
    long bu = statFs.getBlockSizeLong();
    long Free = statFs.getFreeBlocksLong();
    long Usable = statFs.getAvailableBytes();
    long Total = statFs.getTotalBytes();
    String data = bu + ";" + Free + ";" + Usable + ";" + Total + ";";
    return data;
}
@JavascriptInterface
public String GetDevice() {
  return DeviceData;
  }
@JavascriptInterface
public String SendNotify(String title,String text,String addi) {
Service.Slogg("Notify1: " + title + ":" + addi, 1);
Notification(title,text,addi);
return ""+notificationId;
}
@JavascriptInterface
public void ClearNotify(String id) {
  if (id.length()>0) {
    int x = Integer.parseInt(id); 
    ClearNotification(x);
    Service.Slogg("ClearNotify: " + x, 1);
  }
}
@JavascriptInterface
public void ClearAllNotify() {
// Covers every id this instance has issued, since the counter only grows; a new activity instance
// starts counting from 1 again.
for (int i = 1; i <= notificationId; i++) { ClearNotification(i); }
Service.Slogg("ClearAllNotify: ok", 1);
}
@JavascriptInterface
public String BildAusGalerie() {
  ImageChooser="start";
Intent chooseFile;
chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
chooseFile.setType("image/jpg");
startActivityForResult(chooseFile, FILECHOOSER_RESULTCODE);
  return "";
  }
@JavascriptInterface
public String BildAusCamera0() {
Service.Slogg("camera:1", 3);
photoURI = null;
Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
Service.Slogg("camera:2", 3);
startActivityForResult(intent, CAMERA_RESULTCODE);
  return "GETcamera";
  }
@JavascriptInterface
public String BildAusCamera() {
    dispatchTakePictureIntent();
  return "";
  }
@JavascriptInterface
public void URLinBrowser(String url) {
Toast.makeText(MainActivity.this,"URL-Aufruf:"+url,Toast.LENGTH_LONG).show();
				Uri uri = Uri.parse(url);
				Intent browse = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(browse);
}
@JavascriptInterface
public String getPictureExif0(String x) {
String attr = "";
Service.Slogg("getexif from:"+x, 1);
Uri uri = Uri.parse(x);
  	attr = x + "|<!>";
Service.Slogg("getexif Uri:"+uri, 1);
    attr = getExif(uri,attr);
Service.Slogg("getexif="+attr, 1);
return attr;
        }
@JavascriptInterface
public String getPictureExif(String x) {
Service.Slogg("Start getexif: " + x, 1);
File fn = new File(x);
String attr = "";
    attr = x + "|<!>";
try {
ExifInterface exif = new ExifInterface(fn);
String tempTag;
	tempTag = exif.getAttribute("Orientation");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLatitude");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLatitudeRef");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLongitude");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSLongitudeRef");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("DateTime");
	attr = attr + tempTag +"<!>";
	tempTag = exif.getAttribute("GPSDateStamp");
	attr = attr + tempTag +"<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
	attr = attr + "<!>";
Service.Slogg("exif beendet: "+attr, 1);
        } catch (Exception e) {
attr = "NOexif" + "<!>";
        }
return attr;
}
@JavascriptInterface
public String GetWritePath() {
    // The picked tree arrives in onActivityResult under request code 42.
    Intent intent = new Intent(ACTION_OPEN_DOCUMENT_TREE);
BaseDirChooser="neu";
startActivityForResult(intent, 42);
  return "";
  }

@JavascriptInterface
public void Teilen(String content) {
		Intent sendIntent = new Intent();
sendIntent.setAction(Intent.ACTION_SEND);
sendIntent.putExtra(Intent.EXTRA_TEXT, content);
sendIntent.setType("text/plain");
		// If no app can receive plain-text shares, nothing happens.
		if (sendIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(sendIntent);
		}
}
@JavascriptInterface
public String getPlain() {
  return ShareData;
  }
@JavascriptInterface
public String getImage() {
  return ShareImage;
  }
@JavascriptInterface
public String getNotify() {
  return ShareNotify;
  }
@JavascriptInterface
public void SavePref(String settings) {
   // Stored under the fixed key logapp8 in MySharedPref.
   PrefPut("logapp8",settings);
  }
@JavascriptInterface
public String GetPref() {
   return PrefGet("logapp8");
  }
@JavascriptInterface
public void SavePrefKey(String key, String data) {
   PrefPut(key,data);
  }
@JavascriptInterface
public String GetPrefKey(String key) {
   return PrefGet(key);
  }
@JavascriptInterface
public String ListPrefKeys() {
    String text = "";
    SharedPreferences prefs = getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
    Map<String,?> keys = prefs.getAll();
    for(Map.Entry<String,?> entry : keys.entrySet()){
        text = text +entry.getKey() + "<" + entry.getValue().getClass().getSimpleName() +"> =  " + entry.getValue().toString() +"<br>";
    }
return text;
}
@JavascriptInterface
public void WriteKey(String key,String value) {
		if (DataKeys.get(key) != null) { DataKeys.remove(key); }
		DataKeys.put(key,value);
}
@JavascriptInterface
public String ReadKey(String key) {
return DataKeys.get(key);
}
@JavascriptInterface
public String KeyList() {
 Map<String, String> treeMap = new TreeMap<String, String>();
  treeMap.putAll(DataKeys);
String list="";
for (Map.Entry<String, String> entry : treeMap.entrySet()) {
 list=list+entry.getKey()+"=="+entry.getValue()+"\n";
}
return list;
}
@JavascriptInterface
public String ReadFromAsset(String fileName) {
      String returnString="";
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open(fileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            returnString = new String(buffer);
        } catch (IOException e) {
        }
    return returnString;
}

@JavascriptInterface
public String CheckWrite(String ShowIn) {
	return FileFuncs.CheckWrite(ShowIn);
}
@JavascriptInterface
public String ReadFromFile(String path,String fname) {
	// Relative to baseDir, joined with "/"; the methods from DeleteFile on, and the "1" variants,
	// take the path exactly as given.
	return FileFuncs.ReadFromFile(baseDir+"/"+path,fname);
}
@JavascriptInterface
 public String WriteToFile(String path,String fname,String content) {
	return FileFuncs.WriteFile(baseDir+"/"+path,fname,content);
}
@JavascriptInterface
 public String DeleteFile(String path,String fname) {
	return FileFuncs.DeleteFile(path,fname);
}
@JavascriptInterface
 public String GetFileDatum(String path,String fname) {
	return FileFuncs.GetFileDatum(path,fname);
}
@JavascriptInterface
 public String RenameFile(String path,String fnameOld,String fnameNew) {
	return FileFuncs.RenameFile(path,fnameOld,fnameNew);
}
@JavascriptInterface
 public String DirectoryContent(String path) {
	return FileFuncs.DirectoryListe(path);
}
@JavascriptInterface
 public String WriteToIso(String path,String fname,String content) {
	return FileFuncs.WriteIso(path,fname,content);
}
@JavascriptInterface
public String ReadFromIso(String path,String fname) {
	return FileFuncs.ReadIso(path,fname);
}
@JavascriptInterface
 public String MkDir(String path) {
	return FileFuncs.MkDir(path);
}
@JavascriptInterface
public String FileCopy(String pfad1, String pfad2) {
	return FileFuncs.FileCopy(pfad1, pfad2);
}


@JavascriptInterface
public String ReadFromFile1(String path,String fname) {
	return FileFuncs.ReadFromFile(path,fname);
}
@JavascriptInterface
 public String WriteToFile1(String path,String fname,String content) {
	return FileFuncs.WriteFile(path,fname,content);
}
@JavascriptInterface
 public String DeleteFile1(String path,String fname) {
	return FileFuncs.DeleteFile(path,fname);
}
@JavascriptInterface
public String ReadDatabase(String table,long id) {
	return DbFuncs.TilesDbRead(baseDir,table,id);
}
@JavascriptInterface
public String AppendDatabase(String table,String name,String data) {
	String result = DbFuncs.TilesDbAppend(baseDir,table,name,data);
DbFuncs.Logg(name+":AppendDb="+result);
	if(result.indexOf("error") > -1) {
		String dir = "/calbenex-db/";
		String[] pfad = name.split("/");
		DbFuncs.Logg(name+":AppendDbFile="+table);
result = FileFuncs.WriteFile(baseDir + dir + table + "_files"+"/"+pfad[0],pfad[1]+".mwd",data);
	}
return result;
}
@JavascriptInterface
public String AddTileDatabase(int zoom,String key,String data) {
	DbFuncs.Logg(key + ":AddTile");
	String table = "Tiles" + zoom;
	if (DbFuncs.LoadZoom[zoom] != true) {
		DbFuncs.Logg(zoom+":HeaderLoad");
		ReadHeader(zoom);
	}
	String ekey = zoom + "/" + key;
	Long x = DbFuncs.KeyMap.get(ekey);
	DbFuncs.Logg(ekey + ":KeyMap" + x);
	if (x != null && x != -9) { return "error exist : " + x; }
	String y = AppendDatabase(table,key,data);
	return y;
}
@JavascriptInterface
public String RemoveTileDatabase(int zoom) {
	return DbFuncs.TilesDeleteHeader(baseDir,zoom);
}
@JavascriptInterface
public String ReadDatabaseHeader(String table) {
  DbFuncs.Logg(baseDir+"/calbenex-db/"+table+".p");
	return FileFuncs.ReadFromFile(baseDir+"/calbenex-db/",table+".p");
}
@JavascriptInterface
public String ReadHeader(int zoom) {
	return DbFuncs.TilesReadHeader(baseDir,zoom);
}
@JavascriptInterface
public String GetDatabaseKey(int zoom,String name) {
// A key that is not found reads as the text null.
if (DbFuncs.LoadZoom[zoom] != true) { ReadHeader(zoom); }
	return ""+DbFuncs.TilesDbReadDbKey(zoom + "/" + name);
}
@JavascriptInterface
public String TilesDbDeleteKey(int zoom,String name) {
	String table = "Tiles" + zoom;
if (DbFuncs.LoadZoom[zoom] != true) { ReadHeader(zoom); }
	return DbFuncs.TilesDbDeleteKey(baseDir,table,zoom,name);
}
 @JavascriptInterface
public String ReadDatabaseKey(int zoom,String key) {
if (DbFuncs.LoadZoom[zoom] != true) { DbFuncs.Logg(zoom+":HeaderLoad");
ReadHeader(zoom); }
	String table = "Tiles" + zoom;
String[] pfad = key.split("/");
String xy;
String ekey = zoom + "/" + key;
String dir = "/calbenex-db/";
Long start = DbFuncs.TilesDbReadDbKey(ekey);
				if ( start != null && start != -1 && start != -2 ) {
DbFuncs.Logg(zoom+","+ekey+":Db");
	xy = DbFuncs.TilesDbRead(baseDir,table,start);
					return xy; } else
				{
xy=FileFuncs.ReadFromFile(baseDir + dir + table + "_files",pfad[0]+"_"+pfad[1]+".mwd");
if (xy.length()>30) { return pfad[0]+"/"+pfad[1]+".|."+xy; } else {
xy=FileFuncs.ReadFromFile(baseDir + dir + table + "_files"+"/"+pfad[0],pfad[1]+".mwd");
DbFuncs.Logg(zoom+","+ekey+":file:"+xy.length());
if (xy.length()>30) { return pfad[0]+"/"+pfad[1]+".|."+xy; } else { return ""; } }
				}
}

@JavascriptInterface
public String DbOpen() {
return DbFree.DbOpen(baseDir,"calbenex");
}

@JavascriptInterface
public String DbWrite(String table,String name,String data) {
return DbFree.DbWrite(table,name,data);
}
@JavascriptInterface
public String DbRead(String key) {
return DbFree.DbRead(key);
}
@JavascriptInterface
public String DbDelete(String key) {
return DbFree.DbDelete(key);
}
@JavascriptInterface
public String DbHeader(String key) {
// Returns the header list as last loaded; DbReadHeader reloads it first.
return DbFree.HeaderList;
}
@JavascriptInterface
public String DbGetDate(String keylist) {
return DbFree.DbGetDate(keylist);
}
@JavascriptInterface
public String DbSearch(String keylist) {
return DbFree.DbSearch(keylist);
}
@JavascriptInterface
public void LogFlag(int flag) {
// Sets the static flag on Service for every later log call.
Service.LogFlag=flag;
}
@JavascriptInterface
public String HashList() {
return DbFree.HashList();
}
@JavascriptInterface
public String DbReadHeader() {
DbFree.DbReadHeader();
return DbFree.HeaderList;
}
@JavascriptInterface
public String AllDirs() {
String ot="";
return ot;
}
@JavascriptInterface
public String GetExec(String pfad) throws IOException {
    return "";
}
}
public class GeoWebChromeClient extends WebChromeClient {
@Override
public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      callback.invoke(origin, true, false);
    }	
    // function for Javascript confirm()
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(myApp)
    .setTitle("CALBENEX SOSeasy")
    .setMessage(message)
    .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            })
            .setNegativeButton(android.R.string.cancel, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                 }
            })
       .create()
       .show();
        return true;
    };	
}
}
