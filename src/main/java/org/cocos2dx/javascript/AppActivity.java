/*
 * Main Cocos2d-x activity that sets up platform helpers at launch and forwards activity callbacks
 * to them. onCreate registers itself with tools first, then reads the channel and crash-reporting
 * IDs from manifest meta-data. After that it starts the shared gps instance, adds a keyboard
 * listener and copies push-notification page data from the launch intent into MyFirebaseImpl.
 * Permission results go to CalendarUtils and the gps instance, and activity results go to
 * uploadVideo.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.hohoho.HohohoTools;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.IOException;

import game.BuglyAgent;
import game.CalendarUtils;
import game.DeviceUtils;
import game.FCM.MyFirebaseImpl;
import game.tools;
import game.util;
import game.videos.uploadVideo;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the helpers below, so code that calls tools.getContext() gets this activity.
        tools.init(this);
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.getInt gives 0 for a missing CHANNEL_ID, and getString gives null for a
            // missing CHANNEL_NAME, replacing the "" default.
            HohohoTools.mChannelId = metaData.getInt("CHANNEL_ID");
            HohohoTools.mChannelName = metaData.getString("CHANNEL_NAME");
            BuglyAgent.initSDK(this, metaData.getString("BUGLY_APPID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        util.Gps_instance().init(this);
        DeviceUtils.setupKeyboardListener(getWindow());

        // 点击推送通知启动时带的页面数据
        Intent intent = getIntent();
        // Each extra is copied only when present, so a launch without it leaves the static field
        // as it was.
        if (intent.getStringExtra("viewPath") != null) {
            MyFirebaseImpl.viewPath = intent.getStringExtra("viewPath");
        }
        if (intent.getStringExtra("viewParam") != null) {
            MyFirebaseImpl.viewParam = intent.getStringExtra("viewParam");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the base class, both helpers receive every permission result.
        CalendarUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        util.Gps_instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // An IOException while handling the returned video is logged and swallowed, so the
            // activity keeps running.
            uploadVideo.onActivityResult(requestCode, resultCode, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
