package com.bh.premium.android.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.bh.premium.android.BLEGattAttributes;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Bound service holding the Bluetooth LE links to the bike (service fff0) and to the heart-rate
 * strap (service 180d). It reports each link's state, its discovered services and every
 * notification as com.premium.bluetooth.le.* broadcasts, which BLEReceiver decodes, and writes
 * the command frames to the bike.
 */
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.premium.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.premium.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.premium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.premium.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.premium.bluetooth.le.EXTRA_DATA";
    public static final String[] ACTIONS = {ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
            ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE};

    private final IBinder mBinder = new LocalBinder();
    private BluetoothGatt mBikeGatt;
    private BluetoothGatt mHRGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close(mBikeGatt);
        close(mHRGatt);
        mBikeGatt = mHRGatt = null;
        return super.onUnbind(intent);
    }

    /**
     * Connects the bike or the strap; a link that the same device kind had is closed first.
     */
    public void connect(BluetoothDevice device, boolean isHR) {
        close(gatt(isHR));
        BluetoothGatt gatt = device.connectGatt(this, false, new GattCallback(isHR));
        if (isHR)
            mHRGatt = gatt;
        else
            mBikeGatt = gatt;
    }

    /**
     * The link reports ACTION_GATT_DISCONNECTED once it is down.
     */
    public void disconnect(boolean isHR) {
        if (gatt(isHR) != null)
            gatt(isHR).disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices(boolean isHR) {
        return gatt(isHR) == null ? Collections.<BluetoothGattService>emptyList() : gatt(isHR).getServices();
    }

    /**
     * Turns notifications of a characteristic on or off, on the device and in its
     * Client Characteristic Configuration descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, boolean isHR) {
        BluetoothGatt gatt = gatt(isHR);
        if (gatt == null)
            return;
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes a command frame to the bike's fff1 characteristic; without a bike it does nothing.
     */
    public void writeCharacteristic(byte[] value) {
        BluetoothGattService service = mBikeGatt == null ? null : mBikeGatt.getService(UUID.fromString(BLEGattAttributes.BIKE_SERVICE));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(BLEGattAttributes.BIKE_COMMAND_CHARACTERISTIC));
        if (characteristic != null) {
            characteristic.setValue(value);
            mBikeGatt.writeCharacteristic(characteristic);
        }
    }

    private BluetoothGatt gatt(boolean isHR) {
        return isHR ? mHRGatt : mBikeGatt;
    }

    private static void close(BluetoothGatt gatt) {
        if (gatt != null)
            gatt.close();
    }

    /**
     * Callbacks of one link; each broadcast tells with IS_HR whether it comes from the strap.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final boolean mIsHR;

        GattCallback(boolean isHR) {
            mIsHR = isHR;
        }

        private void broadcast(Intent intent) {
            sendBroadcast(intent.putExtra("IS_HR", mIsHR));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (gatt == gatt(mIsHR)) {
                    if (mIsHR)
                        mHRGatt = null;
                    else
                        mBikeGatt = null;
                }
                gatt.close();
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        /**
         * The strap's Heart Rate Measurement goes out as an int: bit 0 of its flags byte tells
         * whether the value after it is 8 or 16 bits. The bike's status frame goes out as it came.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            if (mIsHR) {
                int format = (characteristic.getValue()[0] & 0x01) != 0
                        ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
                intent.putExtra("EXTRA_DATA_INT", true).putExtra(EXTRA_DATA, characteristic.getIntValue(format, 1).intValue());
            } else {
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
            }
            broadcast(intent);
        }
    }
}
