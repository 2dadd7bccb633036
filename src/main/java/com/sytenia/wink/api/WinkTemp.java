package com.sytenia.wink.api;

/**
 * Plain holder passed to Listener.onReceiveTemperature; all fields are public and mutable.
 */
public class WinkTemp {
	
	public long Timestamp;
	//unit will be set by the setTemperatureUnit 
	public float Temperature;
	public int PacketIndex;

}
