/*
 * Contract for controlling one Wink by address: connect, then issue requests and settings. Every
 * request returns void, so values such as the firmware version or battery level can reach callers
 * only through the Listener callbacks registered with addWinkApiListener.
 */
package com.sytenia.wink.api;

public interface WinkApi {
	void connectWink(String winkAddress);
    void disconnectWink();
	void getFirmwareVersion();
	void getBatteryLevel();
	void setTime(long milliseconds);
	void setTemperatureUnit(int mode);
	void setTemperaturePrecision(int precision);
	void setLEDState(boolean enabled);
	void setLRAState(boolean enabled);
	void getWinkConfiguration();
	void getSerialNumber();
	/**
	 * Takes the whole firmware image at once; progress is reported through onOtaProgress(offset,
	 * percent) and completion through onOtaFinish.
	 */
	void startOta(byte[] data);

	/**
	 * Listeners added here are the only channel this interface offers for connection state and
	 * replies; remove a listener to stop its callbacks.
	 */
	void addWinkApiListener(Listener listener);
	void removeWinkApiListener(Listener listener);
	
	public interface Listener {

		public void onConnected(String winkAddress);
		
		public void onConnectionFailed(String winkAddress);
		
		public void onDisconnected();
		
		public void onReceiveFirmwareVersion(String version);

		public void onReceiveBatteryLevel(int level);

        public void onReceiveTemperatureUnit(int mode);
        
        public void onReceiveTemperaturePrecision(int precision);

        public void onReceiveTemperature(WinkTemp temperature);

        public void onReceiveStoredPacketCount(int count);

        public void onReceiveSerialNumber(String serialNumber);

        public void onReceiveLEDState(boolean enabled);

        public void onReceiveLRAState(boolean enabled);

        public void  onOtaProgress(int offset, int percent);

        public void onOtaFinish();
	}
}
