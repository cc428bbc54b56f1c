/*
 * Runner that fills the device data the game reads (a random ANDROID_ID, the calendar provider, a
 * Play Store install referrer of "utm_source=example"), launches AppActivity, and then plays a
 * list of static calls taken from the "calls" system property or a default list. Each call
 * "pkg.Class.method(a,b)" is split into class, method and string arguments, resolved by
 * reflection, and printed as "call = result". The main looper is idled after launch and after each
 * call, so work posted to the main thread has run before the next call.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.provider.Settings;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Random;

/**
 * 示例：像宿主一样启动 AppActivity，再像游戏 JS（jsb.reflection.callStaticMethod）一样调用 Java 静态方法。
 * mvn -q test -Dtest=Example [-Dcalls="game.tools.copyToClipboard(abc);game.tools.getClipBoardStrNew()"]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // 设备上有的：ANDROID_ID、日历 provider、Play 商店
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // Registered under the com.android.calendar authority so content-resolver queries on that
        // authority reach the in-memory stub.
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        Bundle referrer = new Bundle();
        referrer.putString("install_referrer", "utm_source=example");
        TestSupport.installPlayStore(referrer);
        TestSupport.launch();
        ShadowLooper.idleMainLooper();

        String calls = System.getProperty("calls", "game.tools.getDeviceUUID();game.tools.getDeviceData();"
                + "game.tools.getChannelID();game.tools.getChannelName();game.DeviceUtils.getAppName()");
        for (String call : calls.split(";")) {
            // For "game.tools.copyToClipboard(abc)", name is "game.tools.copyToClipboard" and
            // inside is "abc"; the last dot then splits it into class "game.tools" and method
            // "copyToClipboard". An entry without '(' makes substring throw.
            String name = call.substring(0, call.indexOf('(')).trim();
            String inside = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
            // Empty parentheses give zero arguments, not one empty string; the -1 limit keeps
            // trailing empties, so "f(a,)" gives two arguments, "a" and "". Arguments cannot
            // contain ',' or ';' because both are used for splitting.
            String[] args = inside.isEmpty() ? new String[0] : inside.split(",", -1);
            System.out.println(call.trim() + " = " + callStaticMethod(name.substring(0, name.lastIndexOf('.')), name.substring(name.lastIndexOf('.') + 1), args));
            ShadowLooper.idleMainLooper();
        }
        // This is a fixed wait: nothing checks how many scripts arrived, unlike
        // TestSupport.awaitScript.
        Thread.sleep(500); // GL 线程上的回调
    }

    // 按名字和参数个数找静态方法，参数按它的类型转换
    private static Object callStaticMethod(String className, String methodName, String[] args) throws Exception {
        // getMethods lists only public methods, including inherited ones; the first match on name
        // and argument count wins, so same-arity overloads resolve to whichever reflection lists
        // first.
        for (Method method : Class.forName(className).getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(methodName) || types.length != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                String arg = args[i].trim();
                // Only int, long and boolean parameters are converted; any other type gets the
                // String. Integer.valueOf("abc") throws NumberFormatException, and Boolean.valueOf
                // gives false for anything but "true", ignoring case.
                values[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == long.class ? Long.valueOf(arg)
                        : types[i] == boolean.class ? Boolean.valueOf(arg) : arg;
            }
            // The null receiver works only for static methods; an instance method matched by name
            // fails here.
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
