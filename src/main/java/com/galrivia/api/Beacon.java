package com.galrivia.api;

import java.util.Arrays;

/**
 * One BLE advertisement heard from one device.
 */
public class Beacon {
	private String mDeviceAddress;
	private int mRssi;
	private byte[] mBytes;
	private String mDeviceName;
	private int mManufacturerId;
	private byte[] mManufacturerDataBytes = new byte[0];
	private int mTxPowerLevel;
	private String mReadPointAddress;
	protected long mLastAdvTime;

	/**
	 * Creates a beacon from an advertisement, walking its AD structures
	 * @param deviceAddress
	 * @param rssi
	 * @param bytes
	 */
	private Beacon(String deviceAddress, int rssi, byte[] bytes) {
		mDeviceAddress = deviceAddress;
		mRssi = rssi;
		mBytes = bytes;
		mLastAdvTime = System.currentTimeMillis();
		// Each AD structure is a length byte, a type byte, then length-1 data bytes, so adding 1 +
		// length lands on the next length byte. The walk stops at a zero length or when fewer than
		// two bytes remain, so trailing zero padding ends it.
		for(int i = 0; i + 1 < bytes.length && bytes[i] != 0; i += 1 + (bytes[i] & 0xFF)) { // a length of 0 ends the walk
			// The end is clipped to the array, so a length that overruns the advertisement gives
			// shorter data instead of an exception. For example, length 7 at i = 3 gives data
			// bytes 5 to 10.
			byte[] data = Arrays.copyOfRange(bytes, i + 2, Math.min(i + 1 + (bytes[i] & 0xFF), bytes.length));
			// bytes[i + 1] is a signed byte, so the 0xFF case needs its (byte) cast to match.
			switch(bytes[i + 1]) {
				case 0x08: // shortened local name
				case 0x09: // complete local name
					int end = data.length;
					while(end > 0 && data[end - 1] == 0) {end--;} // drop trailing zero bytes
					mDeviceName = new String(data, 0, end);
					break;
				case 0x0A: // tx power level
					// The level is a signed byte, so 0xF6 gives -10.
					if(data.length > 0) {mTxPowerLevel = data[0];}
					break;
				case (byte) 0xFF: // manufacturer specific data: company id (little-endian), then its data
					if(data.length >= 2) {
						// The company id is little-endian: data bytes 12 01 give 0x0112.
						mManufacturerId = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
						// A structure shorter than two bytes leaves id 0 and the data empty. A
						// later 0xFF structure replaces an earlier one.
						mManufacturerDataBytes = Arrays.copyOfRange(data, 2, data.length);
					}
					break;
				default:
			}
		}
	}

	/**
	 * Creates a copy of the given beacon
	 * @param bcn
	 */
	public Beacon(Beacon bcn) {
		mDeviceAddress = bcn.mDeviceAddress;
		mRssi = bcn.mRssi;
		// The copy shares mBytes and mManufacturerDataBytes with bcn; the arrays are not cloned.
		mBytes = bcn.mBytes;
		mDeviceName = bcn.mDeviceName;
		mManufacturerId = bcn.mManufacturerId;
		mManufacturerDataBytes = bcn.mManufacturerDataBytes;
		mTxPowerLevel = bcn.mTxPowerLevel;
		mReadPointAddress = bcn.mReadPointAddress;
		mLastAdvTime = bcn.mLastAdvTime;
	}

	/**
	 * Parses an advertisement heard from a device
	 * @param deviceAddress
	 * @param rssi
	 * @param bytes
	 * @return
	 */
	public static Beacon parseFromBytes(String deviceAddress, int rssi, byte[] bytes) {return new Beacon(deviceAddress, rssi, bytes);}

	/**
	 * Takes the values of a newer advertisement from the same device; name and address stay
	 * @param bcn
	 */
	public void newAdvert(Beacon bcn) {
		// Manufacturer id and tx power level also keep the values from the first advertisement.
		mRssi = bcn.mRssi;
		mBytes = bcn.mBytes;
		mManufacturerDataBytes = bcn.mManufacturerDataBytes;
		mReadPointAddress = bcn.mReadPointAddress;
		mLastAdvTime = bcn.mLastAdvTime;
	}

	/**
	 * Get the advertisement's bytes
	 * @return
	 */
	public byte[] getBytes() {return mBytes;}

	/**
	 * Get the advertisement in hex
	 * @return
	 */
	public String getRawData() {return Helpers.bytesToHexString(mBytes);}

	/**
	 * Get the device's address
	 * @return
	 */
	public String getDeviceAddress() {return mDeviceAddress;}

	/**
	 * Get the received signal strength
	 * @return
	 */
	public int getRssi() {return mRssi;}

	/**
	 * Get the device's local name
	 * @return
	 */
	public String getDeviceName() {return mDeviceName;}

	/**
	 * Get the manufacturer (company) id
	 * @return
	 */
	public int getManufacturerId() {return mManufacturerId;}

	/**
	 * Get the manufacturer specific data after the company id; empty when there is none
	 * @return
	 */
	public byte[] getManufacturerDataBytes() {return mManufacturerDataBytes;}

	/**
	 * Get the advertised tx power level
	 * @return
	 */
	public int getTxPowerLevel() {return mTxPowerLevel;}

	/**
	 * Get the address of the read point that heard this advertisement
	 * @return
	 */
	public String getReadPointAddress() {return mReadPointAddress;}

	/**
	 * Set the address of the read point that heard this advertisement
	 * @param address
	 */
	public void setReadPointAddress(String address) {mReadPointAddress = address;}

	/**
	 * Gets the last advertisement time
	 * @return
	 */
	public long getLastAdvTime() {return mLastAdvTime;}
}
