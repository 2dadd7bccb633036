/*
 * Starts or stops a search for the closest Wink or one at a known address; registered listeners
 * receive the addresses found.
 */
package com.sytenia.wink.api;

public interface WinkScanner {
	void discoverClosestWink();
	void discoverPairedWink(String address);
	void stopDiscovery();

	void addWinkScannerListener(Listener listener);
	void removeWinkScannerListener(Listener listener);
	
	public interface Listener {
		void onWinkDiscovered(String winkAddress);
	}
}
