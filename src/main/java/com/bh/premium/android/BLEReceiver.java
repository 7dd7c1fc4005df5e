/*
 * Receives Bluetooth LE broadcasts for a bike link and a heart-rate link and copies what they
 * carry into fields of ActivityMain.selfApp. A disconnect clears the matching connected flag.
 * Service discovery turns on notifications for the bike status and heart-rate characteristics.
 * Each bike data packet is decoded byte by byte into speed, cadence, current, voltage, battery,
 * power and calorie values. Once the bike characteristic is found, a handler-driven runnable
 * writes a ten-byte command every 1.5 seconds built from the light, throttle, assist and
 * motor-mode state. The static timing and packet-count fields are shared by every instance and
 * carry calorie accounting across broadcasts.
 */
package com.bh.premium.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.services.BluetoothLeService;

import java.util.List;

public class BLEReceiver extends BroadcastReceiver{
	public BLEReceiver(){
	}
	
	private final String TAG = "premium";
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the receiver, so
	 * updateTimer and the discovery delay run on that thread.
	 */
	private Handler handler = new Handler();
	private boolean hrNotifyEnabled = false;
	/**
	 * Start of the current calorie window in System.nanoTime units; set by the first broadcast and
	 * reset on every tenth bike packet.
	 */
	private static long startTime;
	private static long elapsedTime;
	/**
	 * Bike packets received since the last calorie window closed; shared across receiver instances
	 * because it is static.
	 */
	private static int intPacketCount;
	private static boolean firstReceive;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		float floatCompValue;
		
		// The clock starts on the first broadcast of any action, before the null check below, so
		// the first window may include time before any bike data arrives.
		if (!firstReceive){
			startTime = System.nanoTime();
			firstReceive = true;
		}
		
		if (context != null && ActivityMain.selfApp != null){
			final String action = intent.getAction();
			// Used only in log text; it falls back to BluetoothAdapter.ERROR when the intent
			// carries no state extra.
			int estado = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			boolean isHR = intent.getBooleanExtra("IS_HR", false);
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.d(TAG, "BLE CONNECTED");
				Util.logToFile("BLE CONNECTED Estado:" + estado, "ble.log");
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				Log.d(TAG, "BLE DISCONNECTED");
				Util.logToFile("BLE DISCONNECTED Estado:" + estado, "ble.log");
				if(isHR){
					ActivityMain.selfApp.boolBLEHRConnect = false;
					ActivityMain.selfApp.floatHearthRateValue = 0f;
				}
				else
					ActivityMain.selfApp.boolBLEBikeConnect = false;
				// Clearing hrNotifyEnabled lets the next service discovery enable heart-rate
				// notifications again.
				hrNotifyEnabled = false;
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				Log.d(TAG, "BLE .ACTION_GATT_SERVICES_DISCOVERED");
				Util.logToFile("BLE ACTION_GATT_SERVICES_DISCOVERED Estado:" + estado, "ble.log");
				// isHR selects which link's services are returned, so each link's discovery
				// broadcast is processed separately.
				procGattServices(ActivityMain.mBluetoothLeService.getSupportedGattServices(isHR));
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// A true EXTRA_DATA_INT flag marks a heart-rate reading sent as an int, with -1
				// stored if the value is missing; anything else is treated as a bike status
				// packet.
				if (intent.getBooleanExtra("EXTRA_DATA_INT", false)){
					ActivityMain.selfApp.boolBLEHRConnect = true;
					ActivityMain.selfApp.floatHearthRateValue = intent.getIntExtra(BluetoothLeService.EXTRA_DATA, -1);
				} else {
					ActivityMain.selfApp.boolBLEBikeConnect = true;
					byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					// Bytes up to index 17 are read below, so shorter packets are dropped; the
					// bike connected flag has already been set by then.
					if (data == null || data.length < 18) {
						Log.d(TAG, "data length invalid");
						return;
					}
					Log.d(TAG, "data=" + data.toString());
					Log.d(TAG, "dataToHex=" + bytesToHex(data));
					Util.logToFile("BLE ACTION_DATA_AVAILABLE dataToHex=" + bytesToHex(data) + " Estado:" + estado, "ble.log");
					int intTmp;
					APPConfigure tempAppConfigure = ActivityMain.selfApp.selfAppConfigure;
					// Byte 16 is a flag byte: bit 0 sets boolBRM, bit 1 boolSPD and bit 2
					// boolCADENCE.
					intTmp = data[16] & 0xff;
					ActivityMain.selfApp.boolBRM = testBit(intTmp,0);
					ActivityMain.selfApp.boolSPD = testBit(intTmp,1);
					ActivityMain.selfApp.boolCADENCE = testBit(intTmp,2);
					intTmp = data[5] & 0xff;
					ActivityMain.selfApp.floatDeviceCurrent = intTmp * ActivityMain.selfApp.floatDeviceCurrentPi;
					Log.d(TAG, "HomeDisplay.selfApp.floatDeviceCurrent="+ ActivityMain.selfApp.floatDeviceCurrent);
					Util.logToFile("HomeDisplay.selfApp.floatDeviceCurrent="+ ActivityMain.selfApp.floatDeviceCurrent, "power.log");
					intTmp = data[13] & 0xff;
					ActivityMain.selfApp.floatCadenceValue = intTmp;
					intTmp = data[6] & 0xff;
					// intBikeWheelSize/12 is integer division and truncates; e.g. wheel size 2100
					// gives 175, and a raw byte of 20 gives 175*20*36/10000 = 12.6.
					ActivityMain.selfApp.floatSpeedValue = ((tempAppConfigure.intBikeWheelSize/12) * intTmp) * 36f/10000f;
					Log.d(TAG, "HomeDisplay.selfApp.floatSpeedValue="+ ActivityMain.selfApp.floatSpeedValue);
					intTmp = data[4] & 0xff;
					ActivityMain.selfApp.floatDeviceVoltage = intTmp * ActivityMain.selfApp.floatDeviceVoltagePi;
					// Battery level is voltage times ten, truncated and capped at 100; e.g.
					// voltage 8.37 gives 83.
					if ((ActivityMain.selfApp.intBatLevel = (int) (ActivityMain.selfApp.floatDeviceVoltage*10)) > 100)
						ActivityMain.selfApp.intBatLevel = 100;
					
					
					if (ActivityMain.selfApp.floatSpeedValue > ActivityMain.selfApp.floatSpeedTripMax)
						ActivityMain.selfApp.floatSpeedTripMax = ActivityMain.selfApp.floatSpeedValue;
					intPacketCount++;
					// Calories are computed once per ten bike packets, and the real elapsed time
					// is measured from startTime rather than assumed.
					if (intPacketCount>=10){
						if (ActivityMain.selfApp.floatSpeedValue > 0) {
							// Speed bands choose the compensation value: below 10 gives 4, [10,12)
							// gives 5, [12,14) gives 6, [14,16) gives 7, [16,19) gives 8, 19 or
							// more gives 10, and zero or less gives 0.
							if (ActivityMain.selfApp.floatSpeedValue < 10) {
								floatCompValue = 4f;
							} else if (ActivityMain.selfApp.floatSpeedValue >= 10 && ActivityMain.selfApp.floatSpeedValue < 12) {
								floatCompValue = 5f;
							} else if (ActivityMain.selfApp.floatSpeedValue >= 12 && ActivityMain.selfApp.floatSpeedValue < 14) {
								floatCompValue = 6f;
							} else if (ActivityMain.selfApp.floatSpeedValue >= 14 && ActivityMain.selfApp.floatSpeedValue < 16) {
								floatCompValue = 7f;
							} else if (ActivityMain.selfApp.floatSpeedValue >= 16 && ActivityMain.selfApp.floatSpeedValue < 19) {
								floatCompValue = 8f;
							} else {
								floatCompValue = 10f;
							}
						} else {
							floatCompValue = 0f;
						}
						ActivityMain.selfApp.intCaloriesTripTime += 10;
						elapsedTime = System.nanoTime() - startTime; 
						startTime = System.nanoTime();
						// Elapsed nanoseconds are truncated to whole seconds, so a 15.8 s window
						// counts as 15.
						int Segundos = (int) (elapsedTime / Math.pow(10, 9)); 
						// Assist output lowers the result; e.g. speed 13 (value 6) with intPWMOut
						// 40 gives (6 - 2.5*1.4)*0.0175 = 0.04375, and weight 70 over 15 s gives
						// 0.04375*17.5 ≈ 0.766.
						float floatMET = (floatCompValue - 2.5f * (ActivityMain.selfApp.intPWMOut / 100f + 1f)) * 0.0175f;
						float floatWeightTime = tempAppConfigure.intUserWeight * (Segundos / 60f);
//						algunas veces da negativo, aparentemente la llegada de datos no esta sincronizado con la cuenta del timer 
						if (floatMET < 0)
							floatMET = 0;
						ActivityMain.selfApp.floatCaloriesValue = floatMET * floatWeightTime;
						Log.d(TAG, "onReceive HomeDisplay.selfApp.floatSpeedValue="+ ActivityMain.selfApp.floatSpeedValue);
						Log.d(TAG, "onReceive Segundos="+ Segundos);
						Log.d(TAG, "onReceive floatCompValue="+ floatCompValue);
						Log.d(TAG, "onReceive HomeDisplay.selfApp.intPWMOut="+ ActivityMain.selfApp.intPWMOut);
						Log.d(TAG, "onReceive PWM BIKE="+ (data[10] & 0xff));
						Log.d(TAG, "onReceive tempAppConfigure.intUserWeight="+ tempAppConfigure.intUserWeight);
						Log.d(TAG, "HomeDisplay.selfApp.floatCaloriesValue="+ ActivityMain.selfApp.floatCaloriesValue);
						Util.logToFile("onReceive HomeDisplay.selfApp.floatSpeedValue="+ ActivityMain.selfApp.floatSpeedValue, "onreceive.log");
						Util.logToFile("onReceive Segundos="+ Segundos, "onreceive.log");
						Util.logToFile("onReceive floatCompValue=" + floatCompValue, "onreceive.log");
						Util.logToFile("onReceive tempAppConfigure.intUserWeight=" + tempAppConfigure.intUserWeight, "onreceive.log");
						Util.logToFile("onReceive HomeDisplay.selfApp.intPWMOut=" + ActivityMain.selfApp.intPWMOut, "onreceive.log");
						Util.logToFile("HomeDisplay.selfApp.floatCaloriesValue="+ ActivityMain.selfApp.floatCaloriesValue, "onreceive.log");
						// Both counters restart together; caloriasTimer is the count of commands
						// updateTimer has sent since the last window.
						intPacketCount = 0;
						AppClass.caloriasTimer = 0;
					}
					intTmp = data[17] & 0xff;
					// The state-of-health byte reuses the voltage factor and is capped at 10.
					ActivityMain.selfApp.floatDeviceBatterySOH = intTmp * ActivityMain.selfApp.floatDeviceVoltagePi;
					if (ActivityMain.selfApp.floatDeviceBatterySOH > 10.0)
						ActivityMain.selfApp.floatDeviceBatterySOH = 10f;
					intTmp = data[8] & 0xff;
					Log.d(TAG, "Power intSetValue="+ intTmp);
					// Byte 8 is scaled onto 0 to 5; e.g. 51 gives 1.0 and 255 gives 5.0.
					ActivityMain.selfApp.floatDeviceTMMValue = intTmp * 5 / 255.0f;
					// While the field still holds -1, the first byte 8 value seen becomes the
					// baseline that later readings are measured against.
					if (ActivityMain.selfApp.floatDeviceManPowerFirst == -1.0f)
						ActivityMain.selfApp.floatDeviceManPowerFirst = intTmp;
					float r;
					// Only readings above the baseline count; e.g. 10 above gives 10*9.8*3.14*0.22
					// ≈ 67.7, and readings at or below it give 0.
					if (intTmp > ActivityMain.selfApp.floatDeviceManPowerFirst){
						r = intTmp - ActivityMain.selfApp.floatDeviceManPowerFirst;
						double e;
						e = r;
						e = e * 9.8 * 3.14 * 0.22;
						ActivityMain.selfApp.floatDeviceManPower = (float)e;
					}
					else
						ActivityMain.selfApp.floatDeviceManPower = 0f;
					Log.d(TAG, "HomeDisplay.selfApp.floatDeviceManPower="+ ActivityMain.selfApp.floatDeviceManPower);
					// The factor rises with voltage: below 1 gives 32, below 2 gives 34, below 4
					// gives 35, below 6 gives 37, below 8 gives 38, otherwise 40; e.g. 5 V with
					// current 2.0 gives 37*2.0 = 74.
					int intPowerFactor = 40;
					float floatVol;
					floatVol = ActivityMain.selfApp.floatDeviceVoltage;
					if (floatVol < 1 )
						intPowerFactor = 32;
					else if (floatVol < 2 )
						intPowerFactor = 34;
					else if (floatVol < 4 )
						intPowerFactor = 35;
					else if (floatVol < 6 )
						intPowerFactor = 37;
					else if (floatVol < 8 )
						intPowerFactor = 38;
					ActivityMain.selfApp.floatMotorPowerValue = intPowerFactor * ActivityMain.selfApp.floatDeviceCurrent;
					Log.d(TAG, "HomeDisplay.selfApp.floatMotorPowerValue="+ ActivityMain.selfApp.floatMotorPowerValue);
					Util.logToFile("floatMotorPowerValue=" + ActivityMain.selfApp.floatMotorPowerValue, "power.log");
						
					// Total power is the rider part from byte 8 plus the motor part from the
					// current.
					ActivityMain.selfApp.floatPowerValue = ActivityMain.selfApp.floatDeviceManPower + ActivityMain.selfApp.floatMotorPowerValue;
					ActivityMain.selfApp.intDeviceErrorID = data[3] & 0xff;
					// The window's calories are moved into the trip and lifetime totals and then
					// zeroed, so each window is added exactly once even though this check runs on
					// every packet.
					if (ActivityMain.selfApp.floatCaloriesValue > 0){
						ActivityMain.selfApp.floatCaloriesTrip += ActivityMain.selfApp.floatCaloriesValue;
						ActivityMain.selfApp.floatCaloriesTotal += ActivityMain.selfApp.floatCaloriesValue;
						ActivityMain.selfApp.floatCaloriesValue = 0;
					}
				}
			}
		}
		
		
		
		
	}

	// Periodically sends the assist/light/throttle settings to the bike
	private Runnable updateTimer = new Runnable() {
		// Builds the command from current app state on each run, so changes to light, throttle,
		// assist or motor mode go out with the next send.
		public void run() {
			byte[] message = new byte[10];

			// '@' and 'C' form the fixed two-byte header; bytes 6 to 9 are constant.
			message[0] = '@';
			message[1] = 'C';
			if (ActivityMain.selfApp.boolLight)
				message[2] = 0x01;
			else
				message[2] = 0x00;
			// The throttle flag is sent as 0x06 when on and 0x09 when off.
			if (ActivityMain.selfApp.boolThrottle)
				message[3] = 0x06;
			else
				message[3] = 0x09;
			
			// The cast keeps only the low eight bits of intPWMOut.
			message[4] = (byte)ActivityMain.selfApp.intPWMOut;
			Util.logToFile("Envío de asistencia charSend[4]=" + message[4], "charsend4.log");
			message[5] = (byte)ActivityMain.selfApp.intMotorMode;
			message[6] = 0x04;
			message[7] = 0x05;
			message[8] = 0x06;
			message[9] = 0x0D;
			// The next run is scheduled only while the service exists; if it is null the chain
			// stops until a later discovery restarts it, though caloriasTimer still counts this
			// run.
			if (ActivityMain.mBluetoothLeService != null) {
				ActivityMain.mBluetoothLeService.writeCharacteristic(message);
				handler.postDelayed(this, 1500);
			}
			Log.d(TAG, "Motor Mode: " + message[5]);

			Log.d(TAG, "send data=" + bytesToHex(message));
			AppClass.caloriasTimer++;
			
			
		}
	};
	
	
	
	
	

	
	/**
	 * Scans the given services for the bike and heart-rate services, then enables notifications on
	 * their status or measurement characteristic and starts the send loop for the bike.
	 */
	private void procGattServices(List<BluetoothGattService> gattServices) {
		for (BluetoothGattService gattService : gattServices) {
			String uuid = gattService.getUuid().toString();
			Log.d(TAG, "Service UUID=" + uuid);
			
			if (uuid.equals(BLEGattAttributes.BIKE_SERVICE)
					|| uuid.equals(BLEGattAttributes.HR_MEASURE_SERVICE)) {

				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					Log.d(TAG, "Keyboard Characteristic UUID=" + uuid);
					if (uuid.equals(BLEGattAttributes.BIKE_STATUS_CHARACTERISTIC)
							|| uuid.equals(BLEGattAttributes.HEART_RATE_MEASUREMENT)) {

						// Heart-rate notifications are enabled only once, until a disconnect clears
						// hrNotifyEnabled.
						if (uuid.equals(BLEGattAttributes.HEART_RATE_MEASUREMENT) && hrNotifyEnabled == false) {
							ActivityMain.mBluetoothLeService
									.setCharacteristicNotification(
											gattCharacteristic, true, true);
							hrNotifyEnabled = true;
						} else if (!uuid
								.equals(BLEGattAttributes.HEART_RATE_MEASUREMENT)){
							// The third argument is true for the heart-rate characteristic and
							// false for the bike status one.
							ActivityMain.mBluetoothLeService
									.setCharacteristicNotification(
											gattCharacteristic, true, false);
							
							// updateTimer first runs about two seconds after discovery. A later
							// discovery restarts the one chain rather than starting another.
							handler.postDelayed(new Runnable(){
							  @Override
							  public void run(){
								  // Removing pending runs before posting keeps a single
								  // updateTimer chain even if discovery repeats.
								  handler.removeCallbacks(updateTimer);
								  handler.postDelayed(updateTimer, 1 * 1000L);
							    }
							}, 1000L);
						}
					}
				}
			}
		}
	}









protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
/**
 * Each byte becomes two uppercase hex digits, high nibble first; e.g. 0x3F gives "3F" and a byte
 * of -1 gives "FF" because of the 0xFF mask.
 */
private String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    int v;
    for (int j = 0; j < bytes.length; j++) {
        v = bytes[j] & 0xFF;
        hexChars[j * 2] = hexArray[v >>> 4];
        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
}

/**
 * Returns whether the bit at position is set; e.g. number 5 with position 2 tests 5 & 4 = 4, so it
 * is true.
 */
private boolean testBit(int number, int position){
    return (number & (1<<position)) != 0;
}

	
}
