package com.dalrinia.alarmapp.example;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A tag's side of a GATT connection, on Robolectric's: it keeps each written value on its
 * characteristic (read back by Robolectric), and notifies it to the app when the app subscribed
 * through the client configuration descriptor.
 */
@Implements(BluetoothGatt.class)
public class TagGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        BluetoothGattDescriptor config = characteristic.getDescriptor(Host.CLIENT_CONFIG);
        if (written && config != null && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
        return written;
    }
}
