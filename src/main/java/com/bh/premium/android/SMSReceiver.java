/*
 * Handles incoming SMS broadcasts by joining all the message parts' bodies, and acts only when the
 * sender contains the GPS number saved in preferences. A body containing "maps?q=" is parsed as a
 * latitude,longitude pair and rebroadcast inside the app as LOCATION_RECEIVED. Any other body
 * without "trackanywhere" opens ShowSMSDisplay with the text.
 */
package com.bh.premium.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class SMSReceiver extends BroadcastReceiver {

	private OnSMSReceiverListener mListener;
	public static final String LOCATION_RECEIVED = "LOCATION RECEIVED";
	public static final String LOCATION_EXTRA = "LOCATION EXTRA";

	public interface OnSMSReceiverListener {
	    void onLocationReceived (LatLng coords);
	}
	
	public void setOnSMSReceiverListener(OnSMSReceiverListener l) {
        mListener=l;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// ---get the SMS message passed in---
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;
		String str = "",numero="";
		
		if (bundle != null) {
			// ---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			// A long message arrives as several PDUs. Their bodies are joined in order, and the
			// sender is taken from the last one.
			msgs = new SmsMessage[pdus.length];
			for (int i = 0; i < msgs.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				numero = msgs[i].getOriginatingAddress();
				str += msgs[i].getMessageBody();

			}
		}

		SharedPreferences prefs = context.getSharedPreferences(
                AppClass.GPS_TRACKER_PREFS, Context.MODE_PRIVATE);
	        String gpsNumber = prefs.getString(AppClass.GPS_NUM, "");
	        // contains lets a stored number match a sender address that has extra characters
	        // around it. The empty check matters because every address contains "", so an unset
	        // number would otherwise match all senders.
	        if (numero.contains(gpsNumber) && !gpsNumber.equals("")) {
	        Log.d("sms recibido de "+numero,str);
			if (str.contains("maps?q=")) {
				Log.d("sms tipo","Localización");
				Double loclat = 0.0d, loclong = 0.0d;
				try {
					// Uses the last "q=" and the last comma; for example, "...maps?q=41.38,2.17"
					// gives strLat "41.38" and strLng "2.17".
					String strLat=str.substring(str.lastIndexOf("q=")+2,str.lastIndexOf(","));
					String strLng=str.substring(str.lastIndexOf(",")+1);
					Log.d("localización recibida",strLat+","+strLng);
					loclat = Double.parseDouble(strLat);
					loclong = Double.parseDouble(strLng);
				} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
					// An unparsable position, or one with no comma after "q=", is still broadcast,
					// as 0,0.
					loclat = 0.0d;
					loclong = 0.0d;
				}
				double[] coord = { loclat, loclong };
				Intent i =new Intent(LOCATION_RECEIVED);
				// Receivers read a double[] of {latitude, longitude} under LOCATION_EXTRA. The
				// position goes only to this app's own receivers.
				i.putExtra(LOCATION_EXTRA, coord);
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}
			else {
				// Messages containing "trackanywhere" are dropped without being shown.
				if(!str.contains("trackanywhere")){
					Log.d("sms tipo","general");
					// FLAG_ACTIVITY_NEW_TASK is added because the receiver's context is not an
					// Activity.
					Intent sintent = new Intent(context, ShowSMSDisplay.class);
					// ---start the Display with the incoming SMS message---
					sintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sintent.putExtra(AppClass.SMS_TEXT_EXTRA, str);
					context.startActivity(sintent);
				}
			}
		}
	}

}
