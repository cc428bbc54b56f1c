/*
 * Checks tools.shareToPlatform for Facebook, WhatsApp, Telegram and an uninstalled app, and also
 * checks tools.shareAPPLink. Facebook content is read from ShareDialog.shown, app shares from the
 * chooser intent started for result, and the missing-app case from the script sent to the engine.
 * setUp writes an 8×8 PNG and installs only WhatsApp and Telegram.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private AppActivity activity;
    private File image;

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.launch();
        image = new File(activity.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only these two packages are installed, which is why Instagram later counts as missing.
        for (String app : new String[]{"com.whatsapp", "org.telegram.messenger"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    // 选择器里的分享 Intent
    private Intent sharedThroughChooser() {
        // Shares through apps are expected as a chooser started for result with code 54018,
        // wrapping the real send intent in EXTRA_INTENT.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(54018, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void facebookLinkAndPhoto() {
        // The fourth argument becomes the link's quote; with an empty image path, a link share is
        // built.
        tools.shareToPlatform("Facebook", "https://rummy.example/invite", "", "Join me", "");
        ShareLinkContent link = (ShareLinkContent) ShareDialog.shown;
        assertEquals(Uri.parse("https://rummy.example/invite"), link.contentUrl);
        assertEquals("Join me", link.quote);

        tools.shareToPlatform("Facebook", "https://rummy.example/invite", "", "Join me", image.getPath());
        SharePhotoContent photo = (SharePhotoContent) ShareDialog.shown;
        // A non-empty image path switches to a photo share that carries the decoded 8-pixel-wide
        // bitmap.
        assertEquals(8, photo.photos.get(0).bitmap.getWidth());
    }

    @Test
    public void whatsAppTextAndImage() {
        tools.shareToPlatform("WhatsApp", "https://rummy.example/invite", "Play Rummy", "Join me", "");
        Intent text = sharedThroughChooser();
        assertEquals("com.whatsapp", text.getPackage());
        assertEquals("text/plain", text.getType());
        // The text is the third argument, then a space, then the link.
        assertEquals("Play Rummy https://rummy.example/invite", text.getStringExtra(Intent.EXTRA_TEXT));

        tools.shareToPlatform("WhatsApp", "https://rummy.example/invite", "Play Rummy", "Join me", image.getPath());
        Intent withImage = sharedThroughChooser();
        // The image file is passed as a content uri under the org.cocos2dx.javascript authority,
        // not as a file path.
        assertEquals(Uri.parse("content://org.cocos2dx.javascript/files/share.png"), withImage.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void telegramBareNameGetsLink() {
        tools.shareToPlatform("Telegram", "rummy_club", "Play Rummy", "Join me", "");
        // A value without a scheme is taken as a Telegram name and turned into a t.me link.
        assertEquals(Uri.parse("https://t.me/rummy_club"), sharedThroughChooser().getData());
    }

    @Test
    public void missingAppReportsUninstall() throws Exception {
        tools.shareToPlatform("Instagram", "https://rummy.example/invite", "Play Rummy", "Join me", "");
        // A platform whose app is not installed answers the engine with tataShareCB('uninstall').
        assertEquals("tataShareCB('uninstall')", TestSupport.awaitScript(1));
    }

    @Test
    public void shareAppLink() {
        tools.shareAPPLink("https://rummy.example/app", "Rummy", "Share with");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link goes in the inner send intent's EXTRA_TEXT.
        assertEquals("https://rummy.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
