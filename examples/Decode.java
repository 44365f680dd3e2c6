/*
 * Decodes each command-line hex advertisement and prints one line per argument. main builds a
 * Beacon from the bytes and has Galrivia decode its manufacturer data. It keeps one object per
 * device name in the static Galrivia.beaconsLinkedHashMap, so later adverts with that name update
 * the stored object. print then picks the output by the kind of device.
 */
import java.util.Arrays;
import java.util.Map;

import com.galrivia.api.Beacon;
import com.galrivia.api.Galrivia;
import com.galrivia.api.Helpers;

/**
 * Decodes BLE advertisements given in hex on the command line and prints what each Galrivia device tells.
 * Advertisements from one device (same name) are tracked on one object.
 */
public class Decode {

	/**
	 * Decodes each argument
	 * @param args advertisements in hex
	 */
	public static void main(String[] args) {
		for(String hex : args) {
			// Address and rssi are fixed because a command-line advert carries neither. A
			// malformed hex string makes Integer.parseInt throw, which ends the whole run.
			Beacon bcn = Beacon.parseFromBytes("00:00:00:00:00:00", 0, Helpers.hexStringToBytes(hex));
			Galrivia vis = Galrivia.parseManufacturerDataBytes(bcn);
			if(vis == null) {
				System.out.println(hex + ": from no Galrivia device");
				continue;
			}
			// Devices are looked up by name. A later argument with the same name is merged into
			// the stored object with newAdvert, so the values printed for it reflect every advert
			// seen so far.
			Galrivia known = Galrivia.beaconsLinkedHashMap.get(vis.getDeviceName());
			if(known != null) {
				known.newAdvert(vis);
				vis = known;
			}
			else {Galrivia.beaconsLinkedHashMap.put(vis.getDeviceName(), vis);}
			print(vis);
		}
	}

	/**
	 * Prints the device's name, kind and main decoded values
	 * @param vis
	 */
	private static void print(Galrivia vis) {
		String name = vis.getDeviceName() + " (hardware " + vis.getHwVersion() + ", firmware " + vis.getFwVersion() + "): ";
		if(vis.isCloudNode()) {
			System.out.println(name + "cloud node");
		}
		else if(vis.isTemperatureLogger()) {
			System.out.println(name + "temperature logger, temperature " + vis.getCurrentTemperature() + " C, high alert " + vis.highTemperatureAlert
					+ ", low alert " + vis.lowTemperatureAlert + ", start logging time " + vis.getStartLoggingTime() + ", payloads "
					+ vis.getReceivedPayloadCount() + "/" + vis.getTotalPayloadPackets() + ", log complete " + vis.isTemperatureLogComplete());
			Map<Integer, Integer[]> log = vis.getTemperatureLog();
			if(log != null) {
				for(Map.Entry<Integer, Integer[]> rec : log.entrySet()) {System.out.println("  record " + rec.getKey() + ": " + Arrays.toString(rec.getValue()));}
			}
		}
		else if(vis.isMicroNode()) {
			System.out.println(name + "micro node, hears " + vis.parseMicroNodeParams());
		}
		else {
			String values = "beacon, state " + (vis.getState() ? "on" : "off") + ", channel " + vis.getChannel();
			// Temperature, power and counters are printed only once a long packet has been
			// received for this device.
			if(vis.longPacketHasBeenReceived) {
				values += ", temperature " + vis.getCurrentTemperature() + " C (min " + vis.getMinTemperature() + ", max " + vis.getMaxTemperature()
						+ "), tx level " + vis.getTxPowerLevel() + " (" + vis.getTxPowerDbm() + " dBm), adv period " + vis.getAdvPeriodMillis()
						+ " ms, " + vis.getTransmittedAdvCount() + " advertisements, blink on adv " + vis.getBlinkOnAdv();
				// Firmware 3 and below report battery in volts and a button count. Later firmware
				// reports adv ratio, blink period, boot count and battery percent.
				if(vis.getFwVersion() <= 3) {values += ", battery " + vis.getBatteryVoltage() + " V, button count " + vis.getButtonCount();}
				else {values += ", adv ratio " + vis.getAdvRatio() + ", blink period " + vis.getBlinkPeriod() + ", boot count " + vis.getBootCount() + ", battery " + vis.getBatteryPercent() + " %";}
			}
			System.out.println(name + values);
		}
	}
}
