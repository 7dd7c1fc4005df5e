/*
 * Exercises the app's Bluetooth path end to end under Robolectric. Each of the first three tests
 * opens the main activity, makes a device show up in a scan and taps its home tile. It then feeds
 * connection, discovery and notifications through the shadows and checks the AppClass values, the
 * tile captions and the bytes written back. The last two tests skip the activity and hand
 * ACTION_DATA_AVAILABLE intents straight to BLEReceiver. The steps idle the main looper, because
 * the broadcasts and timers run there and nothing shows until they do.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.services.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.UUID;

import stubs.AppDriver;
import stubs.MenuServer;

/**
 * The bike and the heart-rate strap are driven through Robolectric's Bluetooth shadows: a scan
 * result offering the device's service, its GATT server's services, notifications carrying real
 * frames, and the frames the app writes.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    // The worked frame: byte 4 battery, 5 current, 6 speed, 8 torque, 13 cadence, 16 sensor flags, 17 health
    private static byte[] frame(int battery, int speed, int torque) {
        return new byte[]{0, 0, 0, 0, (byte) battery, 0x0A, (byte) speed, 0, (byte) torque, 0, 0x28, 0, 0, 0x46, 0, 0, 0x07, 0x22};
    }

    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    private AppClass app;

    /**
     * Starts the stub menu server and walks from the splash to a started main activity. app is
     * ActivityMain.selfApp, the AppClass the asserts read.
     */
    private void openMain() throws Exception {
        MenuServer.start();
        AppDriver.startSplash();
        controller = AppDriver.openStartedMain();
        main = controller.get();
        app = ActivityMain.selfApp;
    }

    /** A device near by offering the service; once the app connects, it answers with its GATT server. */
    private BluetoothGatt connectDevice(int tile, String address, BluetoothGattService service) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        UUID uuid = service.getUuid();
        // An advertising structure of length 3 and type 0x03, the complete list of 16-bit service
        // UUIDs, holding the short UUID low byte first. These are bits 32-39 and then 40-47 of the
        // UUID's high half, so 0000fff0-… gives f0, then ff.
        byte[] advertisement = {3, 0x03, (byte) (uuid.getMostSignificantBits() >> 32), (byte) (uuid.getMostSignificantBits() >> 40)};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0));
        shadowOf(adapter).setEnabled(true);
        View button = main.findViewById(tile);
        button.performClick();
        // The tile stays disabled while the connection is pending, and is enabled again once the
        // connected broadcast has been handled.
        assertFalse(button.isEnabled());
        // The newest gatt is taken because each connect makes another one for the same device, as
        // when the third test connects the bike a second time.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        // Services are offered before the connection is reported, so the discovery started on
        // connect finds them.
        shadowOf(gatt).notifyConnection(address);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        return gatt;
    }

    private static BluetoothGattService service(String uuid, String notifyUuid, String writeUuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (writeUuid != null)
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** The device notifies a new value of its characteristic, as the platform hands it on. */
    private static void notifyValue(BluetoothGatt gatt, BluetoothGattService service, byte[] value) {
        // Index 0 is the notify characteristic, since service() adds it first. Its value is set as
        // well, because BluetoothLeService reads getValue() rather than the passed array.
        BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(0);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String caption(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theBikeSendsStatusFramesAndGetsACommandFrameEveryOneAndAHalfSeconds() throws Exception {
        openMain();
        BluetoothGattService bike = service(BLEGattAttributes.BIKE_SERVICE, BLEGattAttributes.BIKE_STATUS_CHARACTERISTIC, BLEGattAttributes.BIKE_COMMAND_CHARACTERISTIC);
        BluetoothGatt gatt = connectDevice(R.id.btn_connect_bike_home, "00:11:22:33:44:55", bike);

        notifyValue(gatt, bike, frame(0x22, 0x1E, 0x50));
        assertEquals(18.36f, app.floatSpeedValue, 0.001f);
        assertEquals(90, app.intBatLevel);
        assertEquals(241.327f, app.floatPowerValue, 0.001f);
        assertEquals(70f, app.floatCadenceValue, 0f);
        assertEquals(main.getString(R.string.disconnect_bike), caption(R.id.tv_connect_bike_home));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertArrayEquals(new byte[]{'@', 'C', 0, 9, 0, 3, 4, 5, 6, 0x0D}, shadowOf(gatt).getLatestWrittenBytes());

        // A second service discovery keeps one command loop
        gatt.discoverServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        int sent = AppClass.caloriasTimer;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The counter must rise by exactly two in 3 s, one step per 1.5 s; a second loop started
        // by the new discovery would double that.
        assertEquals(sent + 2, AppClass.caloriasTimer);
    }

    @Test
    public void theStrapGivesTheHeartRateUntilItIsDisconnected() throws Exception {
        openMain();
        BluetoothGattService strap = service(BLEGattAttributes.HR_MEASURE_SERVICE, BLEGattAttributes.HEART_RATE_MEASUREMENT, null);
        BluetoothGatt gatt = connectDevice(R.id.btn_connect_hr_home, "00:11:22:33:44:66", strap);
        // The strap's latest write is the enable value on its configuration descriptor, so the app
        // subscribed once discovery finished.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // 8-bit heart rate 72, then an RR interval
        notifyValue(gatt, strap, new byte[]{0x10, 72, 0x20, 0x03});
        // Flags 0x10 have bit 0 clear, so BluetoothLeService reads the rate as 8 bits at offset 1,
        // which is 72; the RR bytes after it are not read.
        assertEquals(72f, app.floatHearthRateValue, 0f);
        assertEquals(main.getString(R.string.disconnect_hr), caption(R.id.tv_connect_hr_home));

        // A second tap on the tile disconnects the strap; the asserts below need the disconnected
        // broadcast handled, hence the idle.
        main.findViewById(R.id.btn_connect_hr_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.boolBLEHRConnect);
        assertEquals(0f, app.floatHearthRateValue, 0f);
        assertEquals(main.getString(R.string.connect_hr), caption(R.id.tv_connect_hr_home));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void afterTheAppIsLeftWithBackBothShowDisconnectedAndTheBikeConnectsAgain() throws Exception {
        openMain();
        BluetoothGattService bike = service(BLEGattAttributes.BIKE_SERVICE, BLEGattAttributes.BIKE_STATUS_CHARACTERISTIC, BLEGattAttributes.BIKE_COMMAND_CHARACTERISTIC);
        BluetoothGattService strap = service(BLEGattAttributes.HR_MEASURE_SERVICE, BLEGattAttributes.HEART_RATE_MEASUREMENT, null);
        notifyValue(connectDevice(R.id.btn_connect_bike_home, "00:11:22:33:44:55", bike), bike, frame(0x22, 0x1E, 0x50));
        notifyValue(connectDevice(R.id.btn_connect_hr_home, "00:11:22:33:44:66", strap), strap, new byte[]{0x10, 72});

        // Back must finish the activity before the controller destroys it; openMain then builds a
        // fresh one, which must show both links as down.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        openMain();
        assertEquals(main.getString(R.string.connect_bike), caption(R.id.tv_connect_bike_home));
        assertEquals(main.getString(R.string.connect_hr), caption(R.id.tv_connect_hr_home));
        assertEquals(0f, app.floatHearthRateValue, 0f);

        // Connecting the bike again must restart the command frames, which the same written frame
        // after 2.5 s shows.
        BluetoothGatt gatt = connectDevice(R.id.btn_connect_bike_home, "00:11:22:33:44:55", bike);
        notifyValue(gatt, bike, frame(0x22, 0x1E, 0x50));
        assertEquals(main.getString(R.string.disconnect_bike), caption(R.id.tv_connect_bike_home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertArrayEquals(new byte[]{'@', 'C', 0, 9, 0, 3, 4, 5, 6, 0x0D}, shadowOf(gatt).getLatestWrittenBytes());
    }

    private void receive(BLEReceiver receiver, byte[] frame) {
        // Calls the receiver directly with the intent BluetoothLeService would broadcast for a
        // bike frame, here without the IS_HR extra.
        receiver.onReceive(app, new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA, frame));
    }

    @Test
    public void framesGiveBatteryUpToFullSpeedByWheelSizeAndRiderPowerAboveTheFirstTorqueReading() {
        // No activity is opened; selfApp is pointed at the application object, so it and app are
        // the same AppClass.
        ActivityMain.selfApp = app = (AppClass) RuntimeEnvironment.getApplication();
        BLEReceiver receiver = new BLEReceiver();
        app.selfAppConfigure.intBikeWheelSize = 1350;
        receive(receiver, frame(0x28, 0x1E, 0x50));
        assertEquals(100, app.intBatLevel);
        // 1350 / 12 in whole numbers is 112, times 30 pulses, times 0.0036
        assertEquals(12.096f, app.floatSpeedValue, 0.001f);
        // The first torque reading sets the base, so rider power starts at 0.
        assertEquals(0f, app.floatDeviceManPower, 0f);

        // Torque 0x5A is above the first reading, so rider power appears; the total is that power
        // plus 241.327, the figure the first test expects for torque 0x50.
        receive(receiver, frame(0x28, 0x1E, 0x5A));
        assertEquals(67.698f, app.floatDeviceManPower, 0.001f);
        assertEquals(67.698f + 241.327f, app.floatPowerValue, 0.001f);
        // Torque 0x46 is below the first reading, and the result is 0 rather than a negative
        // power.
        receive(receiver, frame(0x28, 0x1E, 0x46));
        assertEquals(0f, app.floatDeviceManPower, 0f);
    }

    // Instrumented, the receiver reads the time from the looper's clock
    @Test
    @Config(instrumentedPackages = "com.bh.premium.android")
    public void caloriesAreAddedOnEveryTenthFrameForTheTimeSinceTheLast() {
        ActivityMain.selfApp = app = (AppClass) RuntimeEnvironment.getApplication();
        BLEReceiver receiver = new BLEReceiver();
        // Frames at 1 Hz until one closes a tenth
        int tenths = app.intCaloriesTripTime;
        // Sends frames at 1 s steps until intCaloriesTripTime moves, so the counting below starts
        // right at a tenth's boundary.
        while (app.intCaloriesTripTime == tenths) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            receive(receiver, frame(0x22, 0x1E, 0x50));
        }
        // 5.5 × 0.0175 × 80 is 7.7 kcal a minute, and 10 s is a sixth of that, 1.2833, the rise
        // the final assert expects.
        float calories = app.floatCaloriesTrip;
        for (int i = 1; i <= 10; i++) {
            // Each check comes before the next frame, so the first nine frames after the boundary
            // must leave the calories as they were; only the tenth adds them.
            assertEquals(calories, app.floatCaloriesTrip, 0f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            receive(receiver, frame(0x22, 0x1E, 0x50));
        }
        // 18.36 km/h counts 8, so (8 - 2.5) * 0.0175 kcal per kg and minute, 80 kg, 10 s
        assertEquals(calories + 1.2833f, app.floatCaloriesTrip, 0.0001f);
    }
}
