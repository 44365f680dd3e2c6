package com.galrivia.api;

import java.util.Arrays;

/**
 * An iBeacon record (company 0x004C, data beginning 02 15) found in an advertisement.
 */
public class iBeacon {
	private static final int APPLE_ID = 0x004C;
	private byte[] data; // manufacturer data after the company id

	/**
	 * Looks for the iBeacon record in an advertisement
	 * @param advertisement
	 */
	public iBeacon(byte[] advertisement) {
		// Only the manufacturer id and data are read, so no address or rssi is needed.
		Beacon bcn = Beacon.parseFromBytes(null, 0, advertisement);
		data = bcn.getManufacturerDataBytes();
		// The record needs 02 15, a 16-byte UUID, a 2-byte major, a 2-byte minor and one more
		// byte: 23 bytes. This check is what lets the getters index up to 21 unchecked; on an
		// invalid record they throw because data is null.
		if(bcn.getManufacturerId() != APPLE_ID || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {data = null;}
	}

	/**
	 * True if the advertisement holds an iBeacon record
	 * @return
	 */
	public boolean isValid() {return data != null;}

	/**
	 * Get the proximity UUID, lower case, 8-4-4-4-12
	 * @return
	 */
	public String getUUID() {
		String hex = Helpers.bytesToHexString(Arrays.copyOfRange(data, 2, 18)).toLowerCase();
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	/**
	 * Get the major (0 - 65535)
	 * @return
	 */
	public int getMajor() {return (data[18] & 0xFF) << 8 | (data[19] & 0xFF);}

	/**
	 * Get the minor (0 - 65535)
	 * @return
	 */
	public int getMinor() {return (data[20] & 0xFF) << 8 | (data[21] & 0xFF);}
}
