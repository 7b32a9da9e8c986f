/*
 * Calibrates the DMM's DC current function one range at a time. It drives the calibrator to zero,
 * to plus full scale and to minus full scale, averaging the DUT reading at each point. From these
 * readings it derives a positive gain, a negative gain and an offset for the range. calibrate
 * calls setup, then findCalValues for each entry of the static ranges map, then puts the
 * calibrator in standby, applies the shared constants to the device and resets the calibrator.
 * verify runs the stored test cases through a VerificationTester.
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

/**
 * DC current calibration function.
 */
public class CalDci extends CalFunction {
    /**
     * Ten readings are averaged at each calibrator setpoint, and none are discarded first.
     */
    static final int averagedSamples = 10;
    static final int discardedSamples = 0;
    /**
     * The map is static and shared by all instances. Each constructor replaces it, so every
     * instance iterates the map built by the most recent constructor.
     */
    static Map<Dmm.VTEXDmmRangeEnum, Double> ranges = null;
    public static String setupStr = "Connect the output of the calibrator to the input of the DUT.\n" +
            "Disconnect all other test equipment.";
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
    /**
     * The results go into the array held in CalConstantArray.dciConstants, so every CalDci writes
     * to and applies the same set.
     */
    private CalConstantArray constants = CalConstantArray.dciConstants;
    private Calibrator calibrator = null;
    public static final String description = "DC Current";

    public CalDci(Sfp sfpCalls, DebugLog debug, Calibrator calibrator) {
        super(sfpCalls, debug);
        this.calibrator = calibrator;
        // An EnumMap iterates its keys in enum declaration order, which fixes the order in which
        // calibrate visits the ranges. Each value is the full-scale setpoint the calibrator
        // sources for that range.
        ranges = new EnumMap<Dmm.VTEXDmmRangeEnum, Double>(Dmm.VTEXDmmRangeEnum.class);
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA, 1.0E-3);
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA, 10.0E-3);
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA, 100.0E-3);
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A, 1.0);
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A, 2.0);
    }

    @Override
    public String describe() {
        return description;
    }

    public void setup() throws Exception {
        if (calibrator == null) {
            throw new Exception("A calibrator must be specified");
        }
        Client client = sfpCalls.getConnectedClient();
        int virtualSlot = sfpCalls.getSlot();
        // findCalValues calls increaseProgress six times per range, twice at each of its three
        // setpoints, so the length is six times the number of ranges.
        setLength(ranges.size() * 6);
        commonSetup(averagedSamples);
        DmmCore.setFunction(client, virtualSlot, DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent);
    }

    public void findCalValues(Dmm.VTEXDmmRangeEnum rangeEnum, double fullScale) throws Exception {
        debug.writeln(String.format("Range %s", rangeEnum.toString()));
        Client client = sfpCalls.getConnectedClient();
        int virtualSlot = sfpCalls.getSlot();
        DmmCore.setRange(client, virtualSlot, rangeEnum);
        CalReading readingDUT;
        DmmCore.setAperture(client, virtualSlot, apertureTime10PLC);
        double positiveInput, negativeInput, zero, offset;
        zero = 0;
        positiveInput = fullScale;
        negativeInput = -fullScale;
        double positiveGain;
        double negativeGain;

        // All three setpoints follow the same order: set the calibrator, initiate, then average,
        // so each reading is taken with the new current applied.
        calibrator.setDCI(zero);
        increaseProgress();
        DmmCore.initiate(client, virtualSlot);
        readingDUT = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
        debug.writeln(String.format("DUT reading: %.12e", readingDUT.value));
        increaseProgress();
        CalReading readingZero = readingDUT;

        calibrator.setDCI(positiveInput);
        increaseProgress();
        DmmCore.initiate(client, virtualSlot);
        readingDUT = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
        debug.writeln(String.format("DUT reading: %.12e", readingDUT.value));
        increaseProgress();
        CalReading readingGainPos = readingDUT;

        calibrator.setDCI(negativeInput);
        increaseProgress();
        DmmCore.initiate(client, virtualSlot);
        readingDUT = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
        debug.writeln(String.format("DUT reading: %.12e", readingDUT.value));
        increaseProgress();
        CalReading readingGainNeg = readingDUT;

        // Both gains divide the input span by the reading span measured from the zero point. The
        // offset uses only the positive gain. Example: fullScale 1.0e-3, zero reading 2.0e-6 and
        // positive reading 1.002e-3 give positiveGain = 1.0e-3 / 1.000e-3 = 1.0 and offset = 0 -
        // 1.0 × 2.0e-6 = -2.0e-6. If a gain reading equals the zero reading, the division yields
        // infinity or NaN.
        positiveGain = (positiveInput - zero) / (readingGainPos.value - readingZero.value);
        negativeGain = (negativeInput - zero) / (readingGainNeg.value - readingZero.value);
        offset = zero - positiveGain * readingZero.value;

        debug.writeln(String.format("gainPos %.12e, gainNeg %.12e, offset %.12e",
                positiveGain, negativeGain, offset));
        // Each item is keyed by function, item and range value, stored as a float, and carries the
        // counts of the reading it was computed from.
        constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
                DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
                rangeEnum.doubleValue(),
                (float) positiveGain,
                readingGainPos.refCnt, readingGainPos.sigCnt, readingGainPos.zeroCnt);
        constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
                DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
                rangeEnum.doubleValue(),
                (float) negativeGain,
                readingGainNeg.refCnt, readingGainNeg.sigCnt, readingGainNeg.zeroCnt);
        constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
                DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
                rangeEnum.doubleValue(),
                (float) offset,
                readingZero.refCnt, readingZero.sigCnt, readingZero.zeroCnt);
    }

    @Override
    public void calibrate() throws Exception {
        setup();
        for (Dmm.VTEXDmmRangeEnum rangeEnum : ranges.keySet()) {
            findCalValues(rangeEnum, ranges.get(rangeEnum));
        }
        // Standby comes before the new constants are sent with apply, and cleanup resets the
        // calibrator afterwards. An exception inside the loop skips all three.
        calibrator.standby();
        constants.apply(sfpCalls);
        cleanup();
    }

    @Override
    public void cleanup() throws Exception {
        // The null check lets cleanup run without error even when no calibrator was supplied.
        if (calibrator != null) {
            calibrator.reset();
        }
    }

    @Override
    public List<VerificationTestCase> getDefaultTests() {
        try {
            // On an IOException the message is posted as a warning and null is returned instead of
            // a list.
            return VerificationTestCase.loadDefaults("DCI");
        } catch (IOException e) {
            sfpCalls.statusWarning(e.getMessage());
            return null;
        }
    }

    @Override
    public VerificationTestCase[] verify() throws Exception {
        if (calibrator == null) {
            throw new Exception("A calibrator must be specified");
        }
        VerificationTester verificationTester = new VerificationTester(sfpCalls, calibrator, null, debug, 80.0 / 100);

        // Progress advances one step per test case, and the same case objects are returned as an
        // array in list order.
        List<VerificationTestCase> tests = getTests();
        setLength(tests.size());
        for (VerificationTestCase testCase : tests) {
            verificationTester.test(testCase, false);
            increaseProgress();
        }
        cleanup();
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
