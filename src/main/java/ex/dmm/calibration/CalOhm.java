/*
 * Calibrates and verifies the DMM's 2-wire and 4-wire resistance ranges against an external
 * calibrator. The constructor picks one of two tables of range, function, option and test-point
 * entries by hardware revision. calibrate() runs setup(), then findCalValues() for each table
 * entry in order, then writes the collected constants to the instrument and resets the calibrator.
 * Each entry takes a DUT reading at 0 Ω and one at the test point and stores a gain and an offset.
 * On hardware other than Rev B, the 2-wire 10 MΩ entry adds a 100 MΩ reading and stores a
 * resistance and a source current instead. A wiring dialog appears only when the wiring
 * instruction differs from the last one shown.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.TriggerSettings;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.util.vxi11Instruments.Calibrator;

import static ex.spec.Dmm.VTEXDmmRangeEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum.*;

import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Shares its progress counter, sample averaging and SFP access with CalFunction. Every calibration
 * and verification step depends on a non-null calibrator.
 */
public class CalOhm extends CalFunction {	
	/**
	 * Number of DUT readings averaged for each zero, test-point and 100 MΩ measurement. It is also
	 * passed to commonSetup.
	 */
	static final int averagedSamples = 10;
	/**
	 * Zero means no leading readings are thrown away before averaging.
	 */
	static final int discardedSamples = 0;
	
	/**
	 * Stays null until the constructor points it at settingsRevA or settingsRevB. Entries run in
	 * array order, so reordering a table reorders the wiring prompts and the progress steps.
	 */
	OhmSettings[] settings = null;
	
	/*
	 * Settings for Rev A hardware
	 */
	OhmSettings[] settingsRevA = {
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),

		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),

		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
	};

	/*
	 * Settings for Rev B hardware
	 */
	OhmSettings[] settingsRevB = {
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),

		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionResTestCurrentLow, 1.9E7),

		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentHigh, 1.9E3),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow),
	};

	public static String setupStr = "Connect the output of the calibrator to the input of the DUT.\nDisconnect all other test equipment.";
	public static String setupImage = "images/dmm/only-calibrator.png";
	
	/**
	 * Shown before 4-wire entries. setupMessage compares it by reference, so this exact constant
	 * must be passed each time.
	 */
	private static final String setup4w = "Connect the calibrator's sense outputs to the DUT's sense inputs.";
	private static final String setup2w = "Connect the calibrator's sense outputs to the DUT's main inputs.";	
	private static final String setupImage4w = "images/dmm/sense-sense.png";
	private static final String setupImage2w = "images/dmm/sense-main.png";

	/**
	 * Refers to a static array held by CalConstantArray, so every CalOhm instance writes into the
	 * same constants.
	 */
	private CalConstantArray constants = CalConstantArray.ohmConstants;
	private Calibrator calibrator = null;
	public final static String description = "Resistance";
	
	/**
	 * Holds the last wiring instruction shown. It starts empty, so the first entry always triggers
	 * a dialog.
	 */
	private String lastSetupStr = "";
	
	public String getSetupStr() { return setupStr; }	
	public String getSetupImage() { return setupImage; }
	public String getVerifySetupStr() { return setupStr; }	
	public String getVerifySetupImage() { return setupImage; }
	
	/**
	 * @param sfp SFP for reading and writing on the DMM
	 * @param log Where to send log messages
	 */
	public CalOhm(Sfp sfp, DebugLog log, Calibrator calibrator) {
		super(sfp, log);
		this.calibrator = calibrator;
		// The revision is read once here. Later changes to DmmCore.hwrev do not swap the table,
		// although setup() and findCalValues read hwrev again.
		if (DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
			settings = settingsRevB;
		} else {
			settings = settingsRevA;
		}
	}
	
	public String describe() {
		return description;
	}
	
	/**
	 * Validate the setup
	 */
	public void setup() throws Exception {
		// Fails before any progress length is set or any sample setup is done.
		if (this.calibrator == null)
			throw new Exception("A calibrator must be specified");

		// group of 4 progress steps for each range
		int length = 4 * settings.length;
		
		// Plus two for the extra 100 Mohm measurement on the 10 Mohm range
		if (DmmCore.hwrev != VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB)
			length += 2;
		
		// Example for Rev A: 14 entries × 4 = 56, plus 2 for the 100 MΩ step, gives 58. This
		// matches the increaseProgress calls made in findCalValues.
		this.setLength(length);
		this.commonSetup(averagedSamples);
	}
	
	private void setupMessage(String msg, String completeImagePath) {
	    // Uses a reference comparison. Callers pass only the setup2w and setup4w constants, so a
	    // repeated instruction skips the modal dialog. The image is loaded as a resource relative
	    // to DefaultSfp.
	    if (msg != lastSetupStr)
            JOptionPane.showMessageDialog(null, msg, "Calibration Setup", JOptionPane.INFORMATION_MESSAGE,
                    new ImageIcon(DefaultSfp.class.getResource(completeImagePath), "Setup Illustration"));
	    // Recorded even when no dialog was shown, so the next call compares against this message.
	    lastSetupStr = msg;
	}

	/**
	 * Calibrate a Function/FunctionOption/Range pair
	 */
	public void findCalValues(VTEXDmmFunctionEnum function,
							  VTEXDmmFunctionOptionEnum option,
			  				  VTEXDmmRangeEnum range,
			  				  double testPoint) throws Exception {
		debug.writeln(String.format("Function %s, Option %s, Range %s", function.toString(), option.toString(), range.toString()));
		
		// Equivalent Calibration Function/Option
		VTEXDmmCalibrationFunctionEnum calFunction = (function == VTEXDmmFunction4WireRes) ?
			VTEXDmmCalibrationFunction4WireRes : VTEXDmmCalibrationFunction2WireRes;
		// Any option other than low test current maps to the high-current calibration option.
		VTEXDmmCalibrationFunctionOptionEnum calOption = (option == VTEXDmmFunctionOptionResTestCurrentLow) ?
			VTEXDmmCalibrationFunctionOptionLowTestCurrent : VTEXDmmCalibrationFunctionOptionHighTestCurrent;
		
		// prompt the user if the setup has changed
		if (function == VTEXDmmFunction2WireRes)
		    setupMessage(setup2w, setupImage2w);
		else
		    setupMessage(setup4w, setupImage4w);
		
		// Configure the DMM and calibrator
		Client client = sfpCalls.getConnectedClient();
		// The client and slot come from the inherited SFP helper. All DmmCore calls below go
		// through them.
		int slot = sfpCalls.getSlot();
		DmmCore.setFunction(client, slot, function);
		DmmCore.setRange(client, slot, range);
		// The aperture is set again after switching ranges. The 100M reading uses the same
		// aperture as the main readings.
		DmmCore.setAperture(client, slot, apertureTime10PLC);
		// The function option is set after function, range and aperture, so setting the range does
		// not leave the test-current option unchanged.
		DmmCore.setFunctionOption(client, slot, option);
		calibrator.setR(0.0);
		calibrator.setExtSense(true);
		// Compensation is on for 2-wire and off for 4-wire during the zero reading.
		calibrator.setRComp(function == VTEXDmmFunction2WireRes);
		// The calibrator is set to zero again after the sense and compensation changes, so zero is
		// the last value programmed before the zero reading.
		calibrator.setR(0.0);
		
		// zero DUT reading
		double ref = 0.0;
		debug.writeln(String.format("Reference value: %.12e", ref));
		// The first of four progress steps per entry. The zero reference is a fixed 0.0 rather
		// than a value returned by the calibrator.
		this.increaseProgress();
		
		// discard discardedSamples and average averagedSamples
		DmmCore.initiate(client, slot);
		// The zero reading dutR0 is the baseline that both solving branches subtract from.
		CalReading dutR0 = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", dutR0.value));
		this.increaseProgress();
		
		// set external/local sense based on range
		if (function == VTEXDmmFunction2WireRes) {
					
			// Example: on the 1 kΩ range, 1000 ≤ 10000, so external sense and compensation stay
			// on. On the 100 kΩ range, 100000 > 10000, so both are switched off for the test-point
			// reading only.
			boolean extSense = range.doubleValue() <= VTEXDmm2WOhmsRange10KOhms.doubleValue();
			calibrator.setExtSense(extSense);
			calibrator.setRComp(extSense);
		} else {
			// 4-wire keeps external sense on and leaves compensation off, as set before the zero
			// reading.
			calibrator.setExtSense(true);
		}
		
		// set calibrator resistance to test point
		double testRef = calibrator.setR(testPoint);
		// The value returned by setR, not testPoint, is what the gain and R10M calculations use.
		debug.writeln(String.format("Reference value: %.12e", testRef));
		this.increaseProgress();
		
		// discard discardedSamples and average averagedSamples
		DmmCore.initiate(client, slot);
		// initiate must come before reading, as with the zero reading, so each average covers a
		// fresh acquisition.
		CalReading dutR1 = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", dutR1.value));
		this.increaseProgress();
		
		// do an extra measurement on the 100M range for the 10M range if necessary
		if (range == VTEXDmm2WOhmsRange10MOhms &&
			DmmCore.hwrev != VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
			// set range to 100M Ohm
			DmmCore.setRange(client, slot, VTEXDmm2WOhmsRange100MOhms);
			// The aperture is set again after the range switch, matching the earlier setRange and
			// setAperture order.
			DmmCore.setAperture(client, slot, apertureTime10PLC);
			// Compensation is turned off before the 100 MΩ value is applied.
			calibrator.setRComp(false);
			
			// set calibrator resistance to 100M Ohm
			double r100m = calibrator.setR(VTEXDmm2WOhmsRange100MOhms.doubleValue());
			debug.writeln(String.format("Reference value: %.12e", r100m));
			this.increaseProgress();

			// Save trigger settings and change the sample delay
			TriggerSettings saved = new TriggerSettings();
			// Snapshots the current trigger settings so that only the sample delay can be put back
			// afterwards.
			saved.get(client, slot);
			// Only the 100 MΩ reading uses this delay. The restore below writes back sampleDelay
			// alone.
			DmmCore.setSampleDelay(client, slot, 0.09);

			// discard discardedSamples and average averagedSamples
			DmmCore.initiate(client, slot);
			CalReading dutR2 = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
			debug.writeln(String.format("DUT reading: %.12e", dutR2.value));
			
			// restore settings
			DmmCore.setSampleDelay(client, slot, saved.sampleDelay);
			// The second of the two extra progress steps counted in setup().
			this.increaseProgress();
			
			// solve for the 10M resistance and the source current
			double R10M = ((testRef) * (dutR2.value - dutR1.value) / (dutR1.value - dutR0.value - ((testRef)/r100m)*(dutR2.value - dutR0.value)));
			// Source current comes from the 100M reading, scaled by the parallel combination of
			// R10M and r100m. R10M of zero divides by zero here.
			double Isrc = (dutR2.value - dutR0.value)*(R10M + r100m) / (R10M * r100m);
			// Example: dutR0 = 0, testRef = 1e7, r100m = 1e8, dutR1 = 5e6 and dutR2 ≈ 9.0909e6.
			// Then R10M = 1e7·4.0909e6/(5e6 − 0.1·9.0909e6) = 1e7, and Isrc = 9.0909e6·1.1e8/1e15
			// ≈ 1.0. Every reading equals Isrc times R10M in parallel with the applied resistance,
			// plus dutR0.
			debug.writeln(String.format("R10M %.12e, ISRC %.12e", R10M, Isrc));

			// On this path no gain or offset is stored for the 10 MΩ range, and no ADC counts are
			// attached, unlike the other branch.
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemR10M, range.doubleValue(), (float)R10M);
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemISRC, range.doubleValue(), (float)Isrc);
			
		}
		else {
			// solve for gain and offset to convert from ADC count to ohms
			double gain = (testRef - ref) / (dutR1.value - dutR0.value);
			// Example: ref = 0, testRef = 1000, dutR0 = 0.5 and dutR1 = 1000.5. Then gain =
			// 1000/1000 = 1.0 and offset = 1000 − 1000.5 = −0.5, so the corrected value is gain ×
			// reading + offset. Equal readings would divide by zero in the gain line.
			double offset = testRef - (gain * dutR1.value);
			debug.writeln(String.format("gain %.12e, offset %.12e", gain, offset));
	
			// add to calibration constant array
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemGain, range.doubleValue(), (float)gain, dutR1.refCnt, dutR1.sigCnt, dutR1.zeroCnt);
			// Both items are stored as float, with the test-point reading's reference, signal and
			// zero counts.
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemOffset, range.doubleValue(), (float)offset, dutR1.refCnt, dutR1.sigCnt, dutR1.zeroCnt);
		}
	}
	
	public void calibrate() throws Exception {
		// An exception from setup or from any entry propagates before apply and cleanup run, so
		// constants are only written after every entry has finished.
		setup();
		for (OhmSettings settings : this.settings) {
			findCalValues(settings.function, settings.option, settings.range, settings.testPoint);
		}
		// Constants are written to the instrument once, after all entries.
		constants.apply(sfpCalls);
		cleanup();
	}
	
	public void cleanup() throws Exception {
		// Calibration and verification both end here, so the calibrator is reset only when one is
		// present.
		if (this.calibrator != null)
			calibrator.reset();
	}
	
	public List<VerificationTestCase> getDefaultTests() {
		try {
			// Rev B loads the "OHMRevB" default set and all other revisions load "OHM".
			if (DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
				return VerificationTestCase.loadDefaults("OHMRevB");
			} else {
				return VerificationTestCase.loadDefaults("OHM");
			}
		} catch (IOException e) {
			// On a load failure the warning is reported and the method returns null.
			sfpCalls.statusWarning(e.getMessage());
		}
		return null;
	}
	
	public VerificationTestCase[] verify() throws Exception {
		if (this.calibrator == null)
			throw new Exception("A calibrator must be specified");
		
		// Built with a null third argument and the value .8 as passed. Each call to test uses
		// false as its second argument.
		VerificationTester vt = new VerificationTester(sfpCalls, calibrator, null, debug, .8);
		
		// The cases come from the inherited getTests(). Their count sets the progress length, one
		// step per case.
		List<VerificationTestCase> testCases = this.getTests();
		
		this.setLength(testCases.size());
		for (VerificationTestCase vtc : testCases) {
		    // Uses the same change-only dialog logic as calibration, so consecutive cases with the
		    // same wiring prompt only once.
		    if (vtc.function == VTEXDmmFunction2WireRes)
	            setupMessage(setup2w, setupImage2w);
	        else
	            setupMessage(setup4w, setupImage4w);
			vt.test(vtc, false);
			this.increaseProgress();
		}
		
		cleanup();
		
		// The same case objects that were tested are returned as an array in list order.
		return testCases.toArray(new VerificationTestCase[testCases.size()]);
	}
	
	public String[][] report() {
		// The report is built from the shared constants array, so it reflects any entries set by
		// calibrate.
		return constants.reportCells(true);
	}
	
	public CalConstantArray getConstants() { return constants; }
	
	/**
	 * An inner (non-static) class. Instances are created only in the field initializers of the two
	 * settings tables.
	 */
	class OhmSettings {
		public VTEXDmmRangeEnum range;
		public VTEXDmmFunctionEnum function;
		public VTEXDmmFunctionOptionEnum option;
		public double testPoint;
		
		public OhmSettings(VTEXDmmRangeEnum range,
				VTEXDmmFunctionEnum function,
				VTEXDmmFunctionOptionEnum option) {
			// With no explicit test point, the range's nominal value is used. For example, the 1
			// kΩ range gives a test point of 1000.
			this(range, function, option, range.doubleValue());
		}
		
		/**
		 * Used where the test point differs from the range value, such as 1.9E7 on the 4-wire 100
		 * MΩ range and 1.9E3 on the 2-wire 10 kΩ high-current entry.
		 */
		public OhmSettings(VTEXDmmRangeEnum range,
				VTEXDmmFunctionEnum function,
				VTEXDmmFunctionOptionEnum option,
				double testPoint) {
			this.range = range;
			this.function = function;
			this.option = option;
			this.testPoint = testPoint;
		}
	}
	
}
