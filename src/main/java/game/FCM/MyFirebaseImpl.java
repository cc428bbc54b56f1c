/*
 * Holds the Firebase Cloud Messaging registration token and a pending view path and parameter in
 * static fields, and asks the user for the notification permission. getToken starts an
 * asynchronous fetch whose callback stores the token, so getFirebaseToken returns an empty string
 * until that callback succeeds, unless FirebaseTokenNew has been set.
 */
package game.FCM;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import game.tools;

public class MyFirebaseImpl {
    private static final String TAG = "Firebase";
    /**
     * Written only by the getToken callback here; it stays empty if the fetch fails.
     */
    public static String FirebaseToken = "";
    public static String FirebaseTokenNew = "";
    public static String viewPath = ""; // 默认路径
    public static String viewParam = ""; // 默认参数


    public static String getViewPath() {
        return viewPath;
    }

    public static String getViewParam() {
        return viewParam;
    }

    public static void resetViewPath() {
        viewPath = "";
    }

    public static void resetViewParam() {
        viewParam = "";
    }

    // 获取Firebase的token
    public static void getToken() {
        // The listener runs later, on completion, so FirebaseToken is not yet set when this method
        // returns.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure the previous token value is kept and only a warning is
                        // logged.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // Log
                        String msg = "FCM token:" + token;
                        Log.d(TAG, msg);
                        FirebaseToken = token;
                    }
                });
    }

    // 帮用户打开消息通知
    public static void requestPermissions() {
        // The request is made only while POST_NOTIFICATIONS is not granted; tools.init must have
        // run first, since the context comes from its stored activity.
        if (ContextCompat.checkSelfPermission(tools.getContext(), Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission();
        }
    }

    private static void requestNotificationPermission() {
        // 125 is the request code handed back to the activity's permission-result callback; the
        // user's answer is not read here.
        ActivityCompat.requestPermissions(tools.getContext(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 125);
    }

    public static String getFirebaseToken() {
        // A non-empty FirebaseTokenNew takes priority; TextUtils.isEmpty treats null as empty, so
        // a null value also falls back to FirebaseToken.
        if (!TextUtils.isEmpty(FirebaseTokenNew)) {
            return FirebaseTokenNew;
        }
        return FirebaseToken;
    }
}
