/*
 * Calibrates and verifies the DUT's DC voltage function using a calibrator as the source and an
 * external DMM as the reference. calibrate runs setup and then, for each probe option and range,
 * drives 0 V, +V and -V. At each point it pairs the reference DMM's reading with an averaged DUT
 * reading, derives positive gain, negative gain and offset, stores them in the DCV constant array,
 * then applies the array and cleans up. verify runs each test case from getTests through a
 * VerificationTester. The options and ranges maps are static and rebuilt by every constructor, so
 * all instances share the most recently built maps.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CalDcv extends CalFunction {

	static final int averagedSamples = 10;
	/**
	 * With zero discarded, commonSetup asks the DUT for exactly 10 samples, and all of them are
	 * averaged.
	 */
	static final int discardedSamples = 0;

	/**
	 * Maps each DUT function option to the calibration option its constants are stored under;
	 * EnumMap iterates in enum declaration order, which fixes the calibration order.
	 */
	static Map<VTEXDmmFunctionOptionEnum, VTEXDmmCalibrationFunctionOptionEnum> options = null;
	/**
	 * Voltage the calibrator drives, as +value and -value, on each range; for example, the 10V
	 * range is calibrated at +10 V and -10 V, and the 300V range at ±119 V.
	 */
	static Map<VTEXDmmRangeEnum, Double> ranges = null;

	public static String setupStr = "Connect the output of the calibrator to the input of the DUT and the input of the external DMM.\nDisconnect all other test equipment.";
	public static String setupImage = "images/dmm/calibrator-dmm.png";

	/**
	 * Accessed through the class, so every CalDcv writes into the same dcvConstants array, which
	 * report and getConstants expose.
	 */
	private CalConstantArray constants = CalConstantArray.dcvConstants;
	private Calibrator calibrator = null;
	private SlaveDMM dmm = null;

	public static final String description = "DC Voltage";

	@Override
	public String getSetupStr() {
		return setupStr;
	}

	@Override
	public String getSetupImage() {
		return setupImage;
	}

	@Override
	public String getVerifySetupStr() {
		return setupStr;
	}

	@Override
	public String getVerifySetupImage() {
		return setupImage;
	}

	public CalDcv(Sfp sfpCalls, DebugLog log, Calibrator calibrator, SlaveDMM dmm) {
		super(sfpCalls, log);
		this.calibrator = calibrator;
		this.dmm = dmm;

		options = new EnumMap<VTEXDmmFunctionOptionEnum, VTEXDmmCalibrationFunctionOptionEnum>(VTEXDmmFunctionOptionEnum.class);
		options.put(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOn, VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe);
		options.put(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff, VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe);

		ranges = new EnumMap<VTEXDmmRangeEnum, Double>(VTEXDmmRangeEnum.class);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV, 0.1);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V, 1.0);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V, 10.0);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V, 100.0);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V, 119.0);
	}

	@Override
	public String describe() {
		return description;
	}

	/**
	 * Progress length is 2 options × 5 ranges × 6 steps = 60, matching the six increaseProgress
	 * calls in each findCalValues.
	 */
	public void setup() throws Exception {

		if (calibrator == null)
			throw new Exception("A calibrator must be specified");

		if (dmm == null)
			throw new Exception("An external DMM must be specified");

		// <options> * <ranges> * <number of steps> (6)
		this.setLength(ranges.size() * options.size() * 6);

		dmm.reset();
		dmm.setup(SlaveDMM.DMMFunction.DmmFunctionDcv, 200, 1);

		// Puts the DUT into debug data mode, so buffers carry the raw counts that
		// getAveragedReadingsCalculated needs.
		commonSetup(averagedSamples + discardedSamples);

		DmmCore.setFunction(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
	}

	/**
	 * For each of the three source levels, it sets the calibrator, ticks progress, starts the DUT,
	 * takes one reference reading and then collects the averaged DUT reading. Each tick throws
	 * OperationAbortedException if abort was requested, so abort takes effect between steps.
	 */
	public void findCalValues(VTEXDmmFunctionOptionEnum functionOption, VTEXDmmCalibrationFunctionOptionEnum calFunctionOption,
	VTEXDmmRangeEnum range, double voltage) throws Exception {

		debug.writeln(String.format("Option %s, Range %s", functionOption.toString(), range.toString()));

		Client connectedClient = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		// Range and option must be set before initiating, because getAveragedReadingsCalculated
		// reads them back to choose the gmux gain.
		DmmCore.setFunctionOption(connectedClient, slot, functionOption);
		DmmCore.setRange(connectedClient, slot, range);
		DmmCore.setAperture(connectedClient, slot, apertureTime10PLC);

		// set calibration functions to 0V and get reading
		calibrator.setDCV(0.0);
		increaseProgress();
		// The DUT is started before the reference read, so both sample while the same calibrator
		// level is applied.
		DmmCore.initiate(connectedClient, slot);
		double vref = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", vref));
		CalReading dutZeroReading = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", dutZeroReading.value));
		increaseProgress();

		// set calibration functions to new value and get reading
		calibrator.setDCV(voltage);
		increaseProgress();
		DmmCore.initiate(connectedClient, slot);
		double taPos = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", taPos));
		CalReading dutPosReading = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", dutPosReading.value));
		increaseProgress();

		// set calibration functions to new value and get reading
		calibrator.setDCV(-voltage);
		increaseProgress();
		DmmCore.initiate(connectedClient, slot);
		double taNeg = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", taNeg));
		CalReading dutNegReading = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", dutNegReading.value));
		increaseProgress();

		// calculations
		double ratioPos = (taPos - vref) / (dutPosReading.value - dutZeroReading.value);
		double ratioNeg = (taNeg - vref) / (dutNegReading.value - dutZeroReading.value);
		// Offset uses only the positive gain; with the numbers above, it is -(10 × 0.002) = -0.02.
		double offset = -(ratioPos * dutZeroReading.value);

		// Each constant is narrowed to float, keyed by the calibration option and the range's
		// numeric value, and stored with the counts of its own point: positive gain with +V,
		// negative gain with -V, and offset with 0 V.
		debug.writeln(String.format("gainPos %.12e, gainNeg %.12e, offset %.12e", ratioPos, ratioNeg, offset));

		// save positive gain value
		constants.set(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts, calFunctionOption,
		VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain, range.doubleValue(), (float) ratioPos, dutPosReading.refCnt, dutPosReading.sigCnt,
		dutPosReading.zeroCnt);

		// save negative gain value
		constants.set(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts, calFunctionOption,
		VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain, range.doubleValue(), (float) ratioNeg, dutNegReading.refCnt, dutNegReading.sigCnt,
		dutNegReading.zeroCnt);

		// save offset value
		constants.set(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts, calFunctionOption, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
		range.doubleValue(), (float) offset, dutZeroReading.refCnt, dutZeroReading.sigCnt, dutZeroReading.zeroCnt);
	}

	/**
	 * Constants reach the unit only after every pair succeeds; if any step throws, runCalibration
	 * calls cleanup instead.
	 */
	public void calibrate() throws Exception {
		setup();

		// run calibration on each range/option pair
		for (VTEXDmmFunctionOptionEnum option : options.keySet())
			for (VTEXDmmRangeEnum range : ranges.keySet())
				findCalValues(option, options.get(option), range, ranges.get(range).doubleValue());

		// apply calibration
		constants.apply(sfpCalls);

		cleanup();
	}

	/**
	 * The null checks matter because cleanup also runs after failures, including setup's
	 * missing-instrument exceptions.
	 */
	public void cleanup() throws Exception {
		if (calibrator != null)
			calibrator.reset();

		if (dmm != null)
			dmm.reset();
	}

	@Override
	public List<VerificationTestCase> getDefaultTests() {
		try {
			// On a load failure, it reports a status warning and returns null.
			return VerificationTestCase.loadDefaults("DCV");
		} catch (IOException e) {
			sfpCalls.statusWarning(e.getMessage());
			return null;
		}
	}

	public VerificationTestCase[] verify() throws Exception {
		if (calibrator == null)
			throw new Exception("A calibrator must be specified");

		if (dmm == null)
			throw new Exception("An external dmm must be specified");

		VerificationTester tester = new VerificationTester(sfpCalls, calibrator, dmm, debug, 0.8);

		List<VerificationTestCase> tests = getTests();
		// One progress tick per test case, so an abort is noticed after the test in progress
		// finishes.
		setLength(tests.size());

		for (VerificationTestCase vtc : tests) {
			tester.test(vtc, true);
			increaseProgress();
		}

		cleanup();

		// The same case objects passed to the tester are returned, holding whatever results the
		// tester recorded in them.
		return tests.toArray(new VerificationTestCase[tests.size()]);
	}

	@Override
	public String[][] report() {
		return constants.reportCells(true);
	}

	@Override
	public CalConstantArray getConstants() {
		return constants;
	}

}
