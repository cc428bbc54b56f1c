/*
 * Tracks Wi-Fi and mobile connectivity and mobile signal strength, and reports changes to the
 * game's JavaScript through window.networkStateCB. networkListener registers a connectivity
 * callback that keeps the isWifiConnect and isMobileConnect flags and reports switches between the
 * two. phoneStateListener registers a signal-strength listener on the main thread. Every report
 * passes through networkStateCB, which drops it until phoneStateListener's posted task has set
 * isStartPhoneListener, and again after stopPhoneStateListener clears it.
 */
package game;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NetworkUtils {
    /**
     * Gate for all reports to script; it is set only on the main thread once the signal listener
     * is registered.
     */
    private static boolean isStartPhoneListener = false;
    /**
     * Last known transport state; onLost uses these flags to decide which network was dropped.
     */
    private static boolean isMobileConnect = false;
    private static boolean isWifiConnect = false;
    /**
     * Kept so stopPhoneStateListener can unregister the same listener instance that was
     * registered.
     */
    public static TelephonyManager telephonyManager;
    public static SignalStrengthListener signalStrengthListener;

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }

    public static int getWifiSignalStrengthLevel(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int numberOfLevels = 5; // 将信号强度分为5个等级
        // calculateSignalLevel maps the current RSSI onto levels 0 to 4.
        int wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), numberOfLevels);
        return wifiLevel;
    }

    public static boolean isConnectedToMobileNetwork (Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
    }

    public static int getMobileSignalStrengthLevel (Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signalStrength = null;
        // getSignalStrength exists only from API 28, so older devices keep null here and the
        // method returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signalStrength = telephonyManager.getSignalStrength();
        }

        if (signalStrength == null) {
            // No signal strength available
            return 0;
        }

        int mobileLevel = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
             mobileLevel = signalStrength.getLevel();
             System.out.println("NetWork signalStrength.getLevel: "+mobileLevel);
        } else {
            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
            // 99 is the API's unknown GSM value, so the CDMA dBm reading is used instead. For
            // example, -90 dBm fails the -85 test but passes -95, giving level 2.
            if (gsmSignalStrength == 99) {
                // GSM signal strength is unknown, check CDMA levels
                int cdmaDbm = signalStrength.getCdmaDbm(); // This is in dBm
                if (cdmaDbm >= -75) mobileLevel = 4; // 信号极好
                else if (cdmaDbm >= -85) mobileLevel = 3; // 信号足够
                else if (cdmaDbm >= -95) mobileLevel = 2; // 信号一般
                else if (cdmaDbm >= -100) mobileLevel = 1; // 信号弱一点
                else mobileLevel = 0; // 无信号
            } else {
                // GSM signal strength
                if (gsmSignalStrength >= -89) mobileLevel = 4; // 信号极好
                else if (gsmSignalStrength >= -97) mobileLevel = 3; // 信号足够
                else if (gsmSignalStrength >= -103) mobileLevel = 2; // 信号一般
                else if (gsmSignalStrength >= -107) mobileLevel = 1; // 信号弱一点
                else mobileLevel = 0; // 无信号
            }
        }
        return mobileLevel;
    }

    public static void networkStateCB(Context context, String netStr, int netLevel) {
        if (!isStartPhoneListener) {
            return;
        }

        // The context must be a Cocos2dxActivity, because the script call has to run on the
        // engine's GL thread.
        Cocos2dxActivity activity = (Cocos2dxActivity) context;
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Both arguments are quoted as strings, e.g. ("wifi", 3) evaluates
                // window.networkStateCB('wifi', '3');.
                Cocos2dxJavascriptJavaBridge.evalString(String.format("window.networkStateCB('%s', '%s');", netStr, netLevel));
            }
        });
    }

    public static void wifiToMobile() {
        // Used when Wi-Fi is lost while mobile data stays connected; it reports the current mobile
        // level.
        int netLevel = getMobileSignalStrengthLevel(tools.getContext());
        networkStateCB(tools.getContext(), "mobile", netLevel);
        System.out.println("NetWork lost wifi to mobile");
    }

    public static void mobileToWifi() {
        // Used when Wi-Fi becomes the active transport; it reports the Wi-Fi level on the same 0
        // to 4 scale.
        int netLevel = getWifiSignalStrengthLevel(tools.getContext());
        networkStateCB(tools.getContext(), "wifi", netLevel);
        System.out.println("NetWork lost mobile to wifi");
    }


    public static void networkListener() {
        Activity context = tools.getContext();
        if (context == null) return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        NetworkRequest.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new NetworkRequest.Builder();
            // Requests networks with either transport, so the callback fires for both Wi-Fi and
            // cellular.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        }

        if (null == builder)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        // Wi-Fi takes precedence: once it is flagged, a later cellular
                        // availability does not set isMobileConnect.
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            isWifiConnect = true;
                            if (isStartPhoneListener) {
                                mobileToWifi();
                            }
                            System.out.println("NetWork Connected to Wi-Fi");
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            if (!isWifiConnect) {
                                isMobileConnect = true;
                                System.out.println("NetWork Connected to Mobile Data");
                            }

                        }
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    // onLost does not check which network went away. It assumes the flagged
                    // transport dropped, then asks ConnectivityManager whether the other one is
                    // connected and reports that switch. For example, with Wi-Fi flagged and
                    // mobile still up, isWifiConnect is cleared and the mobile level is sent as
                    // "mobile".
                    System.out.println("NetWork lost !!");
                    if (isWifiConnect){
                        isWifiConnect = false;
                        isMobileConnect = isConnectedToMobileNetwork(tools.getContext());
                        if (isMobileConnect) {
                            wifiToMobile();
                        }
                    } else if (isMobileConnect) {
                        isMobileConnect = false;
                        isWifiConnect = isConnectedToWifi(tools.getContext());
                        if (isWifiConnect) {
                            mobileToWifi();
                        }
                    }
                }
            });
        }
    }

    public static void phoneStateListener() {
        if (tools.getContext() == null) return;

        // The listener is created and registered inside a task posted to the main looper, so
        // isStartPhoneListener becomes true only after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                telephonyManager = (TelephonyManager) tools.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null) return;

                signalStrengthListener = new SignalStrengthListener();
                telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                isStartPhoneListener = true;
                System.out.println("NetWork start phoneStateListener");
            }
        });
    }

    public static void stopPhoneStateListener() {
        if (isStartPhoneListener) {
            isStartPhoneListener = false;
            if (telephonyManager != null && signalStrengthListener != null) {
                // An event mask of 0 unregisters the listener.
                telephonyManager.listen(signalStrengthListener, 0);
                System.out.println("NetWork stop phoneStateListener");
            }
        }
    }

    static class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int sl = 0;
            // Below API 23 getLevel is not available, and the level stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sl = signalStrength.getLevel();
            }

            updateSignalStrengthUI(sl);
        }

        private void updateSignalStrengthUI(int signalStrengthLevel) {
            // Signal updates are suppressed while Wi-Fi is flagged as connected, so script
            // receives mobile levels only when mobile is the active transport.
            if (tools.getContext() != null && !isWifiConnect) {
                networkStateCB(tools.getContext(), "mobile", signalStrengthLevel);
                System.out.println("NetWork updateSignalStrengthUI: "+signalStrengthLevel);
            }
        }
    }
}
