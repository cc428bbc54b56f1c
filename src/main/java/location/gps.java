/*
 * Wraps the Android LocationManager so callers can start and stop location updates and poll the
 * latest fix as a "longitude,latitude" string. It also fetches the Play install referrer once as a
 * JSON string. init must run first: it stores the LocationManager in static state, selects the GPS
 * provider, and sets update limits of 10000 ms and 100 m. start checks permissions, pushes the
 * last known location to a gps_l listener, then registers that listener for updates. On Android M
 * and later, missing permissions are requested with code 10001, and a grant re-enters start
 * through onRequestPermissionsResult. The default MyGpsListener caches each non-null fix; a null
 * fix switches to the network provider and restarts through gps_check_enable. All fields are
 * static, so every instance shares them.
 */
package location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import game.tools;
import game.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class gps {

    private final static String GPS_LOCATION_NAME = LocationManager.GPS_PROVIDER;
    private final static String NETWORK_LOCATION_NAME = LocationManager.NETWORK_PROVIDER;
    //程序所需权限
    private static String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.INTERNET};
    /**
     * Latest non-null fix, written by MyGpsListener and read by gps_location; it stays null until
     * the first fix arrives.
     */
    private static Location mLocation   = null;
    private static LocationManager locationManager;
    private static boolean isGpsEnabled;
    private static gps_l mGPSLocation;
    /**
     * Holds "longitude,latitude" text rather than JSON, and keeps its previous value while
     * mLocation is null, so it is empty until the first fix.
     */
    private static String gpsJsonStr = "";  //位置数据
    /**
     * Provider used by start; MyGpsListener switches it to network, and only init sets it back to
     * GPS.
     */
    private static String mLocateType;
    /**
     * Minimum distance in metres and minimum time in milliseconds between updates, passed as-is to
     * requestLocationUpdates.
     */
    private static float mMinDistance;
    private static long mMinTime;
    /**
     * Remembered so the no-argument start can reuse the caller's choice after a permission grant.
     */
    private static boolean isOPenGps;

    /**
     * Codes sent to UpdateGPSProviderStatus: ENABLED and DISABLED come from provider callbacks,
     * the other three are mapped from LocationProvider status values in gps_l.
     */
    public class GPS_STATUS{
        public final static int GPS_ENABLED = 0;
        public final static int GPS_DISABLED = 1;
        public final static int GPS_OUT_OF_SERVICE = 2;
        public final static int GPS_TEMPORARILY_UNAVAILABLE = 3;
        public final static int GPS_AVAILABLE = 4;
    }

    /**
     * Must run before start, stop or gps_check_enable, since they dereference locationManager; it
     * also begins the asynchronous referrer fetch.
     */
    public void init(Activity activity){
        gps.locationManager = ((LocationManager)
                activity.getSystemService(Context.LOCATION_SERVICE));
        gps.mLocateType = GPS_LOCATION_NAME;
        isOPenGps = true;
        mMinTime = 10000;
        mMinDistance = 100;
        startGetReferrer(activity);
    }
    /**
     * 开始定位
     */
    public void start(util.GPS_Interface gps_interface,boolean is_open_gps) {
        isOPenGps = is_open_gps;
        // A new listener is made on every call; stop removes only the one held here.
        mGPSLocation = new gps_l(gps_interface);

        // On M and later, if any of the three permissions is missing, the whole array is requested
        // and start returns without registering. For example, fine denied and coarse granted still
        // yields one missing entry, so no updates start until the result callback restarts. The
        // provider-enabled check is skipped on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 缺少权限。可以在运行时提示用户启用。
            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(tools.getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }
            if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                ActivityCompat.requestPermissions(tools.getContext(), permissions, 10001);
                return;
            }
        } else {
            //低版本，不需要动态注册权限
            isGpsEnabled = locationManager.isProviderEnabled(GPS_LOCATION_NAME);
            //gps是否打开
            if (!isGpsEnabled && is_open_gps) {
                gps_setting();
                return;
            }

            // Below M, it continues only if at least one of fine or coarse location is granted.
            if (ActivityCompat.checkSelfPermission(tools.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(tools.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Delivers the cached fix immediately; it may be null, which MyGpsListener treats as the
        // cue to fall back to the network provider.
        Location locat = locationManager.getLastKnownLocation(mLocateType);
        mGPSLocation.onLocationChanged(locat);
        locationManager.requestLocationUpdates(mLocateType, mMinTime, mMinDistance, mGPSLocation);
    }

    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
        // Only request code 10001 and the first result are examined; when the request came from
        // start, that entry is ACCESS_FINE_LOCATION. A denial does nothing.
        if(grantResults != null && grantResults.length > 0)
        {
            if(requestCode == 10001)
            {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Restarts with a fresh MyGpsListener and the stored isOPenGps, so the
                    // permission checks run again.
                    start();
                }
            }
        }
    }

    public void start() {
        start(new MyGpsListener(), isOPenGps);
    }

    public void stop() {
        // Returns silently without a context or without either location permission, leaving any
        // registration in place.
        if (tools.getContext() == null) {
            return;
        }
        //如果位置权限被拒绝，则直接返回
        if (ActivityCompat.checkSelfPermission(tools.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(tools.getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationManager != null && mGPSLocation != null) {
            try {
                // IllegalArgumentException is swallowed so repeated stop calls do not throw.
                locationManager.removeUpdates(mGPSLocation);
            } catch (IllegalArgumentException e) {
            }
        }
    }
    /**
     * Returns true only if the GPS or network provider is enabled and, on M and later, all three
     * permissions are granted; below M only the provider check applies. A true result also
     * restarts location as a side effect.
     */
    public static boolean gps_check_enable() {
        boolean result = false;
        if( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
            result = true;
        }else{
            result = false;
        }
        if(result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // 缺少权限。可以在运行时提示用户启用。
            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(tools.getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }
            if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                result = false;
            }else{
                result = true;
            }
        }
        if(result){
            // Posted to the UI thread; stop runs before start so the previous listener is removed
            // before a new one registers.
            tools.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    util.Gps_instance().stop();
                    util.Gps_instance().start();
                }
            });

        }
        return result;
    }

    /**
     * Longitude comes first: a fix at longitude 116.4, latitude 39.9 gives "116.4,39.9".
     */
    public static String gps_location(){
        if(mLocation!=null) {
            gpsJsonStr = mLocation.getLongitude() + "," + mLocation.getLatitude();
        }
        return gpsJsonStr;
    }

    public static void gps_setting(){
        //引导用户开启GPS
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", tools.getContext().getPackageName(), null));
            tools.getContext().startActivityForResult(intent,0);
        }else {
            //定位服务均未开启，进入系统定位设置
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            tools.getContext().startActivityForResult(intent,0);

        }
    }

    /**
     * Posts start to the UI thread without a prior stop, unlike gps_check_enable.
     */
    public static void gps_start(){
        tools.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                util.Gps_instance().start();
            }
        });
    }

    //google RE
    private static String google_referrer_str = "";
    /**
     * Empty until the referrer callback succeeds; a null value is reported as "".
     */
    public static String getGoogleReferrerStr(){
        if(google_referrer_str == null){
            return "";
        }
        Log.d("GoogleReferrer", "google_referrer_str:" +google_referrer_str);
        return google_referrer_str;
    }

    /**
     * Adapts LocationListener callbacks to util.GPS_Interface, forwarding each call to the wrapped
     * listener.
     */
    public static class gps_l implements LocationListener {

        private util.GPS_Interface listener;

        public gps_l(util.GPS_Interface listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            // 位置发生变化的时候记录位置经纬度
            listener.UpdateLocation(location);
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.UpdateStatus(provider, status, extras);
            // Status values other than these three reach only UpdateStatus.
            switch(status){
                case LocationProvider.OUT_OF_SERVICE:
                    listener.UpdateGPSProviderStatus(GPS_STATUS.GPS_OUT_OF_SERVICE);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    listener.UpdateGPSProviderStatus(GPS_STATUS.GPS_TEMPORARILY_UNAVAILABLE);
                    break;
                case LocationProvider.AVAILABLE:
                    listener.UpdateGPSProviderStatus(GPS_STATUS.GPS_AVAILABLE);
                    break;
            }
        }


        @Override
        public void onProviderEnabled(String provider) {
            listener.UpdateGPSProviderStatus(GPS_STATUS.GPS_ENABLED);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.UpdateGPSProviderStatus(GPS_STATUS.GPS_DISABLED);
        }
    }

    /**
     * Connects to the Play install referrer service asynchronously; the callback may run after
     * init returns, so readers can see "" for a while.
     */
    private void startGetReferrer(Activity act){
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(act).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        Log.d("Referrer", "response OK");
                        JSONObject myJsonObject = new JSONObject();
                        String referrerStr = "";
                        try {

                            // Any exception here leaves google_referrer_str unchanged, and only
                            // the log records the failure.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            myJsonObject.put("referrerUrl",response.getInstallReferrer());
                            myJsonObject.put("clickTime",response.getReferrerClickTimestampSeconds());
                            myJsonObject.put("installTime",response.getInstallBeginTimestampSeconds());
                            // The "isLaunched" key holds the value of getGooglePlayInstantParam.
                            myJsonObject.put("isLaunched",response.getGooglePlayInstantParam());
                            referrerStr = myJsonObject.toString();
                            Log.d("Referrer", "referrerStr:" + referrerStr);
                            google_referrer_str = referrerStr;
                        }catch (Exception e){
                            Log.d("Referrer", "getdata error");
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        Log.d("Referrer", "response FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established
                        Log.d("Referrer", "response SERVICE_UNAVAILABLE");
                        break;
                }
                // Runs for every response code, including ones not listed, so the referrer is
                // fetched once per init call.
                referrerClient.endConnection();
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Default listener used by the no-argument start; it ignores status callbacks.
     */
    class MyGpsListener implements util.GPS_Interface {
        @Override
        public void UpdateLocation(Location location) {
            // A non-null fix is cached and the current provider is kept.
            if (location != null) {
                mLocation = location;
                return;
            }

            //GPS 无结果时尝试网络定位
            if (mLocateType == GPS_LOCATION_NAME) {
                mLocateType = NETWORK_LOCATION_NAME;
                util.Gps_instance().gps_check_enable();
            }
        }

        @Override
        public void UpdateStatus(String provider, int status, Bundle extras) {

        }

        @Override
        public void UpdateGPSProviderStatus(int gpsStatus) {

        }
    }
}
