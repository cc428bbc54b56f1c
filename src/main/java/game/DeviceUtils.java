/*
 * Saves images into the device's DCIM gallery, reports the app label, and tracks soft-keyboard
 * height for the game layer. Both save methods first check WRITE_EXTERNAL_STORAGE; if it is
 * missing they request it and return without saving. saveImageToGallery goes through MediaStore.
 * saveImageToGalleryByBase64 writes a file directly and then asks the media scanner to index it.
 * setupKeyboardListener stores each measured height in a static field that getKeyboardHeight
 * returns.
 */
package game;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DeviceUtils {

    private static String tag = "DeviceUtils";

    /**
     * Returns false right after asking for the permission, so the save in progress is abandoned;
     * 126 is the request code the activity's result callback receives.
     */
    private static boolean checkSelfPermission() {
        int writePermission = ContextCompat.checkSelfPermission(tools.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(tools.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 126);
            return false;
        }

        return true;
    }

    public static void saveImageToGallery(String filePath) {
        if (!checkSelfPermission())
            return;

        Log.d(tag, "saveImageToGallery 1: " + filePath);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            Log.e(tag, "图片解码失败");
            return;
        }

        ContentValues values = new ContentValues();
        // The millisecond timestamp keeps file names distinct between saves.
        String fileName = "rummy_" + System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        try {
            // From Android 10 the item is placed by a relative DCIM path; earlier versions need
            // the absolute file path in DATA instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            } else {
                values.put(MediaStore.Images.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + fileName);
            }

            // Creates the gallery entry first; the image bytes are then written into it through
            // the returned URI.
            Uri uri = tools.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Log.e(tag, "Uri 插入失败");
                return;
            }

            try (OutputStream out = tools.getContext().getContentResolver().openOutputStream(uri)) {
                if (out == null) {
                    Log.e(tag, "输出流为空");
                    return;
                }

                // Whatever the source format, the output is JPEG at the highest quality setting,
                // 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                Log.i(tag, "图片保存成功: " + uri);
            } catch (IOException e) {
                Log.e(tag, "写入失败: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(tag, "异常: " + e.getMessage());
        } finally {
            // Also runs after the early returns inside the try, so the decoded bitmap is released
            // on every path after decoding.
            bitmap.recycle(); // 确保回收 bitmap
        }

        Log.d(tag, "saveImageToGallery 2");
    }

    public static void saveImageToGalleryByBase64(String qrCode) {
        if (!checkSelfPermission())
            return;

        byte[] decodedString = Base64.decode(qrCode, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        try {
            // 获取相册目录
            String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
            // The fixed name means each call overwrites the previous file.
            String fileName = "rummy_QR_code.jpg";

            File file = new File(dirName, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }

            // 通知媒体库更新
            MediaScannerConnection.scanFile(tools.getContext(), new String[]{file.toString()}, null, null);

            // 输出成功信息
            String filePath = file.getAbsolutePath();
            Log.d(tag, "图片已保存到: " + filePath);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "保存图片失败: " + e.getMessage());
        }
    }

    /**
     * 获取应用名称
     */
    public static String getAppName() {
        // An empty string is returned when the package lookup fails.
        String appName = "";
        try {
            PackageManager packageManager = tools.getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    tools.getContext().getPackageName(),
                    0
            );
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Shared by the layout listener and getKeyboardHeight; stays 0 until a keyboard is first
     * detected.
     */
    private static int keyboardHeight = 0;

    /**
     * Each call adds another global layout listener, and every layout pass of the window runs it.
     */
    public static void setupKeyboardListener(Window window) {
        View decorView = window.getDecorView();

        // 监听键盘变化
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);

            int designWidth = 720;

            float screenWidth = decorView.getRootView().getWidth();
            // Scales pixels to a 720-wide design space, e.g. a screen width of 1440 gives a ratio
            // of 0.5.
            float ratioWidth = designWidth / screenWidth;
            int screen_height = decorView.getRootView().getHeight();
            // rect.bottom minus rect.top is the visible height, so the difference is the covered
            // area. For example, a root height of 2560 with a visible frame of 0 to 1560 gives
            // 1000.
            int heightDiff = screen_height - rect.bottom + rect.top;

            // 如果高度差大于 300 像素，则认为键盘已显示
            if (heightDiff > 300) {
                // 键盘已显示，按设计宽度换算高度
                keyboardHeight = (int) Math.ceil(heightDiff * (ratioWidth));

                Log.d(tag, "Keyboard height: " + keyboardHeight+","+screen_height+", "+screenWidth);
            }
        });
    }

    public static int getKeyboardHeight(){
        return keyboardHeight;
    }
}
