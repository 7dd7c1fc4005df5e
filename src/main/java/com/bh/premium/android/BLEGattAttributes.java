/*
 * Holds UUID strings for Bluetooth GATT services, characteristics and the client configuration
 * descriptor, along with a shared attributes list.
 */
package com.bh.premium.android;

import java.util.List;

public class BLEGattAttributes {
    /**
     * Plain strings in 8-4-4-4-12 hex form. They are compared as text unless parsed with
     * java.util.UUID.fromString.
     */
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String HEART_RATE_BATTERY     = "00002a19-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    
    public static String BIKE_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String BIKE_COMMAND_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String BIKE_STATUS_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";

	public static List<String> attributes;
	
	public	static String	HR_BATTERY_SERVICE			= "0000180f-0000-1000-8000-00805f9b34fb";
	
	public	static String	HR_MEASURE_SERVICE			= "0000180d-0000-1000-8000-00805f9b34fb";
	
}
