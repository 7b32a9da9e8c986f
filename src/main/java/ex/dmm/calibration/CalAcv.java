package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.List;

/**
 * Calibrates and verifies the AC voltage function of the DMM using an external voltage calibrator.
 * setup selects AC volts with the low AC filter, findCalValues runs once per range in array order,
 * the constants are applied to the device, and the calibrator is reset. For each of the five
 * ranges, findCalValues sources a low and a high fraction of the range at frequency 1250, averages
 * DUT readings at both levels, and fits a gain and an offset through them. The high fraction is
 * 0.9 except on the 100 V and 300 V ranges, which use 0.7 and 0.6.
 */
public class CalAcv extends CalFunction {
	
	// number of samples to average
	static final int averagedSamples=10;
	static final int discardedSamples=0;
	
	// Frequency
	static final double freq=1250.0;

	// factors for low and high scale (0.1 to 0.9 would imply values 10% to 90%)
	static final double lowFactor=0.2;  
	/**
	 * Used for every range except the two that findCalValues gives their own high factor.
	 */
	static final double highFactor=0.9;
	static final double highFactor100V=0.7;
	static final double highFactor300V=0.6;
		
	// Ranges
	static Dmm.VTEXDmmRangeEnum ranges[]={
		Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV,
		Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V,
		Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V,
		Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V,
		Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V,
		};
	
    public static String setupStr = "Connect the output of the calibrator to the input of the DUT.\n" +
                                    "Disconnect all other test equipment.";
    public static String setupImage = "images/dmm/only-calibrator.png";
    /**
     * The verify getters below call getSetupStr and getSetupImage rather than reading these
     * fields.
     */
    public static String verifySetupStr = setupStr;  // same setup
    public static String verifySetupImage = setupImage;  // same setup
    @Override public String getSetupStr() { return setupStr; }
    @Override public String getSetupImage() { return setupImage; }
    /**
     * Because this calls the overridable getter, a subclass that changes getSetupStr changes both
     * texts.
     */
    @Override public String getVerifySetupStr() { return getSetupStr(); }
    @Override public String getVerifySetupImage() { return getSetupImage(); }
	

	/**
	 * A static array reached through CalConstantArray and shared by every instance; filled per
	 * range and applied by calibrate.
	 */
	private CalConstantArray constants=CalConstantArray.acvConstants;
	private Calibrator calibrator=null;		// voltage source used for calibration and verification
	
	public final static String description = "AC Voltage";
	
	public CalAcv(Sfp sfpCalls, DebugLog debug, Calibrator calibrator)
	{
		super(sfpCalls,debug);
		this.calibrator=calibrator;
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
		this.setLength(ranges.length * 4);  // 4 steps per range
		
		commonSetup(averagedSamples);
		
		// set function
		DmmCore.setFunction(client, slot, DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		DmmCore.setFunctionOption(client, slot, DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);
	}
	
	public void findCalValues(Dmm.VTEXDmmRangeEnum range) throws Exception
	{
		debug.writeln(String.format("Range %s", range.toString()));

		Client client = sfpCalls.getConnectedClient();
		int slot=sfpCalls.getSlot();
		
		// set range and aperture
		DmmCore.setRange(client, slot, range);
		DmmCore.setAperture( client,  slot,  apertureTime10PLC);
		
		// set default factors
		double l_factor=lowFactor;
		double h_factor=highFactor;
		
		// special factors for 100V and 300V
		if ( range==Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V )
			h_factor=highFactor100V;
		// For a range whose doubleValue is 100, l_scale is 20 and h_scale is 70. For 300, they are
		// 60 and 180. For 1, they are 0.2 and 0.9.
		if ( range==Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V )
			h_factor=highFactor300V;

		// calculate the actual low and high scale
		double l_scale=range.doubleValue()*l_factor;
		double h_scale=range.doubleValue()*h_factor;
		
		// Minimum Scale
		calibrator.setACV(l_scale, freq);
		// findCalValues calls increaseProgress four times, matching the four steps per range that
		// setup reserves: five ranges give a length of 20.
		increaseProgress();
		DmmCore.initiate(client,  slot);
		CalFunction.CalReading minScale=getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", minScale.value));
		
		// Maximum Scale
		increaseProgress();
		calibrator.setACV(h_scale, freq);
		increaseProgress();
		DmmCore.initiate(client,  slot);
		CalFunction.CalReading maxScale = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", maxScale.value));
		
		increaseProgress();
		// For example, with l_scale 0.2, h_scale 0.9 and readings 0.19 and 0.89, gain = 0.7/0.7 =
		// 1.0 and offset = 0.2 - 0.19 = 0.01. Equal readings would divide by zero.
		double gain=(h_scale-l_scale)/(maxScale.value-minScale.value);
		double offset=l_scale-gain*minScale.value;
		
		debug.writeln(String.format("gain %.12e, offset %.12e",gain, offset));
		
		// Gain and offset are stored under the same range key, with the counts taken from the
		// maximum-scale reading and the value narrowed to float.
		constants.set(
				DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts, 
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain, 
				range.doubleValue(), (float)gain,
				maxScale.refCnt, maxScale.sigCnt, maxScale.zeroCnt);
		constants.set(
				DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts, 
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset, 
				range.doubleValue(), (float)offset,
				maxScale.refCnt, maxScale.sigCnt, maxScale.zeroCnt);
	}
	
	@Override public void calibrate() throws Exception
	{
		this.setup();

		// Ranges run from 100 mV up to 300 V in array order; an exception at any range skips apply
		// and cleanup.
		for ( Dmm.VTEXDmmRangeEnum r : ranges )
			findCalValues(r);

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
			// On an IOException, a warning is posted and null is returned.
			return VerificationTestCase.loadDefaults("ACV");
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
		// The progress length becomes one step per verification case.
		this.setLength(tests.size());

		for ( VerificationTestCase vtc : tests )
		{
			tester.test(vtc,false);
			this.increaseProgress();
		}

		cleanup();
		
		// Returns the same case objects that tester.test was given, in list order.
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
