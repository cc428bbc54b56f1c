/*
 * Opens a Facebook share dialog through one lazily created shared instance, using the activity
 * that tools.getContext() returns. When imagepath names an existing regular file, the dialog
 * shares that image. Otherwise it shares a link to path, with caption as its quote. The type
 * argument is never read.
 */
package account;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

import game.tools;

public class google {
    private static google instance;

    public static google getInstance() {
        if (instance == null) {
            instance = new google();
        }
        return instance;
    }

    // Facebook 分享：imagepath 是文件时分享图片，否则分享链接 path，caption 作为引言
    public void facebookShareDialog(String type, final String path, final String caption, final String imagepath) {
        final Activity activity = tools.getContext();
        // The dialog is built and shown on the activity's UI thread, so this method returns before
        // the dialog appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareDialog shareDialog = new ShareDialog(activity);
                // A null imagepath, a directory or a missing file falls through to link sharing.
                if (imagepath != null && new File(imagepath).isFile()) {
                    SharePhoto photo = new SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(imagepath)).build();
                    shareDialog.show(new SharePhotoContent.Builder().addPhoto(photo).build());
                } else {
                    shareDialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(path)).setQuote(caption).build());
                }
            }
        });
    }
}
