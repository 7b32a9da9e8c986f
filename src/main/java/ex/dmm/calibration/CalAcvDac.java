/*
 * Calibrates the AC-volts DAC compensation value of a DMM for each AC voltage range by successive
 * approximation. calibrate runs setup, then findCalValue for each entry of the ranges map, then
 * applies the collected constants and resets the calibrator. Each findCalValue trial writes a
 * candidate value through applyDacComp, reads the DUT with the calibrator at a high frequency, and
 * compares that with a low-frequency reading. The trial value with the smallest percent difference
 * is stored in the shared constants array.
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

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CalAcvDac extends CalFunction {
	/**
	 * The two calibrator frequencies compared; the DAC value is tuned so the hiFreq reading
	 * matches the lowFreq reading.
	 */
	final static double lowFreq = 1250;
	final static double hiFreq = 35250;
	final static int averagedSamples = 10;
	final static int discardedSamples = 16;
	/**
	 * Static, so every instance shares it, and each constructor call replaces it with a new map.
	 */
	static Map<VTEXDmmRangeEnum, Double> ranges = null;

	public static String setupStr = "Connect the output of the calibrator to the input of the DUT." + "\n"
			+ "Disconnect all other test equipment.";
	public static String setupImage = "images/dmm/only-calibrator.png";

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

	private CalConstantArray constants = CalConstantArray.acvDacConstants;
	private Calibrator calibrator = null;

	public CalAcvDac(Sfp sfp, DebugLog log, Calibrator calibrator) {
		super(sfp, log);
		this.calibrator = calibrator;
		// EnumMap iterates in enum declaration order, so calibrate visits ranges in that order;
		// the values are the calibrator levels, with both 100V and 300V driven at 60.0.
		ranges = new EnumMap<VTEXDmmRangeEnum, Double>(VTEXDmmRangeEnum.class);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV, 0.1);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V, 1.0);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V, 10.0);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V, 60.0);
		ranges.put(VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V, 60.0);
	}

	public static final String description = "AC Voltage DAC";

	@Override
	public String describe() {
		return description;
	}

	public void setup() throws Exception {
		if (calibrator == null) {
			throw new Exception("A calibrator must be specified");
		}
		Client connectedClient = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		// Each range costs 32 progress steps: six bits of 0x2954 call increaseProgress four times
		// each, the other eight bits once, so 6*4 + 8 = 32, and five ranges give 160.
		setLength(ranges.size() * 32);
		calibrator.requireBoost();

		commonSetup(2 * 13);
		DmmCore.setFunction(connectedClient, slot, VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		DmmCore.setFunctionOption(connectedClient, slot,
				VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);
	}

	/**
	 * Writes the candidate value to the DMM, then leaves and re-enters the range, since the new
	 * value only takes effect on a range change.
	 */
	public void applyDacComp(int dacValue, VTEXDmmRangeEnum range) throws Exception {
		Client connectedClient = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		DmmCore.setCalibrationData(connectedClient, slot,
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation, range.doubleValue(), dacValue);

		// change ranges to make dac comp take effect.
		VTEXDmmRangeEnum adjacentRange;
		switch (range) {
		case VTEXDmmACVoltsRange100mV:
			adjacentRange = VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V;
			break;
		case VTEXDmmACVoltsRange1V:
			adjacentRange = VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V;
			break;
		case VTEXDmmACVoltsRange10V:
			adjacentRange = VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V;
			break;
		case VTEXDmmACVoltsRange100V:
			adjacentRange = VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V;
			break;
		case VTEXDmmACVoltsRange300V:
			// The highest range wraps to the lowest, so every range has a different range to
			// switch to.
			adjacentRange = VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV;
			break;
		default:
			throw new Exception("Invalid range for DAC Compensation: " + range.toString());
		}
		DmmCore.setRange(connectedClient, slot, adjacentRange); // out of the way
		DmmCore.setRange(connectedClient, slot, range); // back to the range under test
		// Aperture is set again after the range switches so each reading uses the same 10 PLC
		// aperture as findCalValue.
		DmmCore.setAperture(connectedClient, slot, apertureTime10PLC);
	}

	public int findCalValue(VTEXDmmRangeEnum range, double acvLevel) throws Exception {
		// 8192 is bit 13, so the loop runs 14 times, for bits 13 down to 0.
		int dacValue = 8192; // start with the top bit of a 14-bit value
		int dacBit = 8192;
		int bestDacValue = 0;
		double lowFreqReading = 0.0;
		double hiFreqReading = 0.0;
		CalReading reading = new CalReading();
		double variance = 0;
		double minVariance = 1000000.0;
		debug.writeln(String.format("Range %s", range.toString()));
		Client connectedClient = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		DmmCore.setRange(connectedClient, slot, range);// set proper range for test
		DmmCore.setAperture(connectedClient, slot, apertureTime10PLC);
		// successive approximation, one bit at a time from bit 13 down to bit 0
		while (dacBit != 0) {
			dacValue |= dacBit; // add current bit
			applyDacComp(dacValue, range);
			debug.writeln(String.format("Testing bit %06x: trying dacValue %06x", dacBit, dacValue));
			// Only bits 13, 11, 8, 6, 4 and 2 refresh lowFreqReading; the other bits reuse the
			// last low reading and leave the calibrator at hiFreq. Bit 13 is in the mask, so a low
			// reading exists before the first division.
			if ((dacBit & 0x2954) != 0) {
				// bits in 0x2954 take a fresh low freq reading first
				calibrator.setACV(acvLevel, lowFreq);
				increaseProgress();
				// Abort and clearing the FIFO come before initiate so readings taken at the
				// previous frequency are not averaged in.
				DmmCore.abort(connectedClient, slot);
				DmmCore.clearFifo(connectedClient, slot);
				DmmCore.initiate(connectedClient, slot);
				lowFreqReading = getAveragedReadingsCalculated(discardedSamples, averagedSamples).value;
				debug.writeln(String.format("Low Freq DUT Reading: %.12e", lowFreqReading));
				increaseProgress();
				// measure high freq
				calibrator.setACV(acvLevel, hiFreq);
				increaseProgress();
			}
			// read the high freq reading
			DmmCore.initiate(connectedClient, slot);
			reading = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
			hiFreqReading = reading.value;
			debug.writeln(String.format("High Freq DUT Reading: %.12e", hiFreqReading));
			increaseProgress();

			// calculate the error (% difference)
			variance = Math.abs(100 * (1.0 - (hiFreqReading / lowFreqReading)));
			debug.writeln(String.format("Variance: %.12e", variance));
			// if this the closest yet?
			if (minVariance > variance) {
				// yes, save it away.
				debug.writeln(String.format("Variance is smaller than previous minimum. Saving dacValue: %06x", dacValue));
				minVariance = variance;
				bestDacValue = dacValue;
			}
			// too high? if not, leave the bit
			if (hiFreqReading > lowFreqReading) {
				// yes, mask bit back off
				debug.writeln(String.format("Too high; masking dacBit %06x back off", dacBit));
				// The 0x3FFF mask keeps the value within 14 bits.
				dacValue &= ~dacBit & 0x3FFF;
			} else {
				debug.writeln(String.format("Keeping dacBit %06x", dacBit));
			}
			dacBit = dacBit >> 1; // shift right 1 bit

		}
		debug.writeln(String.format("Best DAC Value was %06x", bestDacValue));
		// The stored counts come from the final iteration's reading, not from the trial that gave
		// bestDacValue.
		constants.set(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation, range.doubleValue(), bestDacValue,
				reading.refCnt, reading.sigCnt, reading.zeroCnt);
		return bestDacValue;
	}

	public void calibrate() throws Exception {
		setup();
		// Each range's best value is only collected here; nothing reaches the DMM's constants
		// until apply runs after all ranges.
		for (VTEXDmmRangeEnum range : ranges.keySet()) {
			findCalValue(range, ranges.get(range));
		}
		constants.apply(sfpCalls);
		cleanup();
	}

	public void cleanup() throws Exception {
		// The null check lets cleanup run even when setup rejected a missing calibrator.
		if (calibrator != null) {
			calibrator.reset();
		}
	}

	/**
	 * No verification cases exist for this function; an empty array is returned.
	 */
	public VerificationTestCase[] verify() throws Exception {
		return new VerificationTestCase[] {};
	}

	public List<VerificationTestCase> getDefaultTests() {
		return new ArrayList<VerificationTestCase>();
	}

	public String[][] report() {
		// The report is built entirely from the constants collected during calibration.
		return constants.reportCells(true);
	}

	@Override
	public CalConstantArray getConstants() {
		return constants;
	}
}
