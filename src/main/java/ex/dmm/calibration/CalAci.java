/*
 * Calibrates and verifies the AC current function of the DMM against an external current
 * calibrator. calibrate runs setup, then findCalValues for each entry of the range table, then
 * applies the collected constants to the device and resets the calibrator. setup selects AC
 * current with the low AC filter and sizes the progress bar at three steps per range. For each
 * range, findCalValues sources a tenth of the table amplitude and then the full amplitude at
 * frequency 900, averages DUT readings at each level, and fits a straight line through the two
 * points to get a gain and an offset. verify runs each verification case through a
 * VerificationTester and then resets the calibrator.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CalAci extends CalFunction {
	
	// number of samples to average	for DUT reading
	static final int averagedSamples=10;
	/**
	 * Passed together with averagedSamples to each averaged reading at both scale points.
	 */
	static final int discardedSamples=0;
	
	// Frequency
	static final double ACI_freq = 900.0;
	
	// Range & corresponding Amplitude
	static Map<Dmm.VTEXDmmRangeEnum, Double> ranges=null;
	
	
    public static String setupStr = "Connect the output of the calibrator to the input of the DUT.\n" +
                                          "Disconnect all other test equipment.";
    public static String setupImage = "images/dmm/only-calibrator.png";
    @Override public String getSetupStr() { return setupStr; }
    @Override public String getSetupImage() { return setupImage; }
    @Override public String getVerifySetupStr() { return CalAci.setupStr; } // same setup
    @Override public String getVerifySetupImage() { return CalAci.setupImage; } // same setup
	

	/**
	 * A static array reached through CalConstantArray, so every instance shares it; findCalValues
	 * fills in entries and calibrate writes them to the device.
	 */
	private CalConstantArray constants=CalConstantArray.aciConstants;
	private Calibrator calibrator=null;		// current source used for calibration and verification
	
	public final static String description = "AC Current";
	
	public CalAci(Sfp sfpCalls, DebugLog debug, Calibrator calibrator)
	{
		super(sfpCalls, debug);
		this.calibrator=calibrator;
		
		// The table is a static field that every constructor rebuilds. An EnumMap iterates its
		// keys in enum declaration order, which fixes the order in which calibrate visits the
		// ranges. The 3 A range is driven to at most 2.0.
		ranges = new EnumMap<Dmm.VTEXDmmRangeEnum, Double>(Dmm.VTEXDmmRangeEnum.class);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange10mA,  1.0000e-2);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange100mA, 1.0000e-1);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange1A,    1.0000e+0);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange3A,    2.0000e+0);
	}

	@Override public String describe()
	{
		return description;
	}

	public void setup() throws Exception
	{
		if ( null==calibrator )
			throw new Exception("A calibrator must be specified");
		
		Client client = sfpCalls.getConnectedClient();
		int slot=sfpCalls.getSlot();
		
		// progress
		this.setLength(ranges.size() * 3);	// 3 steps per range
		
		commonSetup(averagedSamples);
		
		// set function
		DmmCore.setFunction(client, slot, DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent);
		DmmCore.setFunctionOption(client, slot, DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);
	}
	
	public void findCalValues(Dmm.VTEXDmmRangeEnum range, double maxLevel) throws Exception
	{
		debug.writeln(String.format("Range %s", range.toString()));

		Client client = sfpCalls.getConnectedClient();
		int slot=sfpCalls.getSlot();
		
		// progress
		increaseProgress();
		
		// set range and aperture
		DmmCore.setRange(client, slot, range);
		DmmCore.setAperture( client,  slot,  apertureTime10PLC);
		
		// For the 1 A entry, low is 0.1 and high is 1.0; for the 3 A entry, they are 0.2 and 2.0.
		double low = maxLevel / 10.0;
		double high = maxLevel;
		
		// Minimum Scale
		calibrator.setACI(low, ACI_freq);
		DmmCore.initiate(client,  slot);
		CalFunction.CalReading minScale=getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", minScale.value));
		
		// progress
		increaseProgress();
		
		// Maximum Scale
		calibrator.setACI(high, ACI_freq);
		DmmCore.initiate(client,  slot);
		CalFunction.CalReading maxScale=getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", maxScale.value));
		
		// progress
		increaseProgress();
		
		// calculate gain and offset
		double gain=(high-low)/(maxScale.value-minScale.value);
		// gain and offset map DUT readings onto the sourced values. For example, with low 0.1,
		// high 1.0 and readings 0.099 and 0.999, gain = 0.9/0.9 = 1.0 and offset = 0.1 - 1.0*0.099
		// = 0.001. Equal readings would divide by zero.
		double offset=low-(gain*minScale.value);
		
		debug.writeln(String.format("gain %.12e, offset %.12e",gain, offset));
		
		// Both entries are keyed by range.doubleValue(), carry the counts from the maximum-scale
		// reading, and narrow the value to float.
		constants.set(
				DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent, 
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain, 
				range.doubleValue(), (float)gain,
				maxScale.refCnt, maxScale.sigCnt, maxScale.zeroCnt);
		constants.set(
				DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent, 
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset, 
				range.doubleValue(), (float)offset,
				maxScale.refCnt, maxScale.sigCnt, maxScale.zeroCnt);
	}
	
	@Override public void calibrate() throws Exception
	{
		this.setup();

		// Iterating the keys means ranges.get(r) always finds a value.
		for ( Dmm.VTEXDmmRangeEnum r : ranges.keySet() )
			findCalValues( r, ranges.get(r) );

		// An exception in any range skips both apply and cleanup.
		constants.apply(sfpCalls);
		
		cleanup();
	}

	// Resets the calibrator after calibration or verification
	@Override public void cleanup() throws Exception
	{
		if ( calibrator!=null )
			calibrator.reset();
	}

	@Override public List<VerificationTestCase> getDefaultTests()
	{
		try {
			// On an IOException, a warning is posted and null is returned instead of a list.
			return VerificationTestCase.loadDefaults("ACI");
		} catch (IOException e) {
			sfpCalls.statusWarning(e.getMessage());
		}
		return null;
	}

	@Override public VerificationTestCase[] verify() throws Exception
	{
		if ( null==calibrator )
			throw new Exception("A calibrator must be specified");
			
		VerificationTester tester=new VerificationTester(sfpCalls, calibrator, null, debug, 0.80);
		
		List<VerificationTestCase> tests=this.getTests();
		// Progress is resized to one step per test case, replacing the calibration length.
		this.setLength(tests.size());

		for ( VerificationTestCase vtc : tests )
		{
			tester.test(vtc,false);
			this.increaseProgress();
		}

		cleanup();
		
		// Returns the same case objects that were passed through tester.test.
		return tests.toArray( new VerificationTestCase[tests.size()] );
	}
	
	@Override public String[][] report()
	{
		return constants.reportCells(true);
	}

	@Override
	public CalConstantArray getConstants() {
		return constants;
	}
}
