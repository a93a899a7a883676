/*
 * Runs in the foreground and, once started, asks AMap for a single location fix every 3 seconds,
 * logging each result. A Timer thread calls initLocation and then startLocation under the
 * service's lock. The listener stops and destroys the client under that same lock after each
 * result, so the next tick builds a new client and option. The locationClient and locationOption
 * fields are shared by the timer thread and the listener. onDestroy stops any remaining client and
 * cancels the timer, and onBind returns null, so callers can only start the service.
 */
package com.dalrinia.alarmapp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.Timer;
import java.util.TimerTask;

public class AMapLocationService extends Service {
    public static final int SERVICE_ID = 20181019;
    /**
     * Replaced on each onStartCommand call, so only the most recent schedule is live.
     */
    private Timer mTimer;
    public final String TAG = "LocationService";

    public AMapLocationService() {
    }

    @Override
    public void onCreate() {
        // A notification made with the no-arg constructor carries nothing but the two flags set
        // below. startForeground with id 1 moves the service to the foreground.
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        startForeground(1, notification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // 每3秒重新发起一次单次定位
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "LocationService---->onCreate,Timer..........11111111.......");
                // If the previous result has not arrived yet, the existing client is reused;
                // otherwise a new one is created here. The lock keeps a result from clearing the
                // client between the two calls.
                synchronized (AMapLocationService.this) {
                    initLocation();
                    locationClient.startLocation();
                }
            }
        };
        // A delay of 0 asks for the first fix at once. With fixed-rate scheduling, periods are
        // measured from planned start times, so ticks delayed by a slow run are run back to back
        // to catch up.
        mTimer.scheduleAtFixedRate(task, 0, 3000);
        // START_STICKY asks the system to recreate the service after it is killed. That runs
        // onStartCommand again; a timer still running is cancelled before another is created.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The listener may already have destroyed the client after the last result, leaving the
        // field null, so the null check skips the teardown then.
        if (locationClient != null) {
            locationClient.stopLocation();
            destroyLocation();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private AMapLocationClient locationClient = null;
    /**
     * Created here for the first tick, but destroyLocation sets it to null, so each later tick
     * gets a fresh one from initLocationOption.
     */
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();

    AMapLocationListener locationListener = new AMapLocationListener() {
        @TargetApi(24)
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Position fields are read only when a result object arrives. A null result is just
            // logged, and the client is still torn down below.
            if (null != location) {
                Log.i(TAG, "定位SDK错误码：" + location.getErrorCode());
                Log.i(TAG, "定位成功:" + location.getCity() + location.getAddress() + location.getLocationDetail());
                Log.i(TAG, "获取当前定位结果来源：" + location.getLocationType());
                Log.i(TAG, "定位的经度位置是：" + location.getLatitude());
                Log.i(TAG, "定位的维度位置是：" + location.getLongitude());
                Log.i(TAG, "获取精度信息：" + location.getAccuracy());
            } else {
                Log.i(TAG, "定位失败");
            }
            // This runs for null and non-null results alike, so a client is dropped after it
            // reports once. The next timer tick then sees locationClient as null and creates a
            // replacement.
            synchronized (AMapLocationService.this) {
                locationClient.stopLocation();
                destroyLocation();
            }
        }
    };

    /**
     * The client is created only when the field is null. Option and listener are applied on every
     * call, so a client reused while its result is pending gets them set again.
     */
    private void initLocation() {
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getApplicationContext());
        }
        initLocationOption();
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(locationListener);
    }

    /**
     * Rebuilds the option when destroyLocation has nulled it, then configures a one-shot request
     * that asks for an address.
     */
    private void initLocationOption() {
        Log.i(TAG, "LocationService---->onCreate,initLocationOption.................");
        if (locationOption == null) {
            locationOption = new AMapLocationClientOption();
        }
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);//设置定位模式为低功耗模式
        locationOption.setLocationCacheEnable(false);//设置是否开启缓存
        locationOption.setGpsFirst(true);//设置是否GPS优先
        locationOption.setNeedAddress(true);//返回详细地址
        locationOption.setOnceLocation(true);//获取一次定位结果
        locationOption.setOnceLocationLatest(true);//设置是否等待wifi模块获取地址信息
        locationOption.setOnceLocationLatest(false);
    }

    /**
     * Clears both client and option, so a second call does nothing until initLocation runs again.
     */
    private void destroyLocation() {
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }
}
