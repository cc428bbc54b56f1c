/*
 * Checks how NetworkUtils and tools report connectivity to the game engine. Network callbacks and
 * signal changes turn into window.networkStateCB scripts only while the phone state listener is
 * running. The strength getters return a level as a string, or -1 when that transport is
 * disconnected. setUp gives every test a wifi RSSI of -50 and a mobile signal level of 3.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private AppActivity activity;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        activity = TestSupport.launch();
        connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Level 3 is the mobile value later expected in the 'mobile', '3' script.
        signal(3);
    }

    // 手机信号强度等级
    private void signal(int level) {
        // A new SignalStrength set here reaches a running phone state listener, as the signal(2)
        // step shows.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength() {
            @Override
            public int getLevel() {
                return level;
            }
        });
    }

    private void connected(int type, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Subtype 0 and available true; only the connected state varies.
        connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    @Test
    public void networkChangesReachEngineWhileListening() throws Exception {
        // Stops any listener first so that the test starts with none running.
        NetworkUtils.stopPhoneStateListener();
        NetworkUtils.networkListener();
        // The callback that networkListener registered, driven by hand below.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(7);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivity.setNetworkCapabilities(wifi, capabilities);

        callback.onAvailable(wifi); // 还没有 phoneStateListener：不通知
        NetworkUtils.phoneStateListener();
        ShadowLooper.idleMainLooper();
        callback.onAvailable(wifi);
        // With an RSSI of -50, the wifi level is reported as 4.
        assertEquals("window.networkStateCB('wifi', '4');", TestSupport.awaitScript(1));
        callback.onLost(wifi);
        // After wifi is lost, the report falls back to mobile at level 3.
        assertEquals("window.networkStateCB('mobile', '3');", TestSupport.awaitScript(2));
        signal(2);
        assertEquals("window.networkStateCB('mobile', '2');", TestSupport.awaitScript(3));

        NetworkUtils.stopPhoneStateListener();
        callback.onAvailable(wifi);
        signal(1);
        // Once stopped, neither the network callback nor the signal change may post a script, so
        // after waiting 200 ms the count is still the three above.
        Thread.sleep(200);
        assertEquals(3, Cocos2dxJavascriptJavaBridge.scripts.size());
    }

    @Test
    public void strengthOrMinusOne() {
        connected(ConnectivityManager.TYPE_WIFI, true);
        connected(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("4", tools.getWifiStrength());
        assertEquals("3", tools.getMobileStrength());
        connected(ConnectivityManager.TYPE_WIFI, false);
        connected(ConnectivityManager.TYPE_MOBILE, false);
        // Disconnected transports report -1 instead of a level.
        assertEquals("-1", tools.getWifiStrength());
        assertEquals("-1", tools.getMobileStrength());
    }
}
