/*
 * Holds the fixed UUIDs used to locate the Wink's services, characteristics and descriptors. The
 * class has only constants and no behaviour.
 */
package com.sytenia.wink.api;

import java.util.UUID;

/** 
 * Gatt profile UUIDs used by the Wink.
 */
@SuppressWarnings("unused")
public class WinkGattProfile {
	
	// announce message in advertisement packet: byte index 0 will be 0x01 if the device is unpaired and 0x00 given if it is paired
    
	// primary service
	public static final UUID WINK_SERVICE = UUID.fromString("EB03BC60-1BFB-11E5-9C6A-0002A5D5C51B");
	/**
	 * Custom 128-bit UUIDs like these must match the device's values exactly, because a GATT
	 * lookup compares full UUIDs.
	 */
	public static final UUID PACKET_CHAR = UUID.fromString("B46E6240-DC0F-11E3-B30D-0002A5D5C51B");
	public static final UUID CONFIGURATION_CHAR = UUID.fromString("AEEDFF60-DC0F-11E3-831B-0002A5D5C51B");
	public static final UUID STORE_FORWARD_SERVICE = UUID.fromString("DE66E600-FE03-11E4-AAEB-0002A5D5C51B");
	public static final UUID TEMPERATURE_CHAR = UUID.fromString("706C6100-FE05-11E4-B94A-0002A5D5C51B");
	public static final UUID TIME_CHAR = UUID.fromString("72DB69C0-2558-11E5-8A7E-0002A5D5C51B");
	
	//battery service
	public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	/**
	 * These are standard Bluetooth SIG 16-bit UUIDs expanded with the base UUID
	 * 0000xxxx-0000-1000-8000-00805f9b34fb. 0x2A19 is the Battery Level characteristic of the
	 * 0x180F Battery Service.
	 */
	public static final UUID BATTERY_LEVEL_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	// device info service
	public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * 0x2A25 and 0x2A26 are the standard Serial Number String and Firmware Revision String
	 * characteristics of the 0x180A Device Information service.
	 */
	public static final UUID SERIAL_NUMBER_CHAR = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	public static final UUID FIRMWARE_REV_CHAR = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");


    // SPP Service
    public static final UUID SPP_SERVICE = UUID.fromString("aa17a540-01ba-11e6-9a9e-0002a5d5c51b");
    public static final UUID SPP_READ_INDICATE_CHAR = UUID.fromString("68d31a80-e647-11e5-b66e-0002a5d5c51b");
    public static final UUID SPP_WRITE_CHAR = UUID.fromString("505d9040-01bb-11e6-a59b-0002a5d5c51b");

	// generic
	public static final UUID CHARACTERISTIC_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // OTA
    public static final UUID UUID_UPGRADE_SERVICE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f");
    public static final UUID UUID_UPGRADE_CONTROL_POINT = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b");
    public static final UUID UUID_UPGRADE_DATA = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36");
    /**
     * Has the same value as CHARACTERISTIC_CONFIG_DESCRIPTOR, the standard 0x2902 Client
     * Characteristic Configuration descriptor; writing it turns notifications or indications on or
     * off.
     */
    public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");  //descriptor

}
