/*
 * Static helpers that connect the Cocos2d-x game to Android: device identity and description,
 * orientation, vibration, clipboard, sharing, signal strength and environment checks. init must be
 * called first with the activity, since most methods reach the platform through that stored
 * activity or getContext. The device ID is resolved once and kept both in SharedPreferences and in
 * a file, so later calls return the same value. Clipboard text reaches clipBoardGetStr through
 * clipBoardRefresh, which fills the cached clipText on the UI thread. Share outcomes reach the
 * script side through reportShareResult on the GL thread.
 */
package game;

import account.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.hohoho.HohohoTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class tools {
    /**
     * Set only by init; methods that use it fail with a NullPointerException if called before
     * init.
     */
    private static Activity activity;
    public static Vibrator myVibrator;
    /**
     * Created lazily on the UI thread by copyToClipboard or clipBoardRefresh and reused
     * afterwards.
     */
    private static ClipboardManager clipboard;
    // 刷新记录剪切板中的内容
    private static String clipText = "";
    /**
     * Relative path joined to external storage, or to the app's internal files directory when
     * external storage is not mounted; see GetDeviceDir.
     */
    private static final String CACHE_DIR = "aray/cache/devices";
    private static final String DEVICES_FILE_NAME = "RUMMY_GAME";

    public static void init(Activity libActivity) {
        activity = libActivity;
        myVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static Activity getContext() {
        return activity;
    }

    public static int getChannelID(){
        return HohohoTools.mChannelId;
    }

    /**
     * true allows either landscape direction following the sensor; false forces portrait.
     */
    public static void screenRotate(boolean isLand){
        int rotate = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        if (!isLand){
            rotate = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

       activity.setRequestedOrientation(rotate);
    }

    public static void vibratorStart(int milliseconds) {
        // Uses the int-millisecond overload; myVibrator is null until init runs.
        myVibrator.vibrate(milliseconds);
    }

    public static String getChannelName() {
        return HohohoTools.mChannelName;
    }

    public static String getPackageName() {
        return activity.getPackageName();
    }

    public static String getDeviceUUID() {
        String uuid = GetDeviceID(getContext());
        return uuid;
    }

    public static String getDeviceData() {
        String sys_m = get_sys_m();
        String dev_brand = get_dev_brand();
        String sys_v = get_sys_v();

        // Each part is trimmed and joined with underscores: brand "X", model "Y " and release "12"
        // give "X_Y_12".
        String terminal = dev_brand.trim()
                + "_"
                + sys_m.trim()
                + "_"
                + sys_v.trim();

        return terminal;
    }


    // 获取手机品牌
    private static String get_dev_brand() {
        // If reading the Build field throws, the empty default is returned instead; the two
        // getters below follow the same pattern.
        String brand = "";
        try {
            brand = android.os.Build.BRAND;
        } catch (Exception e) {
        }

        return brand;
    }

    // 获取系统版本
    private static String get_sys_v() {
        String sys_version = "";
        try {
            sys_version = Build.VERSION.RELEASE;
        } catch (Exception e) {
        }
        return sys_version;
    }

    // 获取终端型号
    private static String get_sys_m() {
        String sys_model = "";
        try {
            sys_model = Build.MODEL;
        } catch (Exception e) {
        }
        return sys_model;
    }

    /**
     * Takes the first source that yields an ID: the file, then SharedPreferences, then the
     * attribution ID, then ANDROID_ID plus SERIAL, and finally a random UUID; an ID found in
     * preferences or newly built is saved to both stores.
     */
    public static String GetDeviceID(Context mContext) {
        String device_id = ReadDeviceID(mContext);
        // A null result (read failure) or an empty file falls through to the preferences.
        if (device_id != null && !"".equals(device_id)) {
            return device_id;
        }
        StringBuffer sb = new StringBuffer();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("rummy_device_info", Context.MODE_PRIVATE);
        device_id = sharedPreferences.getString("rummy_device_id", "");
        if (device_id != null && !"".equals(device_id)) {
            // Found only in preferences: saving again restores the file copy as well.
            SaveDeviceID(device_id, mContext);
            return device_id;
        }
        String androidID = null;
        try {
            // Any exception here, including a null result hitting toString, leaves sb empty so the
            // next source is tried.
            String google_id = util.getGoogleAttributionID(getContext().getApplication()).toString().replace("-", "");
            sb.append(google_id);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
            }
        }
        if (sb.length() <= 0) {
            androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serial = android.os.Build.SERIAL;
            // Concatenation turns a null part into the text null; the pair is rejected only when
            // the whole value reads unknown ignoring case.
            String strID = androidID + serial;
            if (!strID.equals("")) {
                if (strID != null && !strID.toLowerCase().equals("unknown")) {
                    sb.append(strID);
                }
            }
        }

        // A value beginning with six zeros is discarded whichever source produced it, and a random
        // ID replaces it below.
        if (sb.toString().startsWith("000000")) {
            sb = new StringBuffer();
        }
        if (sb.length() <= 0) {
            // The result is "uuid" plus the 32 hex digits of a random UUID without hyphens, 36
            // characters in total; it stays stable across calls only because it is saved.
            UUID uuid = UUID.randomUUID();
            sb.append("uuid" + uuid.toString().replace("-", ""));
        }

        if (sb.length() > 0) {
            SaveDeviceID(sb.toString(), mContext);
        }

        return sb.toString();
    }

    /**
     * Returns the whole file as one string, reading one character at a time; a missing or
     * unreadable file gives null, while an empty file gives an empty string.
     */
    private static String ReadDeviceID(Context mContext) {
        File file = GetDeviceDir(mContext);
        StringBuffer sb = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            int ch = 0;
            while ((ch = br.read()) > -1) {
                sb.append((char) ch);
            }
            br.close();
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    public static void SaveDeviceID(String device_id, Context mContext) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("rummy_device_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("rummy_device_id", device_id);
        // commit writes the preferences synchronously before the file is written; file errors are
        // ignored, so the preferences copy may end up the only one.
        editor.commit();
        File file = GetDeviceDir(mContext);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(device_id);
            osw.close();
        } catch (IOException e) {
        }
    }

    /**
     * The directory is chosen from the storage state on every call, so the file's location follows
     * the mount state; mkdirs failures are ignored and the File is returned either way.
     */
    private static File GetDeviceDir(Context mContext) {
        File file;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdCardDir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);

            if (!sdCardDir.exists()) {
                sdCardDir.mkdirs();
            }

            file = new File(sdCardDir, DEVICES_FILE_NAME);
        } else {
            File sdCardDir = new File(mContext.getFilesDir(), CACHE_DIR);
            if (!sdCardDir.exists()) {
                sdCardDir.mkdirs();
            }

            file = new File(sdCardDir, DEVICES_FILE_NAME);
        }
        return file;
    }

    public static boolean isOpenVPN() {
        return util.isOpenVPN(activity);
    }

    public static boolean isOpenWifiProxy() {
        return util.isOpenWifiProxy(getContext());
    }

    public static boolean isSimulateGPS() {
        Context context = getContext();

        // Mock location settings count only together with installed apps holding mock permissions;
        // each of the remaining checks alone is enough to return true.
        if (util.isMockSettingsON(context)) {
            if (util.areThereMockPermissionApps(context)) {
                return true;
            }
        }
        if (util.isRunInVirtual()) {
            return true;
        }
        if (util.checkPkg(getContext())) {
            return true;
        }
        if (util.check()) {
            return true;
        }

        return false;
    }


    /**
     * Returns the value cached by the last completed clipBoardRefresh task, or an empty string if
     * none has finished since it was cleared.
     */
    public static String clipBoardGetStr() {
        return clipText;
    }


    @SuppressLint("ObsoleteSdkInt")
    public static void copyToClipboard(final String strInfo) {
        try {
            // The write is posted to the UI thread, so the clipboard is not yet updated when this
            // method returns, and exceptions thrown inside the task are not caught by this try.
            Runnable task = new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // API 11 and later use the content ClipboardManager cached in the static
                    // field; older releases use the deprecated text clipboard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (clipboard == null) {
                            clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        }
                        ClipData clip = ClipData.newPlainText("Copied Text", strInfo);
                        clipboard.setPrimaryClip(clip);
                    } else {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(strInfo);
                    }
                }
            };
            getContext().runOnUiThread(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first clip item synchronously on the calling thread, returning an empty string
     * when there is no clip or its first item has no text.
     */
    public static String getClipBoardStrNew() {
        String str = "";
        ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip.hasPrimaryClip()) {
            android.content.ClipData clipBoardData = clip.getPrimaryClip();
            if (clipBoardData != null && clipBoardData.getItemCount() > 0
                    && clipBoardData.getItemAt(0).getText() != null) {
                str = clipBoardData.getItemAt(0).getText().toString();
            }
        }
        System.out.println("JS Call Java getClipBoardStrNew: " + str);
        return str;
    }

    /**
     * Sends text and an optional image to a named app through ACTION_SEND; an unrecognised
     * platform leaves the package unset, so the chooser offers every app that accepts the intent.
     */
    private static void shareForWhatsApp(final String platform, final String path, final String paramurl, String caption, String imagepath) {
        String flatformStr = "";
        if (platform.equals("Twitter")) {
            flatformStr = "com.twitter.android";
        } else if (platform.equals("Instagram")) {
            flatformStr = "com.instagram.android";
        } else if (platform.equals("WhatsApp")) {
            flatformStr = "com.whatsapp";
        } else if (platform.equals("Telegram")) {
            flatformStr = "org.telegram.messenger";
        }

        // A known target that is not installed reports "uninstall" to the script side instead of
        // opening a chooser.
        if (flatformStr.length() > 0 && !isInstallApk(flatformStr)) {
            reportShareResult("uninstall");
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (flatformStr.length() > 0) {
            shareIntent.setPackage(flatformStr);
        }
        if (platform.equals("Telegram")) {
            if (path.contains("https://t.me/")) {
                Uri x = Uri.parse(path);
                shareIntent.setData(x);
            } else {
                Uri x = Uri.parse("https://t.me/" + path);
                System.out.println("字符串不包含 'https://t.me/'");
                shareIntent.setData(x);
            }
        }
        Uri uri = null;
        // If imagepath is given but names no existing file, neither an image nor a text type is
        // set.
        if (imagepath != null && !"".equals(imagepath)) {
            File file = new File(imagepath);
            if (file.exists() && file.isFile()) {
                shareIntent.setDataAndType(shareIntent.getData(), "image/*"); // setType 会清掉 Telegram 的链接

                // From API 23 the file is sent as a content URI from FileProvider, using the
                // package name as authority, with read permission granted to the receiver; older
                // releases pass a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getApplicationContext().getPackageName(),
                            file
                    );
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);//添加分享内容
                } else {
                    uri = Uri.fromFile(file);//传输图片或者文件 采用流的方式
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);//添加分享内容
                }
            }
        } else {
            shareIntent.setDataAndType(shareIntent.getData(), "text/plain");//纯文本
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
        // The text is paramurl, a space, then path: paramurl "Join" and path "abc" give "Join
        // abc".
        shareIntent.putExtra(Intent.EXTRA_TEXT, paramurl + " " + path);
        Intent intent = Intent.createChooser(shareIntent, caption);
        // Started for result with request code 54018, so the outcome comes back through the
        // activity's result callback.
        getContext().startActivityForResult(intent, 54018);
    }

    /**
     * Facebook goes through the share dialog of the google account helper; every other platform
     * name goes to shareForWhatsApp.
     */
    public static void shareToPlatform(final String platform, final String path, final String paramurl, String caption, String imagepath) {
        if (platform.equals("Facebook")) {
            google.getInstance().facebookShareDialog("share", path, caption, imagepath);
        } else {
            shareForWhatsApp(platform, path, paramurl, caption, imagepath);
        }
    }

    public static void reportShareResult(final String result) {
        ((Cocos2dxActivity) getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("tataShareCB('" + result + "')");
            }
        });
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed or not
     * visible to this app; that is the only false case.
     */
    private static boolean isInstallApk(String tag) {
        PackageManager packageManager = getContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(tag, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void shareAPPLink(String url, String title, String path) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        // Only url is shared as plain text, and path becomes the chooser title.
        Intent chooser = Intent.createChooser(sharingIntent, path);
        Context context = getContext();
        context.startActivity(chooser);
    }

    public static void clipBoardRefresh() {
        // clipText is cleared before the task is posted, so clipBoardGetStr returns empty until
        // the UI thread has run the task.
        clipText = "";
        try {
            Runnable task = new Runnable() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    if (clipboard == null) {
                        clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    }
                    if (clipboard == null) {
                        return;
                    }
                    if (!clipboard.hasPrimaryClip()) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ClipData clip = clipboard.getPrimaryClip();
                        ClipDescription desc = clip.getDescription();
                        // Only plain-text clips are cached; other MIME types leave clipText empty.
                        if (desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            if (clip.getItemAt(0) != null && clip.getItemAt(0).getText() != null) {
                                clipText = clip.getItemAt(0).getText().toString();
                            }
                        }
                    } else {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipText = (String) clipboard.getText();
                    }
                }
            };
            getContext().runOnUiThread(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "-1" when not on Wi-Fi, otherwise the level from NetworkUtils as a decimal string.
     */
    public static String getWifiStrength() {
        Activity context = getContext();
        String Wifi_strength = "-1";
        if (NetworkUtils.isConnectedToWifi(context)) {
            int strength = NetworkUtils.getWifiSignalStrengthLevel(context);
            System.out.println("NetWork WiFi signal strength: " + strength);
            Wifi_strength = strength + "";
        }
        return Wifi_strength;
    }

    /**
     * Same contract for the mobile network: "-1" when not connected to it, otherwise its level as
     * a string.
     */
    public static String getMobileStrength() {
        Activity context = getContext();
        String Mobile_strength = "-1";
        if (NetworkUtils.isConnectedToMobileNetwork(context)) {
            int strength = NetworkUtils.getMobileSignalStrengthLevel(context);
            System.out.println("NetWork Mobile signal strength: " + strength);
            Mobile_strength = strength + "";
        }
        return Mobile_strength;
    }


}
