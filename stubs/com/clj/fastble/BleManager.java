// Working replacement of the FastBle Bluetooth LE library (not served by any registry), written
// from the plug-in's calls: it scans, connects and talks to GATT characteristics through
// android.bluetooth. Results of the Bluetooth stack reach the callbacks on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    /** How long a device has to answer a connection, services discovered, in milliseconds. */
    private static final long CONNECT_TIMEOUT = 10000;
    /** The client characteristic configuration descriptor, which turns notifications on and off. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Keyed by MAC: each connection, from its start until it drops or fails. */
    private final Map<String, Link> links = new HashMap<String, Link>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Runnable scanTimeout;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** Reports each result while the scan runs, and the devices seen when the rule's time-out ends. */
    public void scan(final BleScanCallback callback) {
        cancelScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        final Map<String, BleDevice> seen = new LinkedHashMap<String, BleDevice>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Each scan result reaches onScanning, so a device that keeps advertising is
                // reported again and again. FastBle passes a device to onScanning only the first
                // time it is seen in a scan.
                BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
                seen.put(device.getMac(), device);
                callback.onScanning(device);
            }
        };
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                cancelScan();
                callback.onScanFinished(new ArrayList<BleDevice>(seen.values()));
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanCallback != null) {
            handler.removeCallbacks(scanTimeout);
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), 0), callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null) {
            callback.onConnectFail(null, new BleException(BleException.ERROR_CODE_OTHER, "no device to connect"));
            return null;
        }
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        callback.onStartConnect();
        // The connection is opened without a transport argument. FastBle asks for the LE transport
        // on Android 6.0 and later.
        link.gatt = bleDevice.getDevice().connectGatt(context, scanRule.isAutoConnect(), link);
        handler.postDelayed(link.timeout, CONNECT_TIMEOUT);
        return link.gatt;
    }

    /** False for a device that is not connected, or null. */
    public boolean isConnected(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        return link != null && link.connected;
    }

    /** Asks for the link to drop; onDisConnected follows once it has. */
    public void disconnect(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        if (link != null) {
            link.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<Link>(links.values())) {
            link.disconnect();
        }
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        Link link = connected(bleDevice);
        BluetoothGattDescriptor config = clientConfig(link, uuid_service, uuid_notify);
        if (config == null || !link.gatt.setCharacteristicNotification(config.getCharacteristic(), true)) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "cannot notify " + uuid_notify));
            return;
        }
        UUID uuid = config.getCharacteristic().getUuid();
        link.notifyCallbacks.put(uuid, callback);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(config)) {
            link.notifyCallbacks.remove(uuid);
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "cannot notify " + uuid_notify));
        }
    }

    /** Turns the notification off; false when the device or characteristic cannot. */
    public boolean stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        Link link = connected(bleDevice);
        BluetoothGattDescriptor config = clientConfig(link, uuid_service, uuid_notify);
        if (config == null) {
            return false;
        }
        link.notifyCallbacks.remove(config.getCharacteristic().getUuid());
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return link.gatt.setCharacteristicNotification(config.getCharacteristic(), false)
                && link.gatt.writeDescriptor(config);
    }

    /**
     * The whole array goes out as one characteristic write. FastBle splits data longer than 20
     * bytes into packets by default and reports each packet through onWriteSuccess.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        Link link = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuid_service, uuid_write);
        // A notify, write or read here has no time-out, so one that the device never answers gives
        // no failure. FastBle fails such an operation once its operate time-out passes.
        if (characteristic != null && data != null) {
            link.writeCallbacks.put(characteristic.getUuid(), callback);
            characteristic.setValue(data);
            if (link.gatt.writeCharacteristic(characteristic)) {
                return;
            }
            link.writeCallbacks.remove(characteristic.getUuid());
        }
        callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "cannot write " + uuid_write));
    }

    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        Link link = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuid_service, uuid_read);
        if (characteristic != null) {
            link.readCallbacks.put(characteristic.getUuid(), callback);
            if (link.gatt.readCharacteristic(characteristic)) {
                return;
            }
            link.readCallbacks.remove(characteristic.getUuid());
        }
        callback.onReadFailure(new BleException(BleException.ERROR_CODE_OTHER, "cannot read " + uuid_read));
    }

    private Link connected(BleDevice bleDevice) {
        return isConnected(bleDevice) ? links.get(bleDevice.getMac()) : null;
    }

    private static BluetoothGattCharacteristic characteristic(Link link, String uuid_service, String uuid_characteristic) {
        BluetoothGattService service = link == null ? null : link.gatt.getService(UUID.fromString(uuid_service));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
    }

    private static BluetoothGattDescriptor clientConfig(Link link, String uuid_service, String uuid_characteristic) {
        BluetoothGattCharacteristic characteristic = characteristic(link, uuid_service, uuid_characteristic);
        return characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
    }

    /** One connection: the GATT client's events, handed on to the plug-in's callbacks. */
    private class Link extends BluetoothGattCallback {

        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<UUID, BleNotifyCallback>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new HashMap<UUID, BleWriteCallback>();
        final Map<UUID, BleReadCallback> readCallbacks = new HashMap<UUID, BleReadCallback>();
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                links.remove(device.getMac(), Link.this);
                gatt.close();
                callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_TIMEOUT, "no answer from " + device.getMac()));
            }
        };

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void disconnect() {
            activeDisconnect = true;
            gatt.disconnect();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && links.remove(device.getMac(), Link.this)) {
                        handler.removeCallbacks(timeout);
                        gatt.close();
                        if (connected) {
                            connected = false;
                            callback.onDisConnected(activeDisconnect, device, gatt, status);
                        } else {
                            callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_GATT, "connection closed, status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS && !connected && links.get(device.getMac()) == Link.this) {
                        handler.removeCallbacks(timeout);
                        connected = true;
                        callback.onConnectSuccess(device, gatt, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                    if (notifyCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallbacks.remove(uuid);
                        notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "notify status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleWriteCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
                    if (writeCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // This always reports a single packet of a single packet. FastBle reports
                        // the packet number and packet count of a split write.
                        writeCallback.onWriteSuccess(1, 1, value);
                    } else {
                        writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleReadCallback readCallback = readCallbacks.remove(characteristic.getUuid());
                    if (readCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        readCallback.onReadSuccess(value);
                    } else {
                        readCallback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "read status " + status));
                    }
                }
            });
        }
    }
}
