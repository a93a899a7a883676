/*
 * Bridges script running in a DCloud webview to Bluetooth LE, location and screen control on
 * Android, with each public (IWebview, JSONArray) method answering through JSUtil.execCallback.
 * state() prepares BleManager, and on its first call also checks GPS and starts
 * PlayerMusicService. scan() fills bleDeviceMap keyed by MAC, and connect, cancelConnect, notify,
 * cancelNotify, write and read look devices up in that map, so they need a scan that has already
 * reported the MAC. Location comes from a bound LocationService that writes the latest fix into
 * fields, and getLocation reads them back. The remaining methods check whether the app is in the
 * background, relaunch its launcher activity when the screen turns off, or wake and unlock the
 * device.
 */
package com.dalrinia.alarmapp;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;

import io.dcloud.application.DCloudApplication;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public (IWebview, JSONArray) method except LOGmsg and JavaWakeup reads its callback ID
 * from index 0 of the array and later arguments from the following indexes.
 */
public class BluetoothScanMain extends StandardFeature {

    // 回调状态码
    private static final String ScanStart = "1011";
    /**
     * Every call that sends one of these codes uses JSUtil.OK as the callback status, so script
     * tells success from failure by the code string alone.
     */
    private static final String ScanFinish = "1012";
    private static final String ScanCancel = "1013";
    private static final String BluetoothIsOpen="1001";
    private static final String BluetoothIsClose="1002";
    private static final String BluetoothIsNotSupported="1003";

    private static final String ConnectStart = "1023";
    private static final String ConnectSuccess = "1024";
    private static final String ConnectFail = "1025";
    private static final String DeviceNotFound="1026";
    private static final String DeviceAlreadyConnected="1027";
    private static final String DeviceNotConnected="1028";
    private static final String DisConnectSuccess = "1031";
    private static final String DisConnect = "1032";
    private static final String NotifySuccess = "1041";
    private static final String NotifyFail = "1042";
    private static final String NotifyCancel = "1043";
    private static final String ReadFail = "1051";
    private static final String IsConnected = "1021";
    private static final String IsNotConnected = "1022";
    private static final String IsBackground="2001";
    private static final String IsNotBackground="2002";

    /**
     * Maps MAC to a [name, rssi, mac] JSON array for the scan report; it is null until the first
     * scan starts and is rebuilt at every scan start.
     */
    private HashMap<String, JSONArray> deviceMap;
    /**
     * Maps MAC to the BleDevice that the device-addressed methods look up; each scan start
     * replaces it, so devices found earlier are unknown until they are seen again.
     */
    private HashMap<String, BleDevice> bleDeviceMap=new HashMap<String, BleDevice>();
    /**
     * Guards the one-time GPS check and music service start in state(), so later calls only do the
     * Bluetooth queries.
     */
    private boolean isInit=false;
    /**
     * Records that LOGmsg last saw the screen on, so the relaunch in LOGmsg fires once per change
     * from on to off.
     */
    private boolean isonScreen=false;

    /**
     * Only shows a toast and returns nothing, so callers cannot branch on whether GPS is enabled.
     */
    private void checkGPS() {
        LocationManager alm = (LocationManager) mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
        if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(mApplicationContext, "GPS模块正常", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mApplicationContext, "请开启GPS！", Toast.LENGTH_SHORT).show();
    }

      /**
       * Reports the adapter state: BluetoothIsOpen with keepCallback true when BLE is supported
       * and enabled, BluetoothIsClose when supported but off, and BluetoothIsNotSupported
       * otherwise, both with false.
       */
      public void state(IWebview pWebview, JSONArray array) {
        if (!isInit)  //首次调用时检查GPS并启动后台音乐服务
        {
            checkGPS();
            Intent startIntent = new Intent(mApplicationContext, PlayerMusicService.class);
            mApplicationContext.startService(startIntent);
            isInit=true;
            // sHA1 can return null, in which case the log line ends in "null" rather than a
            // fingerprint.
            Log.i("ERROR", "【android】isInit。。。。。。。。。。。。。。。。。。。。" + sHA1(mApplicationContext));
        }
        Log.i("ERROR","【android】调用state() 》》》》》》》》》》》》》");

            // init runs on every state() call, not only the first, and comes before the support
            // and enable queries that read the manager.
            BleManager.getInstance().init(DCloudApplication.self());
            boolean isSupportBLE=BleManager.getInstance().isSupportBle();
            boolean isBLEEnable=BleManager.getInstance().isBlueEnable();
            String CallBackID=array.optString(0);
            if(isSupportBLE) {
                if (isBLEEnable) {
                    Log.i("ERROR","【android】BluetoothIsOpen");

                    JSUtil.execCallback(pWebview, CallBackID, BluetoothIsOpen, JSUtil.OK, true);
                } else {
                    Log.i("ERROR","【android】BluetoothIsClose");
                    JSUtil.execCallback(pWebview, CallBackID, BluetoothIsClose, JSUtil.OK, false);
                }
            }else{
                Log.i("ERROR","【android】BluetoothIsNotSupported");
                JSUtil.execCallback(pWebview, CallBackID, BluetoothIsNotSupported, JSUtil.OK, false);
            }
    }



    /**
     * Installs the scan rule and starts a scan that ends after 30000 ms (30 s), and streams the
     * growing device list to the same callback ID.
     */
    public void scan(final  IWebview pWebview, JSONArray array){
        Log.i("ERROR","【android】scan() 》》》》》》》》》》》》》");

        final String CallBackID=array.optString(0);

            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setAutoConnect(false)   // 连接时的autoConnect参数
                    .setScanTimeOut(30000)  // 扫描超时时间
                    .build();
            // The rule is held by the BleManager singleton, so its autoConnect setting also
            // applies to later connect calls made after this scan.
            BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Both maps are created anew here. Before the first scan bleDeviceMap is empty,
                // so every MAC is unknown.
                deviceMap = new HashMap<String, JSONArray>();
                bleDeviceMap = new HashMap<String, BleDevice>();
                deviceMap.clear();
                bleDeviceMap.clear();
                Log.i("BLE", "scan started");
                JSUtil.execCallback(pWebview, CallBackID, ScanStart, JSUtil.OK, true);

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // The array is built on every sighting, but it is stored only for a MAC's first
                // sighting, so the RSSI in the report stays the value from that first sighting.
                JSONArray device_info;
                device_info = new JSONArray();
                device_info.put(bleDevice.getName());
                device_info.put(bleDevice.getRssi());
                device_info.put(bleDevice.getMac());
                // Keying by MAC removes duplicate advertisements; bleDeviceMap gains an entry only
                // here, which is why the other methods need a prior scan.
                if(deviceMap.containsKey(bleDevice.getMac())==false) {
                    deviceMap.put(bleDevice.getMac(), device_info);
                    bleDeviceMap.put(bleDevice.getMac(),bleDevice);
                }
                // The whole map is sent on every callback, not only the new device: after three
                // distinct devices each message holds three MAC keys, each mapped to its [name,
                // rssi, mac] array.
                JSONObject msg=new JSONObject(deviceMap);
                Log.i("BLE", "》》》》》》》》》》 "+msg.toString());
                // keepCallback true keeps the callback ID usable, since this fires many times
                // before ScanFinish.
                JSUtil.execCallback(pWebview, CallBackID, msg, JSUtil.OK, true);

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i("BLE", "scan finished");
                // The library's result list is ignored, because the script has already received
                // every device through the onScanning messages.
                JSUtil.execCallback(pWebview, CallBackID, ScanFinish, JSUtil.OK, true);

            }

        });
    }

    /**
     * Connects to a device found by an earlier scan and reports, on one callback ID, ConnectStart,
     * then ConnectSuccess or ConnectFail, then a service map object, and DisConnect when the link
     * drops.
     */
    public void connect(final IWebview pWebview, JSONArray array){
        // All existing links are dropped first, so this path works with one connected device at a
        // time, and the isConnected check below sees whatever state that call leaves.
        BleManager.getInstance().disconnectAllDevice();
        Log.i("BLEEEEEEEEEEEEE","connect(         )》》》》》》》》》》 ");
        String CallBackID=array.optString(0);
        String mac=array.optString(1);
        Log.i("BLEEEEEEEEEEEEE","connect(         )》》》mac::: "+mac);
        // A MAC the latest scan has not reported is rejected before any connection attempt.
        if(bleDeviceMap.containsKey(mac)==false) {
            Log.i("BLE", "DeviceNotFound55555555()");
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotFound, JSUtil.OK, false);
            return;
        }
        BleDevice bleDevice = bleDeviceMap.get(mac);
        if(BleManager.getInstance().isConnected(bleDevice)) {
            JSUtil.execCallback(pWebview, CallBackID, DeviceAlreadyConnected, JSUtil.OK, true);
        }else{
            // The scan is stopped before connecting, so no further scan messages reach the script
            // once a connection starts.
            BleManager.getInstance().cancelScan();
            // One map per connect call, captured by the timer task that fills it after the
            // connection succeeds.
            final HashMap<String,HashMap<String,JSONArray>> serviceMap=new HashMap<String,HashMap<String,JSONArray>>();
            BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    Log.i("BLE", "开始连接");
                    JSUtil.execCallback(pWebview, CallBackID, ConnectStart, JSUtil.OK, true);
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    Log.i("BLE", "连接失败：" + exception.getDescription() + " Code:" + exception.getCode());
                    JSUtil.execCallback(pWebview, CallBackID, ConnectFail, JSUtil.OK, true);
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    Log.i("BLE", "连接成功");
                    JSUtil.execCallback(pWebview, CallBackID, ConnectSuccess, JSUtil.OK, true);

                    // A new Timer thread reads the GATT services 600 ms after success, so the
                    // service map arrives after ConnectSuccess and is sent from that thread.
                    new Timer().schedule(new TimerTask() {
                                                       @Override
                                                       public void run() {
                                                           // Clearing first makes the report contain only the
                                                           // services read in this run.
                                                           serviceMap.clear();
                                                           for (BluetoothGattService service : gatt.getServices()) {
                                                               HashMap<String, JSONArray> charMap = new HashMap<String, JSONArray>();
                                                               for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                                                   JSONArray cp = new JSONArray();
                                                                   // Properties are sent as a decimal string of the
                                                                   // GATT bitmask: read (0x02) plus notify (0x10) is
                                                                   // 0x12, sent as "18".
                                                                   cp.put(String.valueOf(characteristic.getProperties()));
                                                                   cp.put(characteristic.getUuid().toString());
                                                                   charMap.put(characteristic.getUuid().toString(), cp);
                                                               }
                                                               // If two services share a UUID the first one wins,
                                                               // while within a service a repeated characteristic
                                                               // UUID keeps the last one.
                                                               if (serviceMap.containsKey(service.getUuid().toString()) == false) {
                                                                   serviceMap.put(service.getUuid().toString(), charMap);
                                                               }
                                                           }
                                                           // The message has the shape {serviceUuid: {charUuid:
                                                           // ["18", charUuid]}}, which the script can use to
                                                           // choose UUIDs for notify, read and write.
                                                           JSONObject msg = new JSONObject(serviceMap);
                                                           Log.i("BLE", "日志：" + msg.toString());
                                                           JSUtil.execCallback(pWebview, CallBackID, msg, JSUtil.OK, true);
                                                       }
                                                   },
                            600);
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    Log.i("BLE", "连接中断1");
                    // If the library still reports the device as connected it is disconnected,
                    // then DisConnect goes to the same callback ID as the connect messages.
                    if(BleManager.getInstance().isConnected(device)) {
                        BleManager.getInstance().disconnect(device);
                    }
                    JSUtil.execCallback(pWebview, CallBackID, DisConnect, JSUtil.OK, true);
                }
            });
        }
    }

    /**
     * Unlike connect, this skips the disconnect-all step and the bleDeviceMap presence check, and
     * passes the MAC string straight to BleManager.connect.
     */
    public void connectNow(final IWebview pWebview, JSONArray array){
        String CallBackID=array.optString(0);
        String mac=array.optString(1);
        // For a MAC no scan has reported, this lookup yields null and that null goes to
        // isConnected.
        BleDevice bleDevice = bleDeviceMap.get(mac);
        if(BleManager.getInstance().isConnected(bleDevice)) {
            JSUtil.execCallback(pWebview, CallBackID, DeviceAlreadyConnected, JSUtil.OK, true);
        }else{
            BleManager.getInstance().cancelScan();
            final HashMap<String,HashMap<String,JSONArray>> serviceMap=new HashMap<String,HashMap<String,JSONArray>>();
            BleManager.getInstance().connect(mac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    Log.i("BLE", "开始连接");
                    JSUtil.execCallback(pWebview, CallBackID, ConnectStart, JSUtil.OK, true);
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    Log.i("BLE", "连接失败:" + exception.getDescription() + " Code:" + exception.getCode());
                    JSUtil.execCallback(pWebview, CallBackID, ConnectFail, JSUtil.OK, true);
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    Log.i("BLE", "连接成功");
                    JSUtil.execCallback(pWebview, CallBackID, ConnectSuccess, JSUtil.OK, true);

                    new Timer().schedule(new TimerTask() {
                                                       @Override
                                                       public void run() {
                                                           serviceMap.clear();
                                                           for (BluetoothGattService service : gatt.getServices()) {
                                                               HashMap<String, JSONArray> charMap = new HashMap<String, JSONArray>();
                                                               for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                                                   JSONArray cp = new JSONArray();
                                                                   cp.put(String.valueOf(characteristic.getProperties()));
                                                                   cp.put(characteristic.getUuid().toString());
                                                                   charMap.put(characteristic.getUuid().toString(), cp);
                                                               }
                                                               if (serviceMap.containsKey(service.getUuid().toString()) == false) {
                                                                   serviceMap.put(service.getUuid().toString(), charMap);
                                                               }
                                                           }
                                                           JSONObject msg = new JSONObject(serviceMap);
                                                           Log.i("BLE", "日志：" + msg.toString());
                                                           JSUtil.execCallback(pWebview, CallBackID, msg, JSUtil.OK, true);
                                                       }
                                                   },
                            600);
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    Log.i("BLE", "连接中断2");
                    // On a dropped link the GATT object is disconnected and closed directly, not
                    // through BleManager as in connect.
                    gatt.disconnect();
                    gatt.close();
                    JSUtil.execCallback(pWebview, CallBackID, DisConnect, JSUtil.OK, true);
                }
            });
        }
    }

    /**
     * Disconnects a scanned device if it is connected; only the not-found case sends a callback,
     * and a found device gets no reply from this method.
     */
    public void cancelConnect(IWebview pWebview, JSONArray array){
        String CallBackID=array.optString(0);
        String mac=array.optString(1);
        if(bleDeviceMap.containsKey(mac)==false) {
            Log.i("BLE", "DeviceNotFound1444444444444()");
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotFound, JSUtil.OK, false);
            return;
        }
        BleDevice bleDevice = bleDeviceMap.get(mac);
        if(BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice);
        }
        Log.i("BLE","连接中断成功:"+mac);
    }

    /**
     * Drops every link without a lookup and answers with fixed text instead of a status code.
     */
    public void cancelAllConnect(IWebview pWebview, JSONArray array) {
        String CallBackID = array.optString(0);
        BleManager.getInstance().disconnectAllDevice();
        JSUtil.execCallback(pWebview, CallBackID, "all connect cancelled", JSUtil.OK, false);
    }

    /**
     * Sends ScanCancel after asking the library to stop, whether or not a scan was running.
     */
    public void cancelScan(IWebview pWebview, JSONArray array){
        String CallBackID=array.optString(0);
        BleManager.getInstance().cancelScan();
        JSUtil.execCallback(pWebview, CallBackID, ScanCancel, JSUtil.OK, false);
    }

    /**
     * Turns on notifications for a characteristic of a connected, scanned device; after
     * NotifySuccess, each change arrives on the same callback ID as a hex string.
     */
    public void notify(final IWebview pWebview, JSONArray array) {
        Log.i("BLEEEEEEEEEEEEE","notify()");
        final String CallBackID=array.optString(0);
        String mac=array.optString(1);
        String uuid_service=array.optString(2);
        String uuid_characteristic_notify=array.optString(3);

        Log.i("BLEEEEEEEEEEEEE","notify：mac: "+mac);
        Log.i("BLEEEEEEEEEEEEE","uuid_service>>>>>>> "+uuid_service);
        Log.i("BLEEEEEEEEEEEEE","uuid_characteristic_notify>>>>>>> "+uuid_characteristic_notify);

        if(bleDeviceMap.containsKey(mac)==false) {
            Log.i("BLEEEEEEEEEEEEE", "DeviceNotFound33333333333()");
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotFound, JSUtil.OK, false);
            return;
        }
        BleDevice bleDevice = bleDeviceMap.get(mac);
        // The device must be scanned and connected, which is checked in that order: DeviceNotFound
        // comes before DeviceNotConnected.
        if(BleManager.getInstance().isConnected(bleDevice)==false) {
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotConnected, JSUtil.OK, false);
            return;
        }
        BleManager.getInstance().notify(
                bleDevice,
                uuid_service,
                uuid_characteristic_notify,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        Log.i("BLE", "通知 success");
                        JSUtil.execCallback(pWebview, CallBackID, NotifySuccess, JSUtil.OK, true);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i("BLE", "通知 fail:" + exception.getDescription());
                        JSUtil.execCallback(pWebview, CallBackID, NotifyFail, JSUtil.OK, true);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Bytes become hex text with no separators, so two bytes 0x01 and 0xAB
                        // give a four-character string.
                        String msg=HexUtil.formatHexString(data, false);
                        Log.i("BLE", "接收通知 :"+msg);
                        // keepCallback true keeps the ID usable for every later notification.
                        JSUtil.execCallback(pWebview, CallBackID, msg, JSUtil.OK, true);
                    }
                });
    }

    /**
     * Turns off a notification and answers NotifyCancel if stopNotify returns true, otherwise
     * NotifyFail.
     */
    public void cancelNotify(IWebview pWebview, JSONArray array){
        Log.i("BLE", "cancelNotify()");
        String CallBackID=array.optString(0);
        String mac=array.optString(1);
        String uuid_service=array.optString(2);
        String uuid_characteristic_notify=array.optString(3);
        if(bleDeviceMap.containsKey(mac)==false){
            Log.i("BLE", "DeviceNotFound2222222222()");
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotFound, JSUtil.OK, false);
            return;
        }
        BleDevice bleDevice = bleDeviceMap.get(mac);
        if(BleManager.getInstance().isConnected(bleDevice)==false){
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotConnected, JSUtil.OK, false);
            return;
        }
        if(BleManager.getInstance().stopNotify(bleDevice,uuid_service,uuid_characteristic_notify)) {
            JSUtil.execCallback(pWebview, CallBackID, NotifyCancel, JSUtil.OK, false);
        }else{
            JSUtil.execCallback(pWebview, CallBackID, NotifyFail, JSUtil.OK, false);
        }
    }

    /**
     * Writes a hex-encoded command to a characteristic of a connected, scanned device and answers
     * with plain text rather than a status code.
     */
    public void write(final IWebview pWebview, JSONArray array){
        String CallBackID=array.optString(0);
        String mac=array.optString(1);
        String uuid_service=array.optString(2);
        String uuid_characteristic_write=array.optString(3);
        String command=array.optString(4);
        if(bleDeviceMap.containsKey(mac)==false) {
            Log.i("BLE", "DeviceNotFound111111111111()");
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotFound, JSUtil.OK, false);
            return;
        }
        BleDevice bleDevice = bleDeviceMap.get(mac);
        if(BleManager.getInstance().isConnected(bleDevice)==false){
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotConnected, JSUtil.OK, false);
            return;
        }
        // The command is parsed as hex, so "A1FF" becomes the two bytes 0xA1 and 0xFF.
        byte[] hex_command= HexUtil.hexStringToBytes(command);
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_characteristic_write,
                hex_command,
                new BleWriteCallback() {

                    // The current and total counters and the bytes just written are ignored, and
                    // only a fixed text is sent.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        JSUtil.execCallback(pWebview, CallBackID, "write success", JSUtil.OK, false);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        JSUtil.execCallback(pWebview, CallBackID, "write fail", JSUtil.OK, false);
                    }
                });
    }

    /**
     * Reads a characteristic once; the argument named uuid_characteristic_notify is the
     * characteristic that is read.
     */
    public void read(final IWebview pWebview, JSONArray array){
        String CallBackID=array.optString(0);
        String mac=array.optString(1);
        String uuid_service=array.optString(2);
        String uuid_characteristic_notify=array.optString(3);

        Log.i("BLEEEEEEEEEEEEE","mac: "+mac);
        Log.i("BLEEEEEEEEEEEEE","uuid_service: "+uuid_service);
        Log.i("BLEEEEEEEEEEEEE","uuid_characteristic_notify: "+uuid_characteristic_notify);

        if(bleDeviceMap.containsKey(mac)==false) {
            Log.i("BLEEEEEEEEEEEEE", "DeviceNotFound7777777777777()");
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotFound, JSUtil.OK, false);
            return;
        }
        BleDevice bleDevice = bleDeviceMap.get(mac);
        if(BleManager.getInstance().isConnected(bleDevice)==false) {
            JSUtil.execCallback(pWebview, CallBackID, DeviceNotConnected, JSUtil.OK, false);
            return;
        }
        BleManager.getInstance().read(
                bleDevice,
                uuid_service,
                uuid_characteristic_notify,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        Log.i("BLEEEEEEEEEEEEE","read success: "+ HexUtil.formatHexString(data, false));
                        // A success sends the data as a hex string with keepCallback false, while
                        // a failure sends ReadFail with keepCallback true.
                        JSUtil.execCallback(pWebview, CallBackID, HexUtil.formatHexString(data, false), JSUtil.OK, false);
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Log.i("BLEEEEEEEEEEEEE","read fail");
                        JSUtil.execCallback(pWebview, CallBackID, ReadFail, JSUtil.OK, true);
                    }
                });
    }

    /**
     * Sends IsConnected or IsNotConnected; the MAC is not checked against bleDeviceMap, so an
     * unscanned MAC passes null to isConnected.
     */
    public void isConnect(IWebview pWebview, JSONArray array){
        String CallBackID=array.optString(0);
        String mac=array.optString(1);
        BleDevice bleDevice = bleDeviceMap.get(mac);
        Log.i("BLE","mac: "+mac);
        boolean result=BleManager.getInstance().isConnected(bleDevice);
        if(result) {
            Log.i("BLE","result: "+"true");

            JSUtil.execCallback(pWebview, CallBackID, IsConnected, JSUtil.OK, false);
        }else{
            Log.i("BLE","result: "+"false");
            JSUtil.execCallback(pWebview, CallBackID, IsNotConnected, JSUtil.OK, false);
        }
    }

    /**
     * Returns the SHA-1 of the app's first signing certificate as uppercase hex bytes joined by
     * colons, or null if any step throws.
     */
    public static String sHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            // A SHA-1 digest is 20 bytes, so the result is 59 characters: 40 hex digits and 19
            // colons.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < publicKey.length; i++) {
                String appendString = Integer.toHexString(0xFF & publicKey[i])
                        .toUpperCase(Locale.US);
                // Integer.toHexString drops leading zeros, so the byte 0x0A gives "A" and is
                // padded to "0A" to keep two digits per byte.
                if (appendString.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            // Drops the colon added after the last byte, so the bytes 0x0A and 0xFF give "0A:FF".
            return result.substring(0, result.length()-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the latest fix pushed by LocationService: 0.0, 0.0 and an empty address until the
     * first getPos call.
     */
    private String gpsCallbackId=null;
    private double gpsLat=0.0;
    private double gpsLon=0.0;
    private String gpsAddress="";
    private LocationService.LocationBunder locationBunder;  //定位组件

    public final String TAG = "LocationService";

    /**
     * When the bind completes, this stores the binder and registers a callback that overwrites the
     * cached fix each time the service reports a position.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on LocationService returning a LocationBunder from its bind.
            locationBunder = (LocationService.LocationBunder) service;
            locationBunder.getService().setCallback(new LocationService.Callback() {
                @Override
                public void getPos(double lat, double lon, String address) {
                    gpsLat=lat;
                    gpsLon=lon;
                    gpsAddress=address;
                    System.out.println("====lat===="+lat);
                    System.out.println("====lon===="+lon);
                }
            });
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Set by getLocation but not read anywhere else in this class.
     */
    private  IWebview gpspWebview;

    /**
     * Binds the location service and answers "999" at once, since Android completes the bind later
     * through onServiceConnected.
     */
    public void initGps(IWebview pWebview,JSONArray array){
        System.out.println("====initGps()====");
        String CallBackID=array.optString(0);
        initLocationService();
        JSUtil.execCallback(pWebview, CallBackID, "999", JSUtil.OK, false);
    }
    /**
     * Returns the cached fix as "lat|lon|address", for example "0.0|0.0|" before any position
     * arrives, without asking the service for a new one.
     */
    public void getLocation(IWebview pWebview,JSONArray array){
            System.out.println("====getLocation()====");
            gpsCallbackId=array.optString(0);
            gpspWebview=pWebview;
            JSUtil.execCallback(gpspWebview, gpsCallbackId, gpsLat+"|"+gpsLon+"|"+gpsAddress, JSUtil.OK, false);
    }
    /**
     * BIND_AUTO_CREATE creates the service if it is not running, and each initGps call binds again
     * with the same connection object.
     */
    private void initLocationService() {
        Intent intent = new Intent(mApplicationContext, LocationService.class);
        mApplicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();

    /**
     * Sends IsBackground when the app's own process has an importance other than
     * IMPORTANCE_FOREGROUND, and IsNotBackground when it is foreground or no process with the
     * package name is listed.
     */
    public void isBackground(IWebview pWebview, JSONArray array){
        String CallBackID=array.optString(0);
        ActivityManager activityManager = (ActivityManager) mApplicationContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        String result=IsNotBackground;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // A process counts as the app's own only when its name equals the package name
            // exactly, so processes named with a ":suffix" are skipped.
            if (appProcess.processName.equals(mApplicationContext.getPackageName())) {

                Log.i(mApplicationContext.getPackageName(),
                        "此appimportace =" + appProcess.importance
                                + ",context.getClass().getName()="
                                + mApplicationContext.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(mApplicationContext.getPackageName(), "处于后台"

                            + appProcess.processName);
                    result=IsBackground;


                } else {
                    result=IsNotBackground;
                    Log.i(mApplicationContext.getPackageName(), "处于前台"
                            + appProcess.processName);
                }
            }
        }
        Log.i("BLE","isBackground: "+result);

        JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, false);
    }

    /**
     * Logs the text at index 1; when the screen is off after an earlier call saw it on, it also
     * brings the launcher activity forward.
     */
    public void LOGmsg(IWebview pWebview, JSONArray array){
        String msg=array.optString(1);
        PowerManager pm = (PowerManager)mApplicationContext.getSystemService(Context.POWER_SERVICE);
        boolean isScreen = pm.isScreenOn();
        // Tracing calls: screen on sets isonScreen; the next call with the screen off relaunches
        // and clears it; more calls while it stays off only log.
        if(isScreen==true) {
            isonScreen=true;
            Log.i("BLE", "LOGmsg: " + msg);
        }else{
            Log.i("BLE", "LOGmsg2: " + msg);
            if(isonScreen) {
                isonScreen=false;
                PackageManager packageManager = mApplicationContext.getPackageManager();
                Intent launchIntent;
                // The launch intent has FLAG_ACTIVITY_CLEAR_TOP and a "REBOOT" extra, so an
                // existing instance comes back to the top and can tell this launch from a normal
                // one.
                launchIntent = packageManager.getLaunchIntentForPackage(mApplicationContext.getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.putExtra("REBOOT", "reboot");
                mApplicationContext.startActivity(launchIntent);
            }
        }
    }

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
        Log.i("ERROR","【android】调用onstart()!!!!!!!!!!!!!!!!!");
    }
    /**
     * Builds a POST with the JSON object's text as its UTF-8 body and returns it without sending
     * it, so the caller must execute it with an HttpClient.
     */
    private static HttpMethod postMethod(String url, JSONObject obj) throws IOException {

        PostMethod method = new PostMethod(url);

        RequestEntity entity;

        method.setRequestHeader("Content-Type", "application/json");

        entity = new StringRequestEntity(obj.toString(), "text/plain", "UTF-8");

        method.setRequestEntity(entity);

        method.releaseConnection();

        return method;

    }

    /**
     * Turns the screen on and lifts the keyguard through the KeyguardLock and wake lock APIs.
     */
    public static void wakeUpAndUnlock(Context context) {
        //获取键盘锁管理器对象
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        //解锁
        kl.disableKeyguard();

        //获取电源管理器对象
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, and the lock is
        // released right after, so it keeps nothing awake afterwards.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
        //点亮屏幕
        wl.acquire();
        //释放
        wl.release();
    }

    /**
     * Wakes and unlocks the device, then starts the launcher activity with the same CLEAR_TOP and
     * "REBOOT" intent as LOGmsg, and sends no callback.
     */
    public void JavaWakeup(IWebview pWebview, JSONArray array){
        wakeUpAndUnlock(mApplicationContext);
        PackageManager packageManager = mApplicationContext.getPackageManager();
        Intent launchIntent;
        launchIntent = packageManager.getLaunchIntentForPackage(mApplicationContext.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("REBOOT", "reboot");
        mApplicationContext.startActivity(launchIntent);
        Log.i("BLE", "LOGmsg: " + "JavaWakeup");
    }

}
