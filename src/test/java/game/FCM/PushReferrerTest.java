/*
 * Launches AppActivity and checks three start-up services. The first is MyFirebaseImpl's Firebase
 * token and its resettable view path and parameter. The second is the notification permission
 * request, made only when that permission is missing. The third is the Play Store install
 * referrer, which gps exposes as a JSON string. Idling the main looper lets asynchronous results
 * land before they are read.
 */
package game.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import location.gps;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushReferrerTest {

    @Test
    public void tokenAndViewReset() throws Exception {
        TestSupport.launch();
        MyFirebaseImpl.getToken();
        // The token arrives asynchronously; idling the main looper delivers it before it is read.
        ShadowLooper.idleMainLooper();
        assertFalse(MyFirebaseImpl.getFirebaseToken().isEmpty());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), MyFirebaseImpl.getFirebaseToken());

        MyFirebaseImpl.viewPath = "club";
        MyFirebaseImpl.viewParam = "id=7";
        MyFirebaseImpl.resetViewPath();
        MyFirebaseImpl.resetViewParam();
        assertEquals("", MyFirebaseImpl.getViewPath());
        assertEquals("", MyFirebaseImpl.getViewParam());
    }

    @Test
    public void notificationPermissionAskedOnlyWhenMissing() {
        AppActivity activity = TestSupport.launch();
        MyFirebaseImpl.requestPermissions();
        assertEquals(125, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A fresh launch gives a new activity with no recorded request, so null proves that no
        // request was made once the permission is held.
        AppActivity again = TestSupport.launch();
        MyFirebaseImpl.requestPermissions();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void referrerFromPlayStore() throws Exception {
        TestSupport.launch();
        ShadowLooper.idleMainLooper();
        // With no Play Store installed, the referrer string stays empty.
        assertEquals("", gps.getGoogleReferrerStr());

        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=facebook&utm_campaign=diwali");
        details.putLong("referrer_click_timestamp_seconds", 1_760_000_000L);
        details.putLong("install_begin_timestamp_seconds", 1_760_000_100L);
        details.putBoolean("google_play_instant", false);
        TestSupport.installPlayStore(details);
        TestSupport.launch();
        ShadowLooper.idleMainLooper();
        // The bundle keys come back renamed: install_referrer becomes referrerUrl, the click and
        // install-begin seconds become clickTime and installTime, and google_play_instant becomes
        // isLaunched.
        JSONObject referrer = new JSONObject(gps.getGoogleReferrerStr());
        assertEquals("utm_source=facebook&utm_campaign=diwali", referrer.getString("referrerUrl"));
        assertEquals(1_760_000_000L, referrer.getLong("clickTime"));
        assertEquals(1_760_000_100L, referrer.getLong("installTime"));
        assertFalse(referrer.getBoolean("isLaunched"));
    }
}
