/*
 * Checks the tools device checks: isSimulateGPS under four conditions, then isOpenVPN and
 * isOpenWifiProxy. The four conditions are a mock-location setting plus an app asking for mock
 * location, a known fake-location package, a call made through XposedBridge, and a cloned-app file
 * mapped into the process. Each condition is set up through Robolectric shadows or the process
 * itself, and the check is read before and after it.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import de.robv.android.xposed.XposedBridge;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = TestSupport.launch();
    }

    /**
     * Registers an installed package with the given requested permissions in the shadow package
     * manager.
     */
    private void installPackage(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.requestedPermissions = permissions;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void simulateGpsMockSettingNeedsAMockApp() {
        assertFalse(tools.isSimulateGPS());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        // The setting alone is not enough; it counts only once an installed app requests
        // ACCESS_MOCK_LOCATION.
        assertFalse(tools.isSimulateGPS());
        installPackage("com.example.mocker", Manifest.permission.ACCESS_MOCK_LOCATION);
        assertTrue(tools.isSimulateGPS());
    }

    @Test
    public void simulateGpsFakeLocationApp() {
        installPackage("com.lexa.fakegps");
        assertTrue(tools.isSimulateGPS());
    }

    @Test
    public void simulateGpsUnderXposed() throws Exception {
        // XposedBridge.handleHookedMethod here only calls the method, so the one difference from a
        // direct call is its frame on the stack.
        assertTrue(XposedBridge.handleHookedMethod(tools::isSimulateGPS));
    }

    @Test
    public void simulateGpsInCloningContainer() throws Exception {
        // 分身容器把其他应用私有目录下的文件映射进进程
        File file = new File(Files.createTempDirectory("clone").toFile(), "data/data/com.lbe.parallel/base.apk");
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Gives the file 4096 bytes so that the whole mapped region lies inside it.
            raf.setLength(4096);
            MappedByteBuffer mapped = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 4096);
            assertTrue(tools.isSimulateGPS());
            // invokeCleaner unmaps the buffer now instead of waiting for garbage collection, so
            // the last assert sees the mapping gone; theUnsafe is read by reflection because
            // Unsafe.getUnsafe rejects application callers.
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            ((Unsafe) field.get(null)).invokeCleaner(mapped);
        }
        assertFalse(tools.isSimulateGPS());
    }

    @Test
    public void vpnAndProxy() {
        assertFalse(tools.isOpenVPN());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        assertTrue(tools.isOpenVPN());

        assertFalse(tools.isOpenWifiProxy());
        // Proxy settings come from the http.proxyHost and http.proxyPort system properties; the
        // finally block clears them so they do not leak into other tests in the same JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        try {
            assertTrue(tools.isOpenWifiProxy());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
