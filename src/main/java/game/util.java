/*
 * Groups static checks a game can use to spot a faked location or an altered network or runtime:
 * VPN transport on the active network, a system HTTP proxy, the mock-location setting, other apps
 * asking for mock-location permission, known fake-GPS packages, other apps' data mapped into this
 * process, and Xposed classes on the call stack. Each check returns a boolean. The advertising-ID
 * lookup instead passes its exceptions to the caller. It also holds the single shared gps instance
 * used by AppActivity.
 */
package game;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import location.gps;

public class util {
    // 常见的虚拟定位软件
    private static final String[] FAKE_GPS_PACKAGES = {
            "com.lexa.fakegps",
            "com.incorporateapps.fakegps.fre",
            "com.blogspot.newapphorizons.fakegps",
            "com.theappninjas.gpsjoystick",
            "com.rosteam.gpsemulator",
    };
    // 其他应用的私有数据目录
    private static final Pattern APP_DATA_DIR = Pattern.compile("/data/(?:data|user/\\d+)/([^/\\s]+)/");
    /**
     * Created on first use under the class lock in Gps_instance, then reused by every caller.
     */
    private static gps gpsInstance;

    public interface GPS_Interface {
        void UpdateLocation(Location location);

        void UpdateStatus(String provider, int status, Bundle extras);

        void UpdateGPSProviderStatus(int gpsStatus);
    }

    public static synchronized gps Gps_instance() {
        if (gpsInstance == null) {
            gpsInstance = new gps();
        }
        return gpsInstance;
    }

    // Google 广告ID，没有 Google Play 服务时抛出异常
    public static String getGoogleAttributionID(Context context) throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    public static boolean isOpenVPN(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Null capabilities, as when there is no usable active network, count as no VPN.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static boolean isOpenWifiProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        // Both JVM proxy properties must be non-empty and the port must not be "-1". For example,
        // any host with port 8888 returns true, while the same host with port -1 returns false.
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port) && !"-1".equals(port);
    }

    public static boolean isMockSettingsON(Context context) {
        String mock = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // The setting is stored as a string, and only null or "0" read as off, so "1" returns
        // true.
        return mock != null && !"0".equals(mock);
    }

    public static boolean areThereMockPermissionApps(Context context) {
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // This app's own package is skipped, so its own permissions never count, and packages
            // that request no permissions are passed over.
            if (info.requestedPermissions == null || info.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (String permission : info.requestedPermissions) {
                if (Manifest.permission.ACCESS_MOCK_LOCATION.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 多开/分身容器：进程映射了其他应用私有目录下的文件
    public static boolean isRunInVirtual() {
        String packageName = tools.getContext().getPackageName();
        // Each line of /proc/self/maps names a file mapped into this process. A line containing
        // /data/user/10/com.other.app/ captures com.other.app, which differs from this package, so
        // the method returns true. Paths outside /data/data or /data/user/N never match.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = APP_DATA_DIR.matcher(line);
                if (matcher.find() && !matcher.group(1).equals(packageName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // If the maps file cannot be read, the check reports false.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean checkPkg(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String pkg : FAKE_GPS_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the return means that listed app is present.
                packageManager.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    // Xposed 框架：调用栈中出现 XposedBridge
    public static boolean check() {
        // A new Throwable captures the current call stack, and any frame whose class lies in the
        // de.robv.android.xposed package makes the check true.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().startsWith("de.robv.android.xposed.")) {
                return true;
            }
        }
        return false;
    }
}
