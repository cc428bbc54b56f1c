package game.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.bugly.crashreport.CrashReport;

import game.BuglyAgent;

import location.gps;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushReferrerCrashTest {

    @Test
    public void tokenAndViewReset() throws Exception {
        TestSupport.launch();
        MyFirebaseImpl.getToken();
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
        AppActivity again = TestSupport.launch();
        MyFirebaseImpl.requestPermissions();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void referrerFromPlayStore() throws Exception {
        TestSupport.launch();
        ShadowLooper.idleMainLooper();
        assertEquals("", gps.getGoogleReferrerStr());

        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=facebook&utm_campaign=diwali");
        details.putLong("referrer_click_timestamp_seconds", 1_760_000_000L);
        details.putLong("install_begin_timestamp_seconds", 1_760_000_100L);
        details.putBoolean("google_play_instant", false);
        TestSupport.installPlayStore(details);
        TestSupport.launch();
        ShadowLooper.idleMainLooper();
        JSONObject referrer = new JSONObject(gps.getGoogleReferrerStr());
        assertEquals("utm_source=facebook&utm_campaign=diwali", referrer.getString("referrerUrl"));
        assertEquals(1_760_000_000L, referrer.getLong("clickTime"));
        assertEquals(1_760_000_100L, referrer.getLong("installTime"));
        assertFalse(referrer.getBoolean("isLaunched"));
    }

    // Bugly 记录在它自己数据库 t_cr 表里的异常条数
    private static int buglyCrashRecords() {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("bugly_db_").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor records = db.rawQuery("SELECT * FROM t_cr", null)) {
            return records.getCount();
        }
    }

    @Test
    public void buglyGetsManifestAppIdAndExceptions() throws Exception {
        TestSupport.launch();
        assertEquals("rummy-bugly-app-id", CrashReport.getAppID());
        int before = buglyCrashRecords();
        BuglyAgent.postException(4, "JS", "TypeError: x is undefined", "at game.js:10");
        for (int i = 0; i < 100 && buglyCrashRecords() == before; i++) {
            Thread.sleep(50); // Bugly 在自己的线程里记录
        }
        assertEquals(before + 1, buglyCrashRecords());
    }
}
