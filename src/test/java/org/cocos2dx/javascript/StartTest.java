/*
 * Robolectric checks of what AppActivity sets up on launch. One test passes viewPath and viewParam
 * extras in the launch intent and expects tools to hold the activity and the GooglePlay channel,
 * and MyFirebaseImpl to hold those extras. The other sets ANDROID_ID and checks the device id,
 * device data, package name and app name that tools and DeviceUtils report.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import game.DeviceUtils;
import game.FCM.MyFirebaseImpl;
import game.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchJoinsToolsChannelAndNotificationData() {
        AppActivity activity = TestSupport.launch(new Intent().putExtra("viewPath", "club").putExtra("viewParam", "id=7"));
        assertEquals(activity, tools.getContext());
        assertEquals(1001, tools.getChannelID());
        assertEquals("GooglePlay", tools.getChannelName());
        assertEquals("club", MyFirebaseImpl.getViewPath());
        assertEquals("id=7", MyFirebaseImpl.getViewParam());
    }

    @Test
    public void deviceIdentity() {
        AppActivity activity = TestSupport.launch();
        // ANDROID_ID is set after launch but before the first getDeviceUUID, so that first call
        // picks up "a1b2c3d4".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        String uuid = tools.getDeviceUUID();
        // 没有 Google Play 服务：ANDROID_ID + SERIAL
        assertEquals("a1b2c3d4" + Build.SERIAL, uuid);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        // After ANDROID_ID changes, the id is still the first one, so getDeviceUUID keeps the
        // value it first produced.
        assertEquals(uuid, tools.getDeviceUUID());
        assertEquals(Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE, tools.getDeviceData());
        assertEquals("org.cocos2dx.javascript", tools.getPackageName());
        assertEquals("Rummy", DeviceUtils.getAppName());
    }
}
