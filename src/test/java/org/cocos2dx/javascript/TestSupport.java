/*
 * Helpers shared by the tests and the Example runner. launch starts AppActivity the way the host
 * does and empties the bridge's recorded scripts first, so script counts start from zero for each
 * launch; awaitScript relies on that count. installPlayStore makes the Play Store package and its
 * install-referrer service visible, so a bind to that service gets a binder answering the given
 * details.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.PlayStoreReferrerBinder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// 测试与示例共用：像宿主一样启动 AppActivity，等待引擎收到的脚本
public class TestSupport {

    public static AppActivity launch(Intent intent) {
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        // setup() drives the activity through creation up to resumed and visible before it is
        // returned.
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    public static AppActivity launch() {
        return launch(new Intent());
    }

    // GL 线程上的回调是异步的：等到引擎收到 count 条脚本
    public static String awaitScript(int count) throws InterruptedException {
        // Polls at most 500 times at 20 ms, about 10 s. count is 1-based, so awaitScript(2)
        // returns scripts.get(1). If fewer scripts arrive in time, or count is 0, get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 500 && Cocos2dxJavascriptJavaBridge.scripts.size() < count; i++) {
            Thread.sleep(20);
        }
        return Cocos2dxJavascriptJavaBridge.scripts.get(count - 1);
    }

    // 像设备上装了 Play 商店一样：com.android.vending 及其安装来源服务，服务答复给定的 details
    public static void installPlayStore(Bundle details) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(83_000_000);
        // Installing the package lets package-manager lookups for com.android.vending find it.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // All three steps are needed: the service must exist, it must answer the
        // BIND_GET_INSTALL_REFERRER_SERVICE action so that resolving that action finds it, and
        // binding it must return PlayStoreReferrerBinder carrying details.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new PlayStoreReferrerBinder(details));
    }
}
