/*
 * Describes one advertising Wink by its name, address, signal strength and advertising records.
 * The constructor searches those records for the Wink service record, and isInPairingMode reads
 * the manufacturer data. Equality and hashing use only the address, and parceling carries only the
 * address and the name.
 */
package com.sytenia.wink.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytenia.wink.api.utils.AdRecord;

import java.util.List;

public class WinkDevice implements Parcelable {

	private final String mName;
	private final String mAddress;
	private int mRssi;
	private List<AdRecord> mAdRecords;
	private AdRecord mServiceRecord;

	public WinkDevice(String name, String address, int rssi, List<AdRecord> adRecords) {
		mName = name;
		mAddress = address;
		mRssi = rssi;
		mServiceRecord = null;
		mAdRecords = adRecords;

		// Must run after mAdRecords is assigned, because it reads that list to fill
		// mServiceRecord.
		findServiceRecord();
	}

	/**
	 * Restores only the address and the name. On the copy, mRssi is 0 and mAdRecords and
	 * mServiceRecord are null, so getServiceRecord returns null and isInPairingMode returns false.
	 */
	private WinkDevice(Parcel p) {
		mAddress = p.readString();
		mName = p.readString();
	}

	public int getRssi() {
		return mRssi;
	}

	public void setRssi(int rssi) {
		mRssi = rssi;
	}

	public List<AdRecord> getAdvertisingRecords() {
		return mAdRecords;
	}

	public void setAdvertisingRecords(List<AdRecord> advertisingRecords) {
		mAdRecords = advertisingRecords;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getName() {
		return mName;
	}

	public AdRecord getServiceRecord() {
		return mServiceRecord;
	}

	/**
	 * Keeps the first TYPE_UUID128 record that matches WINK_SERVICE; otherwise mServiceRecord stays
	 * null.
	 */
	private void findServiceRecord() {
		if (mAdRecords != null && mAdRecords.size() > 0) {
			
			for (AdRecord a : mAdRecords) {
				if (a.getType() == AdRecord.TYPE_UUID128) {
					if (a.get128ServiceUuidString().equalsIgnoreCase(WinkGattProfile.WINK_SERVICE.toString())) {
						mServiceRecord = a;
						return;
					}
				}
			}
		}
	}

	public boolean isInPairingMode() {
		if (mAdRecords != null && mAdRecords.size() > 0) {
			
			for (AdRecord a : mAdRecords) {
				// only the first manufacturer data record is checked; its first byte is 1 in pairing mode
				if (a.getType() == AdRecord.TYPE_MANUFACTURER_DATA) {
					byte[] array = a.getData();
					return (array != null && array.length > 0 && array[0] == 1);
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof WinkDevice) {
			return mAddress.equals(((WinkDevice) o).getAddress());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Strips the colons, parses the address as hex and keeps the low 32 bits. For example,
		// AA:BB:CC:DD:EE:FF gives 0xCCDDEEFF, so equal addresses always hash alike, as equals
		// requires.
		return (int) Long.parseLong(mAddress.replace(":", ""), 16);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int i) {
		// The order must match the Parcel constructor: address first, then name.
		p.writeString(mAddress);
		p.writeString(mName);
	}

	public static final Parcelable.Creator<WinkDevice> CREATOR = new Parcelable.Creator<WinkDevice>() {
		public WinkDevice createFromParcel(Parcel p) {
			return new WinkDevice(p);
		}

		public WinkDevice[] newArray(int size) {
			return new WinkDevice[size];
		}
	};
}
