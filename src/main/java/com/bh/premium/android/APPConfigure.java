/*
 * Holds the user, bike, sensor-connection and display settings as public fields with defaults, and
 * persists them to a private SharedPreferences file named by strAppConfigureDesc. The constructor
 * keeps the app object and fills the visible data-view list with IDs 0 to 12. doLoadAPPConfigure
 * reads each key and falls back to the field's current value, so defaults or earlier in-memory
 * values survive any key that was never saved. doSaveAPPConfigure writes the same keys and
 * commits. The data-view list is stored as its toString text and parsed back by
 * doGetArrayDataViewVisableFromStr.
 */
package com.bh.premium.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class APPConfigure {
	
	/**
	 * Supplies getSharedPreferences for load and save, so it must be non-null before either is
	 * called.
	 */
	AppClass				selfApp						=	null;
	
	/**
	 * Also the SharedPreferences file name. Changing it points load at a different file, where
	 * every key is absent and each field keeps its current value.
	 */
	public	String	strAppConfigureDesc		=	"BHPREMIUM";
	
	public	String	strUserName				=	"BH User";
	public	int			intUserWeight			=	80;
	public	int			intUserHeight			=	175;
	public	int			intUserAge				=	25;
	public	boolean	boolUserUnit			=	false;
	
	public	int			intBikeWheelSize			=	2050;
	public	int			intBikeCrankLength  	=	100;
	public	int			intBikeBatteryAH  		=	10;
	
	public	boolean	boolAntConnectToBMP		=	true;
	public	boolean	boolAntConnectToRPM		=	true;
	public	boolean	boolAntConnectToSPD		=	true;
	
	public	boolean	boolBTConnectToBMP		=	false;
	public	boolean	boolBTConnectToRPM		=	false;
	public	boolean	boolBTConnectToSPD		=	false;
	
	public	int			intRideHRMaxSet				= 140;

	public	int			intDataViewSelFlat		= 0;
	public	int			intDataViewVisableCount	= 2;
	public	int			intMapViewSelFlat		= 0;

	/**
	 * Replaced with a new list on every init or parse, never edited in place.
	 */
	public	ArrayList<Integer>	arrayDataViewVisable	=	null;	//Data View Visable ID
	public	String	strArrayDataViewVisable	=	"";
	
	
	public APPConfigure(AppClass context)
	{
		selfApp = context;

    // Filling the list here keeps it non-null, which load depends on because it builds its
    // fallback string from it.
    doInitArrayDataViewVisable();
	}
	
	public void doInitArrayDataViewVisable()
	{
		arrayDataViewVisable = new ArrayList<Integer>();

		for(int intIndex = 0; intIndex < 13; intIndex++)
		{
			arrayDataViewVisable.add(intIndex);
		}
		
		// With IDs 0 to 12 this gives "[0, 1, 2, ..., 12]", the same form the parser below reads.
		strArrayDataViewVisable = arrayDataViewVisable.toString();
	}
	
	public void doGetArrayDataViewVisableFromStr(String strArrayVisable)
	{
		// Example: "[3, 0, 7]" becomes "3, 0, 7", splits into "3", " 0" and " 7", and trimming
		// yields 3, 0 and 7. An empty or non-numeric entry, such as from "[]", makes
		// Integer.valueOf throw NumberFormatException after the field has already been replaced.
		String[] arrayStringTemp = strArrayVisable.replace("[", "").replace("]", "").split(",");
		
		arrayDataViewVisable = new ArrayList<Integer>();
		
		for(int intIndex = 0; intIndex < arrayStringTemp.length; intIndex++)
		{
			arrayDataViewVisable.add(Integer.valueOf(arrayStringTemp[intIndex].trim()));
		}
	}
	
	public String doGetStrDataViewVisableFromArray()
	{
		// AbstractList.toString output such as "[1, 2]", which round-trips through the parser
		// above.
		return arrayDataViewVisable.toString();
	}
	
	public void doLoadAPPConfigure()
	{
		// Load and save must use the same file name.
		SharedPreferences settingsTemp = selfApp.getSharedPreferences(strAppConfigureDesc, Context.MODE_PRIVATE);
		
		// Each getter's default is the current field value, so absent keys leave the field
		// unchanged.
		strUserName					=	settingsTemp.getString("strUserName"					,	strUserName);
		intUserWeight				=	settingsTemp.getInt("intUserWeight"						,	intUserWeight);
		intUserHeight				=	settingsTemp.getInt("intUserHeight"						,	intUserHeight);
		intUserAge					=	settingsTemp.getInt("intUserAge"						,	intUserAge);
		boolUserUnit				=	settingsTemp.getBoolean("boolUserUnit"					,	boolUserUnit);
		
    intBikeWheelSize				=	settingsTemp.getInt("intBikeWheelSize"					,	intBikeWheelSize);
		intBikeCrankLength			=	settingsTemp.getInt("intBikeCrankLength"				,	intBikeCrankLength);
		intBikeBatteryAH			=	settingsTemp.getInt("intBikeBatteryAH"				,	intBikeBatteryAH);
		
		boolAntConnectToBMP			=	settingsTemp.getBoolean("boolAntConnectToBMP"			,	boolAntConnectToBMP);
		boolAntConnectToRPM			=	settingsTemp.getBoolean("boolAntConnectToRPM"			,	boolAntConnectToRPM);
		boolAntConnectToSPD			=	settingsTemp.getBoolean("boolAntConnectToSPD"			,	boolAntConnectToSPD);
		
		boolBTConnectToBMP			=	settingsTemp.getBoolean("boolBTConnectToBMP"			,	boolBTConnectToBMP);
		boolBTConnectToRPM			=	settingsTemp.getBoolean("boolBTConnectToRPM"			,	boolBTConnectToRPM);
		boolBTConnectToSPD			=	settingsTemp.getBoolean("boolBTConnectToSPD"			,	boolBTConnectToSPD);
		
		intRideHRMaxSet				=	settingsTemp.getInt("intRideHRMaxSet"			,	intRideHRMaxSet);
		intDataViewSelFlat			=	settingsTemp.getInt("intDataViewSelFlat"		,	intDataViewSelFlat);
		intDataViewVisableCount		=	settingsTemp.getInt("intDataViewVisableCount"	,	intDataViewVisableCount);
		
		intMapViewSelFlat			=	settingsTemp.getInt("intMapViewSelFlat"			,	intMapViewSelFlat);
		
		// With no stored key, the fallback is the current list's own text, so the list is
		// re-parsed into an equal list.
		doGetArrayDataViewVisableFromStr(settingsTemp.getString("arrayDataViewVisableStr"	, doGetStrDataViewVisableFromArray()));
	}
	
	public void doSaveAPPConfigure()
	{
		SharedPreferences.Editor settingsTemp = selfApp.getSharedPreferences(strAppConfigureDesc, Context.MODE_PRIVATE).edit();

		settingsTemp.putString("strUserName"					,	strUserName);
		settingsTemp.putInt("intUserWeight"						,	intUserWeight);
		settingsTemp.putInt("intUserHeight"						,	intUserHeight);
		settingsTemp.putInt("intUserAge"						,	intUserAge);	
		settingsTemp.putBoolean("boolUserUnit"					,	boolUserUnit);
		
		settingsTemp.putInt("intBikeWheelSize"					,	intBikeWheelSize);
		settingsTemp.putInt("intBikeCrankLength"				,	intBikeCrankLength);
		settingsTemp.putInt("intBikeBatteryAH"				,	intBikeBatteryAH);

		settingsTemp.putBoolean("boolAntConnectToBMP"			,	boolAntConnectToBMP);
		settingsTemp.putBoolean("boolAntConnectToRPM"			,	boolAntConnectToRPM);
		settingsTemp.putBoolean("boolAntConnectToSPD"			,	boolAntConnectToSPD);

		settingsTemp.putBoolean("boolBTConnectToBMP"			,	boolBTConnectToBMP);
		settingsTemp.putBoolean("boolBTConnectToRPM"			,	boolBTConnectToRPM);
		settingsTemp.putBoolean("boolBTConnectToSPD"			,	boolBTConnectToSPD);

		settingsTemp.putInt("intRideHRMaxSet"					,	intRideHRMaxSet);
		
		settingsTemp.putInt("intDataViewSelFlat"				,	intDataViewSelFlat);
		settingsTemp.putInt("intDataViewVisableCount"			,	intDataViewVisableCount);
		settingsTemp.putInt("intMapViewSelFlat"					,	intMapViewSelFlat);

		// Stored as text because SharedPreferences has no integer-list type.
		settingsTemp.putString("arrayDataViewVisableStr"		,	doGetStrDataViewVisableFromArray());

		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		settingsTemp.commit();
	}	

}
