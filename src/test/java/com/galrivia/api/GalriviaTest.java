/*
 * Checks decoding end to end. Each test turns a hex advertisement into a Beacon, as a scanner
 * would, and hands it to Galrivia.parseManufacturerDataBytes. It then compares the decoded values,
 * merges later adverts with newAdvert, or runs the Decode example in a child JVM. The
 * minimum-hours setting is static, so the test that changes it restores it.
 */
package com.galrivia.api;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * What the library does, each from a sample advertisement as a scanner hands it over.
 */
public class GalriviaTest {
	/**
	 * Flags, the name GAL001, then the manufacturer structure 0E FF. Its 14 bytes are the type,
	 * company bytes 12 01 (id 0x0112 read little-endian) and 11 data bytes.
	 */
	static final String V4_LONG = "020106070947414C3030310EFF1201042E1D0F00000100853223";
	static final String V4_SHORT = "020106070947414C30303105FF12010483";
	static final String IBEACON = "0201061AFF4C000215A8D278E435B544EF9CAC0F3FC511FE3E00123456C5";
	static final String NO_MFTR = "02010607094F5448455231";
	/**
	 * Ends right after the company id. Each test appends the 11 data bytes that the 0E length
	 * announces.
	 */
	static final String TL = "0201060709544C303030310EFF1201";

	/**
	 * Parses a hex advertisement and decodes it as a caller does
	 * @param hex
	 * @return
	 */
	static Galrivia parse(String hex) {
		return Galrivia.parseManufacturerDataBytes(Beacon.parseFromBytes("AA:BB:CC:DD:EE:FF", -70, Helpers.hexStringToBytes(hex)));
	}

	@Test
	public void parsesAnAdvertisement() {
		// The trailing 0000 starts with a zero length byte, which ends the AD walk, so the
		// manufacturer data is the same as without it.
		Beacon bcn = Beacon.parseFromBytes("AA:BB:CC:DD:EE:FF", -70, Helpers.hexStringToBytes(V4_LONG + "0000"));
		assertEquals("GAL001", bcn.getDeviceName());
		assertEquals(Galrivia.VISYBLID, bcn.getManufacturerId());
		assertEquals("042E1D0F00000100853223", Helpers.bytesToHexString(bcn.getManufacturerDataBytes()));
		assertEquals(0, Beacon.parseFromBytes("AA:BB:CC:DD:EE:FF", -70, Helpers.hexStringToBytes(NO_MFTR)).getManufacturerDataBytes().length);
	}

	@Test
	public void recognisesGalriviaDevicesByCompanyAndVersion() {
		// The first manufacturer byte is judged per company id. 0x22 is accepted under
		// VISYBLID_UPTO_V2 but not under VISYBLID, 0x26 is accepted under VISYBLID, and 0x23 and
		// 0x27 are rejected.
		assertTrue(Galrivia.isGalrivia(Galrivia.VISYBLID_UPTO_V2, new byte[] {0x22, 0}));
		assertFalse(Galrivia.isGalrivia(Galrivia.VISYBLID, new byte[] {0x22, 0}));
		assertTrue(Galrivia.isGalrivia(Galrivia.VISYBLID, new byte[] {0x26, 0}));
		assertFalse(Galrivia.isGalrivia(Galrivia.VISYBLID_UPTO_V2, new byte[] {0x23, 0}));
		assertFalse(Galrivia.isGalrivia(Galrivia.VISYBLID, new byte[] {0x27, 0}));
		// Company bytes 12 01 with version 0x22 are refused. The same payload under company bytes
		// 01 12 is accepted in decodesFirmware3AssetBeaconLongPacket.
		assertNull(parse("020106070941423030303210FF1201220218A3310000020000071E0A"));
		assertNull(parse(NO_MFTR));
		Galrivia cloud = parse("0201060709434E3030303105FF1201A483");
		assertTrue(cloud.isCloudNode());
		assertFalse(cloud.isBeacon());
		assertTrue(parse(TL + "61AE00000300105E5F0000").isTemperatureLogger());
	}

	@Test
	public void decodesFirmware4LongPacket() {
		Galrivia vis = parse(V4_LONG);
		assertTrue(vis.isBeacon() && !vis.isShortPacket() && vis.getState() && vis.getBlinkOnAdv());
		assertEquals(Arrays.asList(24, 5, 0, 3, 6000, 256, -2, 28, 2, 3, 7, 100), Arrays.asList(vis.getCurrentTemperature(), vis.getTxPowerLevel(), vis.getTxPowerDbm(), vis.getAdvRatio(),
				vis.getAdvPeriodMillis(), vis.getTransmittedAdvCount(), vis.getMinTemperature(), vis.getMaxTemperature(), vis.getBlinkPeriod(), vis.getBootCount(), vis.getChannel(), vis.getBatteryPercent()));
		// Raw data covers the manufacturer structure from the company id on, not the flags and
		// name.
		assertEquals("1201042E1D0F00000100853223", vis.getRawData());
	}

	@Test
	public void decodesShortPacket() {
		Galrivia vis = parse(V4_SHORT);
		assertTrue(vis.isShortPacket() && vis.getState());
		assertEquals(3, vis.getChannel());
	}

	@Test
	public void decodesFirmware3AssetBeaconLongPacket() {
		for(String hex : new String[] {"020106070941423030303310FF1201230318A3310000020000071E0A", "020106070941423030303210FF0112220218A3310000020000071E0A"}) {
			Galrivia vis = parse(hex);
			assertTrue(vis.getBlinkOnAdv());
			assertEquals(Arrays.asList(24, 1000, -9, 512, 7, 30, 10), Arrays.asList(vis.getCurrentTemperature(), vis.getAdvPeriodMillis(), vis.getTxPowerDbm(),
					vis.getTransmittedAdvCount(), vis.getButtonCount(), vis.getMaxTemperature(), vis.getMinTemperature()));
			assertEquals(3.1f, vis.getBatteryVoltage(), 0.001f);
			// The replaced tail raises the advertisement count from 512 to 513 and the button
			// count from 7 to 8, so newAdvert takes the newer counters.
			vis.newAdvert(parse(hex.replace("0000071E0A", "0100081E0A")));
			assertEquals(Arrays.asList(513, 8), Arrays.asList(vis.getTransmittedAdvCount(), vis.getButtonCount()));
		}
	}

	@Test
	public void turnsGalriviaiBeaconIntoGalrivia() {
		Beacon bcn = Beacon.parseFromBytes("AA:BB:CC:DD:EE:FF", -70, Helpers.hexStringToBytes(IBEACON));
		// The read point is set before decoding and must carry over to the Galrivia together with
		// the address and rssi.
		bcn.setReadPointAddress("reader1");
		Galrivia vis = Galrivia.parseManufacturerDataBytes(bcn);
		assertEquals("123456", vis.getDeviceName());
		assertEquals("AA:BB:CC:DD:EE:FF", vis.getDeviceAddress());
		assertEquals(-70, vis.getRssi());
		assertEquals("reader1", vis.getReadPointAddress());
		// Differs from IBEACON only in the UUID bytes. parseManufacturerDataBytes refuses it,
		// while convertiBeaconToGalrivia with true still yields the same name.
		Beacon other = Beacon.parseFromBytes("AA:BB:CC:DD:EE:FF", -70, Helpers.hexStringToBytes("0201061AFF4C0002151111111111111111111111111111111100123456C5"));
		assertNull(Galrivia.parseManufacturerDataBytes(other));
		assertEquals("123456", Galrivia.convertiBeaconToGalrivia(other, true).getDeviceName());
	}

	@Test
	public void listsBeaconsAMicroNodeHears() {
		// After kind byte 41 come two 4-byte records, each a 3-byte id and a signed rssi. C4 is
		// 196 - 256 = -60 and B0 is 176 - 256 = -80.
		Galrivia vis = parse("02010607094D4E303030310CFF1201410A0B0CC4000102B0");
		assertTrue(vis.isMicroNode());
		assertEquals("{000102=-80, 0A0B0C=-60}", vis.parseMicroNodeParams().toString());
	}

	@Test
	public void collectsTemperatureLoggerLog() {
		// Header packet. Bytes 00 10 5E 5F read little-endian give 0x5F5E1000 = 1600000000. The
		// log stays null until payload packets arrive.
		Galrivia vis = parse(TL + "61AE00000300105E5F0000");
		assertEquals(24, vis.getCurrentTemperature());
		assertTrue(vis.highTemperatureAlert && !vis.lowTemperatureAlert);
		assertEquals(3, vis.getTotalPayloadPackets());
		assertEquals(1600000000L, vis.getStartLoggingTime());
		assertNull(vis.getTemperatureLog());
		// Payload packets 1 to 3 follow. The log counts as complete only after the third of the
		// three announced.
		vis.newAdvert(parse(TL + "612E01051411111111111C"));
		vis.newAdvert(parse(TL + "612E02061400000000000C"));
		assertFalse(vis.isTemperatureLogComplete());
		assertEquals(2, vis.getReceivedPayloadCount());
		vis.newAdvert(parse(TL + "612E030716FFFFFFFFFFF5"));
		assertTrue(vis.isTemperatureLogComplete());
		assertEquals(3, vis.getTemperatureLogProgress());
		StringBuilder log = new StringBuilder();
		for(Map.Entry<Integer, Integer[]> rec : vis.getTemperatureLog().entrySet()) {log.append(rec.getKey()).append(Arrays.toString(rec.getValue()));}
		assertEquals("7[18, 19, 20, 21, 22]6[20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20]5[31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20]", log.toString());
		// A two-hour minimum keeps only records 7 and 6. finally restores 6 because the setting is
		// static and shared with the other tests.
		Galrivia.setMinHours(2);
		try {assertEquals("[7, 6]", vis.getTemperatureLog().keySet().toString());}
		finally {Galrivia.setMinHours(6);}
		Galrivia grown = parse(TL + "61AE00000100105E5F0000");
		grown.newAdvert(parse(TL + "61AE00000800105E5F0000"));
		assertEquals(8, grown.getTotalPayloadPackets());
	}

	@Test
	public void tracksADeviceOverAdvertisements() {
		Galrivia vis = parse(V4_LONG);
		// A newer long packet from the same device. The merged object shows 25 degrees, the state
		// turned off, 257 adverts and a significant change.
		vis.newAdvert(parse("020106070947414C3030310EFF1201042F1D0F00000101053223"));
		assertEquals(25, vis.getCurrentTemperature());
		assertTrue(vis.getSignificantChange() && vis.getStateChange() && !vis.getState());
		assertEquals(257, vis.getTransmittedAdvCount());
		vis.resetSignificantChange();
		assertFalse(vis.getSignificantChange());
		vis.newAdvert(parse(V4_SHORT));
		assertEquals(3, vis.getChannel());
		assertEquals("1201042F1D0F00000101053223", vis.getRawData());
		vis.setLocation("dock", -55);
		assertEquals("dock", vis.getLocation());
		assertEquals(-55, vis.getLocationRssi());
	}

	@Test
	public void scalesValuesForADevice() {
		assertEquals(Arrays.asList(46, 63, 1), Arrays.asList(Galrivia.scaleTemperature(24), Galrivia.scaleTemperature(50), Galrivia.scaleTemperature(-30)));
		assertEquals(Arrays.asList(5, 15, 70, 128), Arrays.asList(Galrivia.scaleAdvPeriod(500), Galrivia.scaleAdvPeriod(6000), Galrivia.scaleAdvPeriod(120000), Galrivia.scaleAdvPeriod(7200000)));
	}

	@Test
	public void exampleDecodesItsArguments() throws Exception {
		String log4j = new File(Logger.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Runs the example source file directly with Java's single-file launcher. The library
		// classes must already be compiled into target/classes, relative to the working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes" + File.pathSeparator + log4j,
				"examples/Decode.java", V4_LONG, NO_MFTR).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		// Merged stderr becomes the assertion message on failure.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("GAL001") && out.contains("temperature 24 C") && out.contains(NO_MFTR + ": from no Galrivia device"));
	}
}
