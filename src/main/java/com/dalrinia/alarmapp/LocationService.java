/*
 * Runs in the foreground and starts continuous AMap location updates, at a 5000 ms interval, as
 * soon as it is created. Each successful fix is passed to a Callback, if one is set. A caller that
 * binds gets a LocationBunder, calls getService on it to reach this instance, and registers the
 * Callback with setCallback. The location client lives from onCreate until onDestroy, which stops
 * and destroys it. onStartCommand only returns START_STICKY.
 */
package com.dalrinia.alarmapp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.Timer;

public class LocationService extends Service {
    public final String TAG = "LocationService";
    public static final int SERVICE_ID = 20181019;
    private Timer mTimer = new Timer();
    /**
     * A single binder instance, returned by every onBind call.
     */
    private LocationBunder locationBunder = new LocationBunder();
    /**
     * Holds at most one receiver. setCallback replaces it, and setting null stops delivery because
     * the listener checks for null.
     */
    private Callback callback;
    private int num;

    /**
     * Hands the caller the service object itself, which works only for clients in the same process
     * as the service.
     */
    public class LocationBunder extends Binder{
        public LocationService getService(){
            return LocationService.this;
        }
    }
    public LocationService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return locationBunder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        startForeground(1, notification);
        // Updates start once per service instance, here rather than in onStartCommand, so both
        // binding and starting begin them, and repeated start requests don't restart them.
        initLocation();
        locationClient.startLocation();
    }

    public interface Callback{
        /**
         * Arguments arrive as latitude, longitude, then the AMap address string.
         */
        void getPos(double lat,double lon,String address);
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }
    @Override
    public void onDestroy() {
        if (locationClient != null) {
            locationClient.stopLocation();
            destroyLocation();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();

    AMapLocationListener locationListener = new AMapLocationListener() {
        @TargetApi(24)
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Logged before the null check, so a null result appears in the log as "null".
            Log.i(TAG,"定位："+location);
            if (null != location) {

                Log.i(TAG, "定位SDK错误码：" + location.getErrorCode());
                Log.i(TAG, "定位成功:" + location.getCity() + location.getAddress() + location.getLocationDetail());
                Log.i(TAG, "获取当前定位结果来源：" + location.getLocationType());
                Log.i(TAG, "定位的经度位置是：" + location.getLatitude());
                Log.i(TAG, "定位的维度位置是：" + location.getLongitude());
                Log.i(TAG, "获取精度信息：" + location.getAccuracy());
                // Fixes that arrive before any callback is set are only logged, not queued, and so
                // are failed results (nonzero error code), which carry no position.
                if(callback != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS)
                    callback.getPos(location.getLatitude(),location.getLongitude(),location.getAddress());
            } else {
                Log.i(TAG, "定位失败");
            }
        }
    };

    private void initLocation() {
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getApplicationContext());
        }
        initLocationOption();
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(locationListener);
    }

    /**
     * Continuous mode is selected, which makes the 5000 ms interval apply. A recreated option gets
     * the same settings.
     */
    private void initLocationOption() {
        if (locationOption == null) {
            locationOption = new AMapLocationClientOption();
        }
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        locationOption.setLocationCacheEnable(false);//设置是否开启缓存
        locationOption.setGpsFirst(true);//设置是否GPS优先
        locationOption.setInterval(5000);//设置定位间隔
        locationOption.setNeedAddress(true);//返回详细地址
        locationOption.setOnceLocation(false);//设置是否单次定位
        locationOption.setOnceLocationLatest(false);//设置是否等待wifi模块获取地址信息
    }

    /**
     * Clears both fields. A second call does nothing.
     */
    private void destroyLocation() {
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system recreates the service, onCreate starts updates again. The new instance
        // has no callback, so fixes are only logged until a client binds and sets one.
        return START_STICKY;
    }
}
