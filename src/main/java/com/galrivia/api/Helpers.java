package com.galrivia.api;

/**
 * Conversions between bytes and hex strings.
 */
public class Helpers {

	/**
	 * Converts a hex string (two hex digits a byte, either case) to bytes
	 * @param hex
	 * @return
	 */
	public static byte[] hexStringToBytes(String hex) {
		// An odd trailing digit is dropped. A pair that is not hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Converts bytes to an upper case hex string, two digits a byte, no separators
	 * @param bytes
	 * @return
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		// Formatting a byte with %02X prints its unsigned value, so -1 becomes FF.
		for(byte b : bytes) {hex.append(String.format("%02X", b));}
		return hex.toString();
	}
}
