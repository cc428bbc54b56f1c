/*
 * Stand-in for Facebook's share dialog (the SDK needs Facebook's app or servers). show keeps what it
 * was asked to show, and prints it.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public static ShareContent shown;

    public ShareDialog(Activity activity) {
    }

    public void show(ShareContent content) {
        shown = content;
        System.out.println("Facebook ShareDialog: " + content);
    }
}
