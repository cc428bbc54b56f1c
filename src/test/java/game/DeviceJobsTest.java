/*
 * Covers the tools and DeviceUtils jobs that touch the device: reading and writing the clipboard,
 * screen orientation and vibration, saving images to the gallery from a file path or from base64,
 * and measuring the soft keyboard height. Each result is read back from the Android service, the
 * MediaStore or the file system that Robolectric simulates.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = TestSupport.launch();
    }

    @Test
    public void clipboard() {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // An empty clipboard reads as an empty string, both directly and through clipBoardGetStr
        // after clipBoardRefresh.
        assertEquals("", tools.getClipBoardStrNew());
        tools.clipBoardRefresh();
        assertEquals("", tools.clipBoardGetStr());

        tools.copyToClipboard("RUMMY-INVITE-42");
        assertEquals("RUMMY-INVITE-42", tools.getClipBoardStrNew());
        // clipBoardGetStr is only checked right after clipBoardRefresh, so the refreshed value
        // must match the newly copied text.
        tools.clipBoardRefresh();
        assertEquals("RUMMY-INVITE-42", tools.clipBoardGetStr());
    }

    @Test
    public void screenAndVibration() {
        // true selects sensor landscape, and false selects fixed portrait.
        tools.screenRotate(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        tools.screenRotate(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        tools.vibratorStart(300);
        // The shadow vibrator records the duration that was passed, in milliseconds.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    private int galleryImages() {
        // Counts every row in external images, the collection that the saves are checked against.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void gallery() throws Exception {
        File image = new File(activity.getFilesDir(), "qr.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without WRITE_EXTERNAL_STORAGE, the save only requests the permission with code 126 and
        // adds no row.
        DeviceUtils.saveImageToGallery(image.getPath());
        assertEquals(126, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, galleryImages());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceUtils.saveImageToGallery(image.getPath());
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The PNG source is stored as a JPEG under the DCIM relative path.
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_DCIM));
        }
        // 像设备一样：不是图片的文件解不出 Bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(activity.getFilesDir(), "notes.png");
        Files.write(text.toPath(), "not an image".getBytes());
        DeviceUtils.saveImageToGallery(text.getPath());
        // The undecodable file adds no row, so the count stays at the one from the granted save.
        assertEquals(1, galleryImages());

        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Created up front so that the check on the written file does not depend on the save
        // creating DCIM.
        dcim.mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        DeviceUtils.saveImageToGalleryByBase64(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        // The base64 save writes rummy_QR_code.jpg straight into the public DCIM folder; a
        // non-empty file shows that the image bytes were written.
        assertTrue(new File(dcim, "rummy_QR_code.jpg").length() > 0);
    }

    @Test
    public void keyboardHeightInDesignUnits() {
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        // 屏幕宽 360：720 宽的设计单位是像素的两倍
        decor.layout(0, 0, 360, visible.height() + 400);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // 400 px of hidden height, times two, gives 800.
        assertEquals(800, DeviceUtils.getKeyboardHeight());
        // 高度差不到 300 像素：不算键盘
        decor.layout(0, 0, 360, visible.height() + 200);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // The value from the previous layout is kept, so it is still 800.
        assertEquals(800, DeviceUtils.getKeyboardHeight());
    }
}
