package com.galrivia.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Represents a Galrivia beacon.
 */
public class Galrivia extends Beacon {
	static Logger log = Logger.getLogger(Galrivia.class);
	/**
	 * Also returned by convertTemp for code 0 and unknown codes.
	 */
	public static int NULL_TEMPERATURE = -273; // Null number to use when temperature information is not available
	public static LinkedHashMap<String, Galrivia> beaconsLinkedHashMap = new LinkedHashMap<String, Galrivia>();

    public static final int VISYBLID_UPTO_V2 = 4609;
    public static final int VISYBLID = 274;
	public static final int MAX_SUPPORTED_ASSETBEACON_FW_VERSION = 6;
	private static final int LONG_PKT_LENGTH = 11;

    // beacon byte offsets
    public static final int OFFSET_HW_VERSION = 0;
	public static final int OFFSET_FW_VERSION = 1;
    public static final int OFFSET_TEMPERATURE = 2;    
    public static final int OFFSET_BEACON_INT_TX_PWR_COMBO_BYTE = 3;    
    public static final int OFFSET_BATTERY = 4; 
    public static final int OFFSET_ADV_COUNT = 5;  // 4 bytes
    public static final int OFFSET_BUTTON_COUNT = 9; // 2 bytes
    public static final int OFFSET_MAX_TEMP = 11;
    public static final int OFFSET_MIN_TEMP = 12;

   // network node byte offsets
    public static final int OFFSET_V4_VERSION = 0;			        
    public static final int OFFSET_V4_TEMP_LED_COMBO = 1; 			
    public static final int OFFSET_V4_POWER_ADVRATIO_COMBO = 2;	    
    public static final int OFFSET_V4_ADVPERIOD = 3;				    
    public static final int OFFSET_V4_ADVCOUNT = 4;		// 4 bytes          
    public static final int OFFSET_V4_STATE_MODE_MINTEMP_MAXTEMP_COMBO = 8; // 2 bytes
    public static final int OFFSET_V4_BLINKONADV_BOOTCOUNT_COMBO = 10;         

    public static final int TL_PAYLOAD_SIZE = 8;
    public static final int TL_MAX_PAYLOAD_PACKETS = 39;
    public static final int TL_MAX_TEMP_VALUES = 12;

    // temperature logger payload related
    public static final int OFFSET_TL_VERSION = 0;
    public static final int OFFSET_TL_TEMP_ALERT_COMBO = 1;
    public static final int OFFSET_TL_PAYLOAD_NUMBER = 2;
    public static final int OFFSET_TL_PAYLOAD_START = 3;
  
    private final String NULL_TEMP_RECORD_1 = "0000000000000";
    private final String NULL_TEMP_RECORD_2 = "8000000000000";

    private float MAX_VOLT = 3.2f;
    private float MIN_VOLT = 2.7f;

    private Float _batteryVoltage = 0.0f;
    private int hwVersion;
    private int fwVersion;
    private int currentTemperature = NULL_TEMPERATURE;
    private int maxTemperature;
    private int minTemperature;
    public boolean highTemperatureAlert;
    public boolean lowTemperatureAlert;
    private byte[] payload;
    /**
     * The packet count is derived from the log size (8 bytes per packet) rather than stored.
     */
    public int getTotalPayloadPackets() {return temperatureLog.length / TL_PAYLOAD_SIZE;}
    private void setTotalPayloadPackets(int total) {    	
    	// A total outside 0..39 leaves the log size unchanged.
    	if(total < 0 || total > TL_MAX_PAYLOAD_PACKETS) {return;} // outside the range a temperature logger advertises
    	// Resizing keeps the leading records and zero-fills any new space. Shrinking 39 packets
    	// (312 bytes) to 10 packets keeps the first 80 bytes.
    	if(getTotalPayloadPackets() != total) { // backup and recreate temperatureLog if total payloads changed
    		byte [] tempTempLog = new byte[temperatureLog.length];
    		System.arraycopy(temperatureLog, 0, tempTempLog, 0, tempTempLog.length);
        	temperatureLog = new byte[total * TL_PAYLOAD_SIZE];
        	Arrays.fill(temperatureLog, (byte)0x00); // Fill with 0's
        	System.arraycopy(tempTempLog, 0, temperatureLog, 0, tempTempLog.length > temperatureLog.length ? temperatureLog.length : tempTempLog.length);
    	}
    }
	private boolean blinkOnAdv = false;
	/** get the boot count for this device */
	private int bootCount;
	private int blinkPeriod = 0;
	private int transmittedAdvCount;
	private int buttonCount;
	private static int[] advPeriodLookup = new int[] { 100, 500, 1000, 1500, 2000, 3000 }; // (these are in milliseconds) 
	private int advPeriod; // Lookup value (0 - 5) of actual period |  this is used by prior versions
	private int advRatio;
	private static int[] txPowerLookup = new int[] { -18, -15, -12, -9, -3, 0, 2, 4 }; // TX power levels in dBm
	private int txPower; // master TX power
	private boolean state = false; // false = OFF, true = ON
	private boolean stateChange = false;	

	private int channel = -1;
	
	
	/**
	 * Creates a Galrivia from the given beacon
	 * @param bcn
	 */
	private Galrivia(Beacon bcn) {
		super(bcn);
		/** Temperature Log **/
		temperatureLog = new byte[TL_PAYLOAD_SIZE * TL_MAX_PAYLOAD_PACKETS];
		Arrays.fill(temperatureLog, (byte)0x00); // Fill with 0's
		setSignificantChangeTime(System.currentTimeMillis());
	}

	/**
	 * Does this implement an Galrivia Beacon
	 * @return
	 */
	public boolean isBeacon() {
		// Hardware versions 0..3 are beacons and 4..7 are cloud nodes.
		if(((getHwVersion() & 7) >> 2) == 0) {	// bit 2 is 0
			return true;
		}
		return false;
	}
	
	/**
	 * Does this implement an Galrivia Beacon Micro Node
	 * @return
	 */
	public boolean isMicroNode() {
		if (isBeacon() && getHwVersion() == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Does this implement an Galrivia Temperature Logger
	 * @return
	 */
	public boolean isTemperatureLogger() {
		if (isBeacon() && getHwVersion() == 3) {
			return true;
		}
		return false;
	}

    public boolean isCloudNode() {
    	if(((getHwVersion() & 7) >> 2) == 1) { // bit 2 is set
    		return true;
    	}
		return false;
	}
    
	/**
	 * Get the hardware version
	 * @return
	 */
	public int getHwVersion() {return hwVersion;}
	private void setHwVersion(int hwVersion) {this.hwVersion = hwVersion;}

	public int getFwVersion() {return fwVersion;}
	private void setFwVersion(int fwVersion) {this.fwVersion = fwVersion;}

	/**
	 * Location parameters
	 */
	private String location = ""; // name of Read Point
	private int locationRssi = -999;
	
	public String getLocation() {return location;}
	public int getLocationRssi() {return locationRssi;}
	public void setLocation(String _location, int _rssi) {
		location = _location;
		locationRssi = _rssi;
	}

	/**
	 * Get the max supported firmware version 
	 * @return
	 */
	public static int getMaxSupportedFwVersion() {return MAX_SUPPORTED_ASSETBEACON_FW_VERSION;}
	

	/**
	 * Get the device's current temperature
	 * @return
	 */
	public int getCurrentTemperature() {return currentTemperature;}	
	private void setCurrentTemperature(int currentTemperature) {this.currentTemperature = currentTemperature;}

	/**
	 * Get the device's max temperature
	 * @return
	 */
	public int getMaxTemperature() {return maxTemperature;}
	private void setMaxTemperature(int maxTemperature) {this.maxTemperature = maxTemperature;}
	
	/**
	 * Get the device's min temperature
	 * @return
	 */
	public int getMinTemperature() {return minTemperature;}
	private void setMinTemperature(int minTemperature) {this.minTemperature = minTemperature;}	
	
	/**
	 * Gets the last advertisement time
	 * @return
	 */
	@Override
	public long getLastAdvTime() { return mLastAdvTime; }
	
	/**
	 * Get the transmitted advertisement count  
	 * @return
	 */
	public int getTransmittedAdvCount() {return transmittedAdvCount;}
	private void setTransmittedAdvCount(int transmittedAdvCount) {this.transmittedAdvCount = transmittedAdvCount;}		

	/**
	 * Get the hardware button count  
	 * @return
	 */
	public int getButtonCount() {return buttonCount;}
	private void setButtonCount(int buttonCount) {this.buttonCount = buttonCount;}
	
	/**
	 * Set the battery voltage
	 * @param batt
	 */
	public void setBattery(float batt) {_batteryVoltage = batt;}
	
	/**
	 * Get the battery voltage
	 * @return
	 */
	public float getBatteryVoltage() {return _batteryVoltage;}
    
	/** 
	 * Estimate the remaining battery percent,
	 * based on how many times it has advertised at the current power setting compared
	 * to the number of advertisements possible at that level
	 * @return
	 */
	public int getBatteryPercent() {	
		// Each TX level has a budget in millions of advertisements. At level 5 (33 million), 3.3
		// million sent gives 90. A level outside 0..7 throws ArrayIndexOutOfBoundsException, and
		// the result goes negative past the budget.
		return (100 - (int) ((100.0 * getTransmittedAdvCount())/(advsForTxLevelLookup[getTxPowerLevel()] * 1000000))); 
	}	
	
	/**
	 * Set the state of the device
	 * @param _state
	 */
	private void setState(boolean _state) {
		// stateChange is true only for the call that flips the state; a repeat of the same state
		// clears it.
		if(state != _state) {stateChange = true;state = _state;}
		else {stateChange = false;}		
	}

	/**
	 * Get the state of the device
	 * @return
	 */
	public boolean getState() {return state;}
	public boolean getStateChange() {return stateChange;}
	
	/**
	 * Set the current channel
	 * @param ch
	 */
	private void setChannel(int ch) {this.channel = ch;}	

	/** 
	 * Get the current channel - returns -1 if unknown
	 * @return
	 */
	public int getChannel() {return channel;}
	
	/**
	 * Set boot count
	 * @param bcount
	 */
	private void setBootCount(int bcount) {bootCount = bcount;}

	/**
	 * get the boot count for this device
	 * @return
	 */
	public int getBootCount() {return bootCount;}		
	
	
	/**
	 * Set the state of blinkOnAdv
	 * @param status
	 */
	private void setBlinkOnAdv(boolean status) {blinkOnAdv = status;}

	/**
	 * Get the state of blinkOnAdv
	 * @return
	 */
	public boolean getBlinkOnAdv() {return blinkOnAdv;}

	/**
	 * Set the period for blinking (LED)
	 * @param period
	 */
	private void setBlinkPeriod(int period) {blinkPeriod = period;}

	/**
	 * Get the period for blinking (LED)
	 * @return
	 */
	public int getBlinkPeriod() {return blinkPeriod;}
	
	/**
	 * Set the advRatio lookup value
	 * @param ratio
	 */
	private void setAdvRatio(int ratio) {advRatio = ratio;}

	/**
	 * Get the advRatio lookup value
	 * @return
	 */
	public int getAdvRatio() {return advRatio;}

	/**
	 * Set the advPeriod lookup value
	 * @param period
	 */
	private void setAdvPeriod(int period) {advPeriod = period;}

	/**
	 * Get the advPeriod lookup value
	 * @return
	 */
	public int getAdvPeriod() {return advPeriod;}

	/**
	 * Get the advertisement period in milliseconds
	 * @return
	 */
	public int getAdvPeriodMillis() { 
		// Firmware 3 and older send an index into advPeriodLookup, and an out-of-range index gives
		// 0. Newer firmware already sends milliseconds.
		if(fwVersion <= 3) {
			try{ return advPeriodLookup[getAdvPeriod()];} 
			catch (ArrayIndexOutOfBoundsException e) {return 0;}
		}
		else {return advPeriod;} // Starting FW ver 4, advPeriod is specified in ms
	}
	
	/**
	 * Set the master power level (lookup value - 0..7)
	 * @param power
	 */
	private void setTxPowerLevel(int power) {this.txPower = power;}

	/**
	 * Get the master power level (lookup value - 0..7)
	 * @return
	 */
	@Override
	public int getTxPowerLevel() {return txPower;}
	
	/**
	 * Get the Tx power level in dBm (calculated using lookup table)
	 * @return
	 */
	public int getTxPowerDbm() {
		int tx = getTxPowerLevel();
		int dBm = 0; // just in case;
		// A level outside 0..7 gives 0 dBm, the same result as level 5.
		try{ dBm = txPowerLookup[tx];} 
		catch (ArrayIndexOutOfBoundsException e) {}
		return dBm;
	}	
	
	/**
	 * Compare objects
	 * @param b
	 * @return
	 */
	public boolean equals(Galrivia b) {
		// This overloads rather than overrides Object.equals, so hash-based collections do not
		// call it. Beacons match on device name only.
		if(getDeviceName().compareTo(b.getDeviceName()) == 0) {return true;}
		return false;
	}

	// This flag will be true if any significant parameters have changed like temperature, state, etc.
	// see the function that parses the new advertisement as to what those parameters are.
	private boolean mSignificantChange = false; 
	
	public boolean getSignificantChange() {return mSignificantChange;}
	
	public void resetSignificantChange() {mSignificantChange = false;}
	
	/**
	 * Latches true until resetSignificantChange is called.
	 */
	private void setSignificantChange(boolean val) {if(!getSignificantChange()) {mSignificantChange = val;}} // only set it to true if it has not been set already
	
	
	private boolean shortPacket = true; // haven't received a long packet yet
	private byte[] lastLongPacketBytes;
	public boolean isShortPacket() {return shortPacket;}
	private void setShortPacket(boolean val) {shortPacket = val;}
	public boolean longPacketHasBeenReceived = false;     // true once a long packet has been received
	private long mlastSignificantChangeAt;	
	static String GALRIVIA_IBEACON_UUID = "a8d278e4-35b5-44ef-9cac-0f3fc511fe3e";

	/**
	 * set this so that we can create iBeacons from Galrivia BLE advertisement packets
	 * @param bytes
	 */
	private void setLastLongPacketBytes(byte[] bytes) {
		lastLongPacketBytes = bytes;
		longPacketHasBeenReceived = true;
	}	


	/**
	 * Return the last long packet as manufacturer data
	 * This is necessary to create iBeacons from Galrivia packets since we need data from long packets only
	 * @return
	 */
	private byte[] getLastLongPacketBytes() {
		// Before any long packet arrives, the current manufacturer data is used instead.
		if(lastLongPacketBytes == null) {return getManufacturerDataBytes();}
		return lastLongPacketBytes;
	}


	/**
	 * Get the raw data from the last long packet
	 */
	@Override
	public String getRawData() {
		byte[] mftrId = Helpers.hexStringToBytes(String.format("%04X", getManufacturerId()));
		// The manufacturer id is written low byte first, so 0x0112 becomes "1201".
		return String.format("%02X", mftrId[1]) + String.format("%02X", mftrId[0]) + Helpers.bytesToHexString(getLastLongPacketBytes());
	}
	
	
	/** 
	 * Populates the parameters of this object from the latest advertisement
	 * @param vis
	 */
	public void newAdvert(Galrivia vis) {
		super.newAdvert(vis);
		setState(vis.getState());
		setChannel(vis.getChannel());		
		setHwVersion(vis.getHwVersion());
		setFwVersion(vis.getFwVersion());
		setShortPacket(vis.isShortPacket());
		if(!vis.isShortPacket()) {			
			// Must run before the setters below, because it compares this object's stored
			// temperature with the new one.
			boolean sigChange = isSignificantChange(vis);
			setSignificantChange(sigChange);
			
			setLastLongPacketBytes(vis.getManufacturerDataBytes()); 
			
			setCurrentTemperature(vis.getCurrentTemperature());
			setMaxTemperature(vis.getMaxTemperature());
			setMinTemperature(vis.getMinTemperature());
			setBattery(vis.getBatteryVoltage());
			setBlinkOnAdv(vis.getBlinkOnAdv());
			setAdvRatio(vis.getAdvRatio());
			setAdvPeriod(vis.getAdvPeriod());
			setTransmittedAdvCount(vis.getTransmittedAdvCount());
			setButtonCount(vis.getButtonCount());
			setTxPowerLevel(vis.getTxPowerLevel());
			setBlinkPeriod(vis.getBlinkPeriod());
			setBootCount(vis.getBootCount());
		}
		if(vis.isTemperatureLogger()) {
			/*
			 * Collect current temperature
			 */
			setCurrentTemperature(vis.getCurrentTemperature());			
			if(!isTemperatureLogComplete()) { // only while the temp log is incomplete
				/*
				 * Collect new temperatureLog
				 */
				if(vis.payloadNumber == 0) {
					startLoggingTime = vis.startLoggingTime;
					setTotalPayloadPackets(vis.getTotalPayloadPackets());
				}
				else if(vis.payload[1] != (byte)0x80) {
					// The ongoing record is updated only by payloads that reported one, so a full
					// record does not clear it.
					if(vis.ongoingRecordNumber != 0) {ongoingRecordNumber = vis.ongoingRecordNumber;}
					// Payload n is written at slot n-1, so payload 1 lands at offset 0. A payload
					// that falls outside the log is dropped silently.
					try{System.arraycopy(vis.payload, 0, temperatureLog, (vis.payloadNumber - 1) * vis.payload.length, vis.payload.length); // populate temp log
					}catch(ArrayIndexOutOfBoundsException e) {}
				}
			}
		}
		
	}	
	
	/**
	 * Set significant change time
	 * @param value
	 */
	private void setSignificantChangeTime(long value) {mlastSignificantChangeAt = value;}

	/**
	 * Get last significant change time
	 * @return
	 */
	private long getSignificantChangeTime() {return mlastSignificantChangeAt;}
	
	
	/**
	 * True if the significant parameters of the new advertisement differ from the current ones
	 * @param vis - new advertisement
	 * @return
	 */
	private boolean isSignificantChange(Galrivia vis) {			
		boolean signiChange = false;	
		boolean val = (getCurrentTemperature() != vis.getCurrentTemperature());	
		
		signiChange |= val;
		
	    // Some significant change happened
	    if (signiChange) {
	    	setSignificantChangeTime(System.currentTimeMillis());
	    	return true; 
	    }	        	
	    return false;
	}
		
	/* Lookup values for * tx power settings */
	private static int[] advsForTxLevelLookup = new int[]{42, 42, 41, 40, 35, 33, 32, 28};

	public static Galrivia parseManufacturerDataBytes(Beacon bcn) throws ArrayIndexOutOfBoundsException {
		Galrivia vis = null;
		byte[] mftrDataBytes = bcn.getManufacturerDataBytes();  
		// Data without a recognised Galrivia header falls back to iBeacon conversion, which may
		// return null.
		if(!isGalrivia(bcn.getManufacturerId(), mftrDataBytes)) {			
			vis = convertiBeaconToGalrivia(bcn); 
			return vis;
		}
		vis = new Galrivia(bcn);		
		// Empty manufacturer data gives an object with only the base beacon fields.
		if(mftrDataBytes.length == 0) return vis; // just beacon for minimal info
		
		vis.setHwVersion(getHwVersion(mftrDataBytes));
		vis.setFwVersion(getFwVersion(mftrDataBytes));
	   if(mftrDataBytes != null) {				     	    	    	 
	    	    if(vis.isBeacon()) {
	    	    	if(vis.isMicroNode()) {
	    	    		/*
	    	    		 * Micro nodes advertise the beacons they know about
	    	    		 */
		    	    	vis.parseMicroNodeParams();    	    		
	    	    	}
	    	    	if(vis.isTemperatureLogger()) {
	    	    		vis.parseTemperatureLoggerParams();
	    	    	}
	    	    	else {
		    	    	// Micro nodes also reach this branch after parseMicroNodeParams. Packets
		    	    	// shorter than the offsets a parser reads raise
		    	    	// ArrayIndexOutOfBoundsException to the caller.
		    	    	vis.shortPacket = (mftrDataBytes.length < LONG_PKT_LENGTH);
		    	    	vis.longPacketHasBeenReceived = !vis.shortPacket; 
		    	    	// Only long packets from firmware 3 or older use the old layout;
		    	    	// parseParams handles short packets itself.
		    	    	if(!vis.shortPacket && vis.getFwVersion() <= 3) {vis.parseParamsUpToV3();}
		    	    	else {vis.parseParams();}
	    	    	}
	    	    }    	    
	    	    else {
	    	    	vis.isCloudNode();
	    	    }
	    	}
	   
	   else { // no manufacturer data
		    vis.shortPacket = true;
	    }
	    return vis;
	}
	
	public static Galrivia convertiBeaconToGalrivia(Beacon bcn) {
		return convertiBeaconToGalrivia(bcn, false);
	}
	
	public static Galrivia convertiBeaconToGalrivia(Beacon bcn, boolean acceptAnyUUID) {
		iBeacon iB = new iBeacon(bcn.getBytes());
		Galrivia vis = null;
		// Returns null unless the data is a valid iBeacon with the Galrivia UUID, or acceptAnyUUID
		// is set.
		if(iB != null &&iB.isValid() && ((iB.getUUID().compareToIgnoreCase(GALRIVIA_IBEACON_UUID) == 0 || acceptAnyUUID))) {
			int major = iB.getMajor();
			int minor = iB.getMinor();			
			// The name is the low byte of the major plus the full minor as hex. For example, major
			// 0x1234 and minor 0x5678 give "345678".
			String virtualName = String.format("%04X", major).substring(2,4) + String.format("%04X", minor); // device name
			
			// Build a Galrivia advertisement packet named after the iBeacon's major/minor and parse it
			String iBPkt = "020106030320180809" + Helpers.bytesToHexString(virtualName.getBytes()) + "0005ff12010000";
			Beacon bcniB = Beacon.parseFromBytes(bcn.getDeviceAddress(), bcn.getRssi(), Helpers.hexStringToBytes(iBPkt));
			bcniB.setReadPointAddress(bcn.getReadPointAddress());
			vis = parseManufacturerDataBytes(bcniB);
		}
		return vis;
	}
	
	
	public HashMap<String, Integer> parseMicroNodeParams() {				
		HashMap<String, Integer> beaconIdRssiHashMap = new HashMap<String, Integer>();
		byte[] mftrDataBytes = getManufacturerDataBytes();
		/*
		 * looks at first beacon if found
		 */
		int beacon1 = twosComplement(new byte[] {0x00, mftrDataBytes[OFFSET_V4_VERSION + 1], mftrDataBytes[OFFSET_V4_VERSION + 2], mftrDataBytes[OFFSET_V4_VERSION + 3]});
		int beacon1Rssi = twosComplement(new byte[] {mftrDataBytes[OFFSET_V4_VERSION + 4]});
		if(beacon1 != 0) { // first beacon found
			beaconIdRssiHashMap.put(String.format("%06X", beacon1), beacon1Rssi);
		}		
		/*
		 * looks at next beacon if found
		 */
		int beacon2 = twosComplement(new byte[] {0x00, mftrDataBytes[OFFSET_V4_VERSION + 5], mftrDataBytes[OFFSET_V4_VERSION + 6], mftrDataBytes[OFFSET_V4_VERSION + 7]});
		int beacon2Rssi = twosComplement(new byte[] {mftrDataBytes[OFFSET_V4_VERSION + 8]});
		if(beacon2 != 0) { // beacon 2 found
			// A second slot with the same id replaces the first entry.
			beaconIdRssiHashMap.put(String.format("%06X", beacon2), beacon2Rssi);
		}			
		return beaconIdRssiHashMap;
	}
	
	/*   Temperature Log Related												   */	 

	// temperatureLog
	private byte[] temperatureLog = new byte[0];
	
	/**
	 * Returns the temperature logs advertised
	 * @return
	 */
	public byte[] getRawTemperatureLog() {
		return temperatureLog;
	}

    /* number of hours to get (minimum) */    
    static int HOURS = 6;
    
    /**
     * Set minimum number of hours of temperatureLog to be pulled from device
     * @param hours
     */
    public static void setMinHours(int hours) {HOURS = hours;}
    
    /**
	 * Get minimum hours for temperatureLog
	 * @return
	 */
	public static int getMinHours() {return HOURS;}
    
    /**
     * Returns the temperature log records for the target record numbers
     * @return
     */
    public LinkedHashMap<Integer, Integer[]> getTemperatureLog() {
    	LinkedHashMap<Integer, Integer[]> retValLinkedHashMap = new LinkedHashMap<Integer, Integer[]>();
    	LinkedHashMap<Integer, Integer[]> tLogLinkedHashMap = getCompleteTemperatureLog();
		if(tLogLinkedHashMap.isEmpty()){return null;}
		int[] targetRecords = getTargetRecordNumbers();
		if(targetRecords == null) {return null;}
		for(int i = 0; i < targetRecords.length; i++) {
			Integer[] values = tLogLinkedHashMap.get(targetRecords[i]);
			retValLinkedHashMap.put(targetRecords[i], values);
		}
		return retValLinkedHashMap;
    }
    
    
    /**
     * Returns the event log history obtained via BLE advertisements already received
     * This method returns the whole temp log, whether or not it is complete
     * @return the event log
     */
    public LinkedHashMap<Integer, Integer[]> getCompleteTemperatureLog() {		
		// Each 8-byte record is byte 0 = record number, byte 1 = signed base value, then bytes 2
		// to 7 hold 4-bit deltas (upper nibble first) that each add to the previous value. The
		// last byte's lower nibble is the count of valid values, so at most 12 values come out.
		// For example, bytes 05 14 1F give record 5 with values 20, 21, 20.
		int deltas[] = { 0, 1, 2, 3, 4, 5, 6, 7, -8, -7, -6, -5, -4, -3, -2, -1 }; // 4 bit two's complement deltas
		// Construct a LinkedHashMap to hold the decoded temperatureLog
		LinkedHashMap<Integer, Integer[]> temperatureLogLinkedHashMap = new LinkedHashMap<Integer, Integer[]>();
		for(int i = 0; i < temperatureLog.length; i+=TL_PAYLOAD_SIZE) {			
			// extract records from temperatureLog
			byte [] tempRecord = new byte[TL_PAYLOAD_SIZE];
			System.arraycopy(temperatureLog, i, tempRecord, 0, TL_PAYLOAD_SIZE);
			int recNum = 0;
			int numValues = 0;
			Integer []values = new Integer[TL_MAX_TEMP_VALUES];
			
			for(int j = 0; j < tempRecord.length; j++) {
				if(j==0) {		// this is the record number
					recNum = tempRecord[j] & 0xFF; // convert to unsigned					
				}
				else if(j==1) { // this is the first value
					// store first value - this will be used as the base for every other value
					values[0] = (int) tempRecord[j];
				}
				else {		// each following byte holds two deltas, one per nibble
					// Byte j fills indexes 2(j-2)+1 and 2(j-2)+2, so bytes 2..6 give indexes 1..10
					// and byte 7 gives only index 11.
					int index =  2 * (j -2) + 1;
					// add the upper nibble delta to the previous value
				    values[index] = values[index -1] + deltas[(tempRecord[j] & 0xF0) >> 4];					

					if(j == tempRecord.length - 1) {// last lower nibble ==> number of valid values in the record
						numValues = tempRecord[j] & 0x0F;						
					}
					else if (j != tempRecord.length - 1){				
						values[index + 1] = values[index] + deltas[(tempRecord[j] & 0x0F) ];
					}						
				}

			}
			
			Integer[] tempValues = new Integer[numValues];
			System.arraycopy(values, 0, tempValues, 0, tempValues.length);
			// The valid values are reversed, so index 0 of each returned array holds the last
			// value decoded.
			Collections.reverse(Arrays.asList(tempValues));	
			// Records are keyed by record number, so a later slot with the same number replaces an
			// earlier one. All zero-filled slots decode to the same key 0.
			temperatureLogLinkedHashMap.put(recNum, tempValues);
		}
			
		// SORT THE NODE'S EVENT LOG LINKED HASH MAP BY KEY (RECORD NUMBER)		
		
		List<Map.Entry<Integer,Integer[]>> entries = new ArrayList<Map.Entry<Integer,Integer[]>>(temperatureLogLinkedHashMap.entrySet());

		Collections.sort(entries, new Comparator<Map.Entry<Integer,Integer[]>>() {
		     @Override
		     public int compare(Map.Entry<Integer,Integer[]> o1, Map.Entry<Integer,Integer[]> o2) {
		         // Descending record number, so the highest record number comes first regardless
		         // of 255 wrap-around.
		         return Integer.compare(o2.getKey(), o1.getKey());// reverse sorted
		     }
		});
		
		LinkedHashMap<Integer, Integer[]> sortedtemperatureLogLinkedHashMap = new LinkedHashMap<Integer, Integer[]>();
		for(Map.Entry<Integer,Integer[]> entry : entries) { // build sorted hashMap
			sortedtemperatureLogLinkedHashMap.put(entry.getKey(), entry.getValue());
		}
		
		return sortedtemperatureLogLinkedHashMap;		
    }    
    
    
    /**
     * Returns the number of target records already received for this temperatureLog
     * @return
     */
    public int getTemperatureLogProgress() {
		LinkedHashMap<Integer, Integer[]> tLog = getCompleteTemperatureLog(); // retrieve the log
		int retVal = 0;		
		int [] targetRecords = getTargetRecordNumbers();
		if(targetRecords == null) {return 0;} // log not available
		for(int i = 0; i < targetRecords.length; i++) {
			if(tLog.containsKey(targetRecords[i])) {retVal++;}
		}
		return retVal;
    }
    
    /**
     * Returns true if this log is complete, false otherwise	
     * @return
     */
    public boolean isTemperatureLogComplete() {
		
		LinkedHashMap<Integer, Integer[]> tLog;
		
		tLog = getCompleteTemperatureLog();
		
		// Check for completeness
		
		boolean allRecordsAvailable = temperatureLog.length > 0 && !Helpers.bytesToHexString(temperatureLog).contains(NULL_TEMP_RECORD_1);

		if (allRecordsAvailable) {
			return true;
		} else if (ongoingRecordNumber != 0) {
			boolean eval = false;
	    	int [] targetRecords = getTargetRecordNumbers();
	    	if(targetRecords == null) {return false;}
			for(int i = 0; i < targetRecords.length; i++) {
				eval = tLog.containsKey(targetRecords[i]);
				if(!eval){return eval;}
			}
			return eval;
		}
		return false;
    } 
    
    /**
     * Returns the target temperature log record numbers, counting back from the ongoing record 
     * */
    private int[] getTargetRecordNumbers() {
		int[] retVal = new int[0];
		int targetRecord = ongoingRecordNumber;
		if(ongoingRecordNumber == 0) {
			return null; // no advertisements for ongoing temperature log; cannot generate target records; insufficient data
		}
		int totalPayloadPackets = getTotalPayloadPackets();
    		// The number of targets is the smaller of the advertised payload count and HOURS. Zero
    		// targets gives an empty array, not null.
    		int numTargetRecords = totalPayloadPackets < HOURS ? totalPayloadPackets : HOURS;			  
			retVal = new int[numTargetRecords];
		for(int i = 0; i < numTargetRecords; i++) {
			retVal[i] = targetRecord;
			// Counts down from the ongoing record, never emits 0 and wraps to 255. With ongoing
			// record 2 and six targets this gives 2, 1, 255, 254, 253, 252.
			if(--targetRecord == 0){targetRecord--;} // 0 is not used in logs; always wrap past it to 255
			if(targetRecord < 0) {targetRecord += 256;} // Java will not auto wrap. Add overflow.
		}
		return retVal;    	
    }

    
    /**
     * Get the number of received payload packets for this beacon
     * @return
     */
    public int getReceivedPayloadCount() {	
    	if(temperatureLog.length == 0) {return 0;}

    	String str = Helpers.bytesToHexString(temperatureLog);
    	// Counts non-overlapping runs of 16 zero hex digits (8 zero bytes). Matches are not
    	// aligned to record boundaries.
    	Pattern p = Pattern.compile("0000000000000000");
    	Matcher m = p.matcher(str);
    	int count = 0;
    	while(m.find()) {count++;}    	
		return getTotalPayloadPackets() - count;
    }
    
    /**
     * Get start logging time
     * @return
     */
    public long getStartLoggingTime() {return this.startLoggingTime;}
    // Start logging time
    private long startLoggingTime = 0;
    private Integer ongoingRecordNumber = 0;
	public int payloadNumber = -1; // 0 for totalPayloadPacket info; > 0 for packets after that
	public int recordNumber = 0x00; // only valid for payloadNumber > 0	

	public void parseTemperatureLoggerParams() {	
		// Byte 1 holds the alert bits and the current temperature, byte 2 the payload number.
		// Payload number 0 carries the total number of payloads and the start logging time;
		// any other payload number carries one temperature log record.
		byte[] mftrDataBytes = getManufacturerDataBytes();
		// Byte 1: bit 7 is the high alert, bit 6 is the low alert, and the low 6 bits are the
		// scaled temperature.
		int temp = convertTemp(mftrDataBytes[OFFSET_TL_TEMP_ALERT_COMBO] & 0x3F);
        this.setCurrentTemperature(temp);		
		highTemperatureAlert = (mftrDataBytes[OFFSET_TL_TEMP_ALERT_COMBO] & 0x80) > 0;
		lowTemperatureAlert = (mftrDataBytes[OFFSET_TL_TEMP_ALERT_COMBO] & 0x40) > 0;		
		// The byte is signed, so payload numbers of 0x80 and above become negative.
		payloadNumber = mftrDataBytes[OFFSET_TL_PAYLOAD_NUMBER];
		if(payloadNumber == 0) {
			this.setTotalPayloadPackets(Galrivia.twosComplement(new byte[] {mftrDataBytes[OFFSET_TL_PAYLOAD_START], mftrDataBytes[OFFSET_TL_PAYLOAD_START + 1]}));
			// Bytes 5..8 are little-endian and are parsed as unsigned through a long. For example,
			// 01 00 00 00 gives 1.
			startLoggingTime = Long.valueOf(Helpers.bytesToHexString(new byte[] {mftrDataBytes[OFFSET_TL_PAYLOAD_START + 5], mftrDataBytes[OFFSET_TL_PAYLOAD_START + 4], mftrDataBytes[OFFSET_TL_PAYLOAD_START + 3],  mftrDataBytes[OFFSET_TL_PAYLOAD_START + 2]}), 16);			
		}
		else {
			payload = Arrays.copyOfRange(mftrDataBytes, OFFSET_TL_PAYLOAD_START, mftrDataBytes.length);			
			// record number at the beginning of the payload
			recordNumber = payload[0] & 0xFF; // convert to unsigned
			// A count below 12 in the last nibble means the record is still being filled, and it
			// becomes the ongoing record.
			int numValues = payload[payload.length -1] & 0x0F;// number of values stored in the last nibble of the payload			
			if(numValues < TL_MAX_TEMP_VALUES) { // record is still being filled
				ongoingRecordNumber = recordNumber;
			}
		}
	}

	/**
	 * Parse all parameters from Manufacturer Specific Data.
	 * Short packets only carry state and channel.
	 */
	private void parseParams() {		
		byte[] mftrDataBytes = getManufacturerDataBytes();
		if(mftrDataBytes.length < LONG_PKT_LENGTH){
        	boolean st = ((mftrDataBytes[OFFSET_V4_VERSION + 1] & 0x80) > 0); // first bit
			setState(st);
			// Cleared so that a freshly parsed object never reports a change; changes are detected
			// when newAdvert merges it into the stored beacon.
			stateChange = false;
			int channel = (mftrDataBytes[OFFSET_V4_VERSION + 1] & 0x0F); // low nibble	
			setChannel(channel);
			return;
		}
		else { // Long packet
			int temp = convertTemp(mftrDataBytes[OFFSET_V4_TEMP_LED_COMBO] & 0x3F);
	        setCurrentTemperature(temp);
			int txPower = (mftrDataBytes[OFFSET_V4_POWER_ADVRATIO_COMBO] & 0x07); // TX level is last 3 bits	
			setTxPowerLevel(txPower);
			int advRatio = (mftrDataBytes[OFFSET_V4_POWER_ADVRATIO_COMBO] & 0xF8) >> 3; // advRatio is the 5 higher order bits
			setAdvRatio(advRatio);
			int advPeriod = convertAdvPeriod(mftrDataBytes[OFFSET_V4_ADVPERIOD] & 0xFF);     			
			setAdvPeriod(advPeriod);
			int xmittedAdvs = twosComplement(new byte[] {mftrDataBytes[OFFSET_V4_ADVCOUNT], mftrDataBytes[OFFSET_V4_ADVCOUNT + 1], mftrDataBytes[OFFSET_V4_ADVCOUNT + 2], mftrDataBytes[OFFSET_V4_ADVCOUNT + 3]});
			setTransmittedAdvCount(xmittedAdvs);	
			// Bytes 8 and 9 as one 16-bit word. For example, 85 9A gives state on, min temperature
			// code 22 (0C) and max temperature code 26 (4C).
			int comboInt = (mftrDataBytes[OFFSET_V4_STATE_MODE_MINTEMP_MAXTEMP_COMBO] & 0xFF) << 8 | (mftrDataBytes[OFFSET_V4_STATE_MODE_MINTEMP_MAXTEMP_COMBO + 1] & 0xFF);
			boolean state = ((comboInt & 0x8000) > 0); // first bit is for state
			setState(state);
			stateChange = false;
			int mode = (comboInt & 0x7000); // bits 12 through 14 for mode
			
			// Long packets always report channel 7.
			setChannel(0x07);
			int minTemp = convertTemp((comboInt & 0x0FC0) >> 6); // bits 6 through 11 for temperature
			int maxTemp = convertTemp(comboInt & 0x003F); // last 6 bits for temperature
			setMinTemperature(minTemp);
			setMaxTemperature(maxTemp);
			int blinkPeriod = (mftrDataBytes[OFFSET_V4_BLINKONADV_BOOTCOUNT_COMBO] & 0xF0) >> 4; // blink period
			setBlinkPeriod(blinkPeriod);
			setBlinkOnAdv( blinkPeriod > 0 ); // blinkOnAdv status
			int bootCount = (mftrDataBytes[OFFSET_V4_BLINKONADV_BOOTCOUNT_COMBO] & 0x0F); // boot count
			setBootCount(bootCount);
			setBattery(0.0f); // battery
		}
	}
	
	/**
	 * Converts a 6 bit temperature value to actual temperature (Celcius)
	 * @param scaled
	 * @return
	 */
	private int convertTemp(int scaled) {		  		 
		// Codes 2..62 map linearly to -20..40C, so code 22 is 0C. Codes 1 and 63 mean below or
		// above range, and 0 or anything else gives NULL_TEMPERATURE.
		if(scaled >= 2 && scaled < 63) {return (scaled - 22);}/* 2 - 62 ==> -20C  ... 40C */
		else if(scaled == 1){return -21;} /* 1 ==> less than -20C */
		else if (scaled == 63) {return 41;} /* 63 ==> above 40C */
		else if(scaled == 0) {return NULL_TEMPERATURE;} // 0 ==> no temperature available
		else {return NULL_TEMPERATURE;} // out of range
	}

	
	/**
	 * Converts a temperature value to a 6 bit appropriate code that can be send to device as a scaled temperature in BLE packets
	 * @param temperature
	 * @return
	 */
	public static int scaleTemperature(int temperature) {		  		 
		// Inverse of convertTemp for -20..40C, so -20 gives 2 and 40 gives 62. Values out of range
		// clamp to 1 or 63.
		if(temperature > 40) {return 63;}/* above 40C */
		else if(temperature < -20){return 1;} /* less than -20C */
		else {return temperature + 22;} /* -20C... 40C */
	}
	
	/**
	 * Converts an 8 bit value to an advertisement period value in milliseconds. 
	 * <br> returns Integer.MAX_VALUE for not advertising for an indefinite amount of time
	 * @param scaled
	 * @return
	 */
	private int convertAdvPeriod(int scaled) {
		// Codes 1..9 are 100ms steps, 10..68 are 1s steps and 69..127 are 1 minute steps. For
		// example, 15 gives 6000 and 70 gives 120000. Code 128 means no advertising, and 0 or
		// above 128 gives 0.
		if(scaled >= 1 && scaled < 10) {return (scaled * 100);}/* Beginning of linear scale up of 100ms each */
		else if(scaled >= 10 && scaled < 69){return ((scaled - 9) * 1000);} /* linear scale up of 1000ms at a time */	
		else if(scaled >= 69 && scaled < 128) {return ((scaled - 68) * 60 * 1000);} /* linear scale up of 1m at a time */
		else if(scaled == 128) {return Integer.MAX_VALUE;}// NO ADVERTISEMENT FOR AN INDEFINITE AMOUNT OF TIME
		else {return 0;} // unsupported interval
	}	
	
	/**
	 * Converts an advertisement period to an 8 bit value code that can be send to device via BLE packets
	 * @param period
	 * @return
	 */
	public static int scaleAdvPeriod(int period) { // milliseconds			
		// Truncates to the step size, so 2500ms encodes as 11 and decodes back as 2000ms. Periods
		// under 100ms encode as 0.
		if(period < 1000) {return (period % 1000) / 100;}/* (0.1s - 1s): 100 - 900 ms ==> 1 - 9 */
		else if(period >= 1000 && period < 60000){return period / 1000 + 9;} /* (1s - 1m) ==> 10 - 68 */	
		else if(period >= 60000 && period < 3600000) {return period / (60*1000) + 68 ;} /* (1m - 1h) ==> 69 - 127 */
		else {return 128;}// NO ADVERTISEMENT FOR AN INDEFINITE AMOUNT OF TIME
	}		
	
	
	/**
	 * Parse all parameters from Manufacturer Specific Data for firmware versions up to 3.
	 */
	private void parseParamsUpToV3() {
		byte[] mftrDataBytes = getManufacturerDataBytes();			
		
		int temp = twosComplement(new byte[] {mftrDataBytes[OFFSET_TEMPERATURE]});
        this.setCurrentTemperature(temp);
		int comboByte = mftrDataBytes[OFFSET_BEACON_INT_TX_PWR_COMBO_BYTE] & 0x000000FF;
		boolean blinkMode = (comboByte >> 7) > 0; // extract first bit and set blinkMode
		setBlinkOnAdv(blinkMode);
		// Bits 4..6 are an index into advPeriodLookup; the low 4 bits can exceed the 8-entry TX
		// table.
		int advPeriod = (comboByte >> 4) & 0x07; // extract second 3 bits and set advPeriod
		setAdvPeriod(advPeriod);		
		int txPower = (comboByte) & 0x0F; // extract last 4 bits and set beaconTxPower
		setTxPowerLevel(txPower);
		try{ // battery voltage
			int encodedBatt = mftrDataBytes[OFFSET_BATTERY];
			// The two hex digits are read as volts and tenths, so 0x31 gives 3.1V. Any digit above
			// 9, a byte below 0x10, or a negative byte throws NumberFormatException, and the
			// previous voltage is kept.
			int value = Integer.parseInt( String.format("%2X", encodedBatt).substring(0, 1));
			int decimal = Integer.parseInt( String.format("%2X", encodedBatt).substring(1, 2));
			float batt = Float.parseFloat(value+"."+decimal);
			setBattery(batt);
		}
		catch(NumberFormatException e) {}
		
		int xmittedAdvs = twosComplement(new byte[] {mftrDataBytes[OFFSET_ADV_COUNT], mftrDataBytes[OFFSET_ADV_COUNT + 1], mftrDataBytes[OFFSET_ADV_COUNT + 2], mftrDataBytes[OFFSET_ADV_COUNT + 3]});
		setTransmittedAdvCount(xmittedAdvs);
		
		int buttonCount = twosComplement(new byte[] {mftrDataBytes[OFFSET_BUTTON_COUNT], mftrDataBytes[OFFSET_BUTTON_COUNT + 1]});
		setButtonCount(buttonCount);

		int maxTemp = 0, minTemp = 0;
		// Max and min come only from packets of at least 13 bytes; shorter ones report 0 for both.
		if(mftrDataBytes.length > (OFFSET_MIN_TEMP)) {
			maxTemp = twosComplement(new byte[] {mftrDataBytes[OFFSET_MAX_TEMP]});
			minTemp = twosComplement(new byte[] {mftrDataBytes[OFFSET_MIN_TEMP]});
		}		
		setMaxTemperature(maxTemp);
		setMinTemperature(minTemp);
	}	

	

	/**
	 * Is this Galrivia?
	 * @param companyId
	 * @param data
	 * @return
	 */
    public static boolean isGalrivia(int companyId, byte[] data) {
    	// Check the company id expected for the hardware and firmware version
    	int fwVersion = getFwVersion(data);
    	int hwVersion = getHwVersion(data);
    	  	
		switch(hwVersion) {
			case 0:
		    	if(companyId == VISYBLID) return true;
		    	else return false;
			case 1:
		    	// Only hardware 1 picks the company id by firmware version. Firmware newer than
		    	// MAX_SUPPORTED_ASSETBEACON_FW_VERSION is rejected.
		    	if(fwVersion <= 0) { // version 0
		    		if(companyId == VISYBLID) return true;
		    		else return false;
				}
		    	else if(fwVersion <= 2) { // v1 and v2 use the old company id
		    		if(companyId == VISYBLID_UPTO_V2) return true;
		    		else return false;
			    } 
		    	else if(fwVersion <= MAX_SUPPORTED_ASSETBEACON_FW_VERSION) { // version > v2
			    	if(companyId == VISYBLID) return true;
			    	else return false;
		    	}
		    	else {
		    		return false; // version > max
				}
			case 2: // Micro Node
		    	if(companyId == VISYBLID) return true;
		    	else return false;
			    	 
			case 3: // Temperature Logger 
				if(companyId == VISYBLID) return true;
		    	else return false;
 			case 5: // Cloud Node
				if(companyId == VISYBLID) return true;
		    	else return false;

			// Hardware versions 4, 6 and 7 are never accepted.
			default:
		}
		return false;
	}

    /**
     * Extracts FW version from byte array of manufacturer data
     * @param data
     * @return
     */
    private static int getFwVersion(byte[] data) {
		if(data.length < 2) {return 0;}
		// The first byte packs the hardware version in its high 3 bits and the firmware version in
		// its low 5 bits. For example, 0x23 gives hw 1 and fw 3.
		return (data[OFFSET_HW_VERSION] & 0x1F);			// isolate firmware version bits (low 5 bits of the first byte)
	}
    
    /**
     * Extracts HW version from byte array of manufacturer data
     * @param data
     * @return
     */
    private static int getHwVersion(byte[] data) {
		if(data.length < 1) {return 0;}
    	return (data[OFFSET_HW_VERSION] & 0xE0) >> 5;	// high 3 bits of the first byte
	}

    
	/**
	 * Interprets 1, 2 or 4 big-endian bytes as a signed value.
	 * Returns Integer.MIN_VALUE for any other length.
	 * @param data
	 * @return
	 */
	static int twosComplement(byte[] data) {
		// Big-endian. FF gives -1, FF FE gives -2, and FFFFFFFF gives -1. The 4-byte case parses
		// through a long so high values do not overflow before narrowing.
		if(data.length == 1) {return Short.valueOf(Helpers.bytesToHexString(data), 16).byteValue();	}
		else if(data.length == 2) { // WORD, short,
			return Integer.valueOf(Helpers.bytesToHexString(data), 16).shortValue();	
		}
		else if(data.length == 4) { // DWORD, int, float	
			return Long.valueOf(Helpers.bytesToHexString(data), 16).intValue();	
		}
		else return Integer.MIN_VALUE; // Error
	}	
}
