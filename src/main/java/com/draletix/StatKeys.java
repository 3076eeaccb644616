/*
 * String keys and a StatType enum naming the stat categories. In the code shown, SocketIoManager
 * passes SocketIO_Status and Parents_App_Status to createSmartToyStat.
 */
package com.draletix;

public class StatKeys
{
    public static final String BATTERY_PERCENT_KEY = "BATTERY_PERCENT";
    public static final String CHARGING_STATUS_KEY = "CHARGING_STATUS";
    public static final String SPEECH_RESULT_KEY = "SPEECH_RESULT";
    public static final String SPEECH_CONFIDENCE_SCORE_KEY = "SPEECH_CONFIDENCE_SCORE";
    public static final String SNAPSHOT_ID_KEY = "SNAPSHOT_ID";
    public static final String VOLUME_LEVEL_KEY = "VOLUME_LEVEL";

    public enum StatType
    {
        App_Version,
        Device_Serial_Number,
        Firmware_Version,
        Speech_Result,
        Wifi_Status,
        Parents_App_Status,
        Running_Activity,
        Bluetooth_Status,
        SocketIO_Status,
        Battery_Status,
        Content_Updated,
        Latest_Snapshot,
        Volume
    }
}
