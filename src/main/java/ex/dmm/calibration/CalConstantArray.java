/*
 * Holds the DMM calibration constant tables as static groups of CalConstant entries, each keyed by
 * function, option, item and range and given a pair of accepted bounds, and runs bulk operations
 * over a group. Voltage, current and resistance groups come in two hardware revisions. init()
 * points the shared dcv, dci, acv, aci and ohm fields at one set according to DmmCore.hwrev, and
 * getAllConstants() then joins every group into one cached array. Callers look up an entry with
 * find or a set overload, read all values from the instrument with get, write them with apply,
 * check them with verify, and export them with report or reportCells.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import static ex.spec.Dmm.VTEXDmmRangeEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.*;

/**
 * Instances are ordered lists of CalConstant objects. The static groups below are built once when
 * the class loads and are then changed in place by the set and get methods. Every holder of a
 * group therefore sees the same values, including the combined array from getAllConstants.
 */
public class CalConstantArray {

    /**
     * Insertion order drives everything here. find returns the first entry whose key matches, and
     * apply, verify, report, reportCells and get all walk this vector from front to back. Each
     * instance gets its own vector, but the CalConstant objects in it can be shared with other
     * arrays.
     */
    private Vector<CalConstant> constants = null;
    
    //
    // General
    //
    
    public static CalConstantArray temperatureConstants = new CalConstantArray(new CalConstant[] {
            
            // The external temperature must be between 18 and 28 degrees C (64-82F) to calibrate
            /* Temperature */
            new CalConstant(VTEXDmmCalibrationFunctionInfo, VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemInternalTemp,
                    0, 0f, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionInfo, VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemExternalTemp,
                    0, 0f, 18D, 28D)
    });
    
    /**
     * Both entries use range 0 and infinite bounds, so find and the set overloads must be called
     * with range 0.0 for them, and their bounds never narrow the accepted values.
     */
    public static CalConstantArray dateConstants = new CalConstantArray(new CalConstant[] {
            
            /* Calibration Date/Duration */
            new CalConstant(VTEXDmmCalibrationFunctionInfo, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemDate, 0, 0,
                    Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionInfo, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemDueDate, 0, 0,
                    Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)
    });
    
    /**
     * The fourth argument here is 1.0, 2.0 or 4.0 rather than a range enum value, and find matches
     * it exactly. For example, find(ACFilter, MediumFilter, K4, 4.0) returns the fourth entry,
     * while find(ACFilter, None, K4, 4.0) throws, because K4 exists only with the slow, medium and
     * fast filter options. The trailing comma after the last element is legal in a Java array
     * initializer and adds no entry.
     */
    public static CalConstantArray lfacConstants = new CalConstantArray(new CalConstant[] {
            
            /* Low Frequency AC Filters */
            new CalConstant(VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemK1, 1.0, 1e6f, 0.5, 2.0),
            new CalConstant(VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemK2, 2.0, 1e6f, 1.1, 1.5),
            new CalConstant(VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionSlowFilter,
                    VTEXDmmCalibrationItemK4, 4.0, 1e6f, 0.3, 0.6),
            new CalConstant(VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionMediumFilter,
                    VTEXDmmCalibrationItemK4, 4.0, 1e6f, 0.3, 0.6),
            new CalConstant(VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionFastFilter,
                    VTEXDmmCalibrationItemK4, 4.0, 1e6f, 0.3, 0.6),
    });
    
    //
    // Voltage
    //

    public static CalConstantArray dcvConstantsRevA = new CalConstantArray(new CalConstant[] {
            
            /* DC Calibration 1 - External Probe */
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange1V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange10V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 66.5, 72.5),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 66.5, 72.5),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100V.doubleValue(), 0, -0.003, +0.003),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange300V.doubleValue(), 0, -0.003, +0.003),

            /* DC Calibration 2 - No External Probe */
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange1V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange10V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 66.5, 72.5),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 66.5, 72.5),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100V.doubleValue(), 0, -0.003, +0.003),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange300V.doubleValue(), 0, -0.003, +0.003)

    });
    
    /**
     * Uses the same thirty keys as the revision A table, fifteen with the external probe option
     * and fifteen without, so lookups work on either revision and only the bounds differ. Here the
     * gain bounds are 0.0665 to 0.0725 for both the 100 mV and 1 V ranges. Revision A uses 6.65 to
     * 7.25 and 0.665 to 0.725 for those ranges. The 100 V gain is 6.65 to 7.25 instead of 66.5 to
     * 72.5; the 10 V and 300 V gains and every offset are unchanged.
     */
    public static CalConstantArray dcvConstantsRevB = new CalConstantArray(new CalConstant[] {
            
            /* DC Calibration 1 - External Probe */
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange1V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange10V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100V.doubleValue(), 0, -0.003, +0.003),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionExternalProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange300V.doubleValue(), 0, -0.003, +0.003),

            /* DC Calibration 2 - No External Probe */
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100mV.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange1V.doubleValue(), 0, 0.0665, 0.0725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange1V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange10V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange10V.doubleValue(), 0, -30e-6, +30e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange100V.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange100V.doubleValue(), 0, -0.003, +0.003),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCVoltsRange300V.doubleValue(), 0, 665, 725),
            new CalConstant(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCVoltsRange300V.doubleValue(), 0, -0.003, +0.003)

    });
    
    /**
     * Only one table exists for these five entries, one per AC volts range, so no revision choice
     * applies and getAllConstants adds it directly. Each entry takes 1000 and 16383 as its bounds,
     * and each is found with the matching AC volts range enum's doubleValue().
     */
    public static CalConstantArray acvDacConstants = new CalConstantArray(new CalConstant[] {
            
            /* DAC calibration */
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemDACCompensation, VTEXDmmACVoltsRange100mV.doubleValue(), 0, 1000, 16383),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemDACCompensation, VTEXDmmACVoltsRange1V.doubleValue(), 0, 1000, 16383),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemDACCompensation, VTEXDmmACVoltsRange10V.doubleValue(), 0, 1000, 16383),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemDACCompensation, VTEXDmmACVoltsRange100V.doubleValue(), 0, 1000, 16383),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemDACCompensation, VTEXDmmACVoltsRange300V.doubleValue(), 0, 1000, 16383)
    });
    
    /**
     * Holds gain and offset pairs for five AC volts ranges. The offset bounds are symmetric and
     * grow tenfold per range step up to 100 V (plus or minus 10e-3, 100e-3, 1 and 10), then drop
     * to plus or minus 3 for 300 V. The gain bounds follow the same steps, from 0.366 to 0.412 at
     * 100 mV up to 672 to 758 at 300 V.
     */
    public static CalConstantArray acvConstantsRevA = new CalConstantArray(new CalConstant[] {
            
            /* AC Calibration */
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange100mV.doubleValue(), 0, 0.366, 0.412),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange100mV.doubleValue(), 0, -10e-3, +10e-3),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange1V.doubleValue(), 0, 3.66, 4.12),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange1V.doubleValue(), 0, -100e-3, +100e-3),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange10V.doubleValue(), 0, 33.6, 37.9),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange10V.doubleValue(), 0, -1, +1),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange100V.doubleValue(), 0, 336, 379),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange100V.doubleValue(), 0, -10, +10),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange300V.doubleValue(), 0, 672, 758),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange300V.doubleValue(), 0, -3, +3)
    });
    
    /**
     * Its entries carry the same keys and bounds as acvConstantsRevA, but they are separate
     * objects. Values set or fetched into one table never appear in the other, and init decides
     * which of the two acvConstants refers to.
     */
    public static CalConstantArray acvConstantsRevB = new CalConstantArray(new CalConstant[] {
            
            /* AC Calibration */
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange100mV.doubleValue(), 0, 0.366, 0.412),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange100mV.doubleValue(), 0, -10e-3, +10e-3),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange1V.doubleValue(), 0, 3.66, 4.12),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange1V.doubleValue(), 0, -100e-3, +100e-3),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange10V.doubleValue(), 0, 33.6, 37.9),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange10V.doubleValue(), 0, -1, +1),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange100V.doubleValue(), 0, 336, 379),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange100V.doubleValue(), 0, -10, +10),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACVoltsRange300V.doubleValue(), 0, 672, 758),
            new CalConstant(VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACVoltsRange300V.doubleValue(), 0, -3, +3)
    });
    
    /**
     * Null until init() runs. Code that reads dcvConstants before that gets null, and
     * getAllConstants called first fails with a NullPointerException inside extend.
     */
    public static CalConstantArray dcvConstants = null;
    /**
     * After init() this refers to acvConstantsRevA or acvConstantsRevB itself, not a copy, so
     * writes made through it land in that revision table.
     */
    public static CalConstantArray acvConstants = null;
    
    //
    // Current
    //
    
    public static CalConstantArray dciConstantsRevA = new CalConstantArray(new CalConstant[] {
            
            /* DC Current */
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange1mA.doubleValue(), 0, 0.0970, 0.107),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange1mA.doubleValue(), 0, 0.0970, 0.107),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange1mA.doubleValue(), 0, -1e-6, +1e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange10mA.doubleValue(), 0, 1.6, 1.8),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange10mA.doubleValue(), 0, 1.6, 1.8),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange10mA.doubleValue(), 0, -10e-6, +10e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange100mA.doubleValue(), 0, 0.16, 0.18),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange100mA.doubleValue(), 0, 0.16, 0.18),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange100mA.doubleValue(), 0, -10e-6, +10e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange1A.doubleValue(), 0, 66.5, 72.5),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange1A.doubleValue(), 0, 66.5, 72.5),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange1A.doubleValue(), 0, -100e-6, +100e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange3A.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange3A.doubleValue(), 0, 6.65, 7.25),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange3A.doubleValue(), 0, -100e-6, +100e-6)
    });
    
    /**
     * Uses the same fifteen keys as revision A, with positive gain, negative gain and offset for
     * each DC current range from 1 mA to 3 A. The gain bounds differ: 0.00097 to 0.00107 for 1 mA
     * (revision A uses 0.0970 to 0.107), 0.0160 to 0.0180 for both 10 mA and 100 mA, and 0.665 to
     * 0.725 for both 1 A and 3 A. The offset bounds match revision A exactly.
     */
    public static CalConstantArray dciConstantsRevB = new CalConstantArray(new CalConstant[] {
            
            /* DC Current */
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange1mA.doubleValue(), 0, 0.00097, 0.00107),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange1mA.doubleValue(), 0, 0.00097, 0.00107),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange1mA.doubleValue(), 0, -1e-6, +1e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange10mA.doubleValue(), 0, 0.0160, 0.0180),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange10mA.doubleValue(), 0, 0.0160, 0.0180),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange10mA.doubleValue(), 0, -10e-6, +10e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange100mA.doubleValue(), 0, 0.0160, 0.0180),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange100mA.doubleValue(), 0, 0.0160, 0.0180),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange100mA.doubleValue(), 0, -10e-6, +10e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange1A.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange1A.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange1A.doubleValue(), 0, -100e-6, +100e-6),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemPositiveGain, VTEXDmmDCCurrentRange3A.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemNegativeGain, VTEXDmmDCCurrentRange3A.doubleValue(), 0, 0.665, 0.725),
            new CalConstant(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmDCCurrentRange3A.doubleValue(), 0, -100e-6, +100e-6)
    });
    
    /**
     * Covers four AC current ranges, each with a gain entry bounded on both sides and an offset
     * entry whose bounds are negative and positive infinity. No finite limit is set on these
     * offsets.
     */
    public static CalConstantArray aciConstantsRevA = new CalConstantArray(new CalConstant[] {
            
            /* AC Current */
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange10mA.doubleValue(), 0, 0.0750, 0.104),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange10mA.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange100mA.doubleValue(), 0, 0.75, 1.04),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange100mA.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange1A.doubleValue(), 0, 3.20, 4.00),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange1A.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange3A.doubleValue(), 0, 3.20, 4.00),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange3A.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)
    });
    
    /**
     * Identical in keys and bounds to aciConstantsRevA, but made of distinct objects. init picks
     * one of them for aciConstants, and only that one receives values through the shared field.
     */
    public static CalConstantArray aciConstantsRevB = new CalConstantArray(new CalConstant[] {
            
            /* AC Current */
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange10mA.doubleValue(), 0, 0.0750, 0.104),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange10mA.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange100mA.doubleValue(), 0, 0.75, 1.04),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange100mA.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange1A.doubleValue(), 0, 3.20, 4.00),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange1A.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemGain, VTEXDmmACCurrentRange3A.doubleValue(), 0, 3.20, 4.00),
            new CalConstant(VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
                    VTEXDmmCalibrationItemOffset, VTEXDmmACCurrentRange3A.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)
    });
    
    /**
     * Null until init(); it then refers to dciConstantsRevA or dciConstantsRevB, whose keys are
     * the same, so DC current lookups work under either revision.
     */
    public static CalConstantArray dciConstants = null;
    /**
     * Null until init(); it then refers to one of the two AC current tables, which share keys and
     * bounds but not objects.
     */
    public static CalConstantArray aciConstants = null;
    
    //
    // Resistance
    //

    public static CalConstantArray ohmConstantsRevA = new CalConstantArray(new CalConstant[] {
            
            /* Resistor calibration */
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange100Ohms.doubleValue(), 0, 6800, 8200),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange100Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange1KOhms.doubleValue(), 0, 680, 820),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange1KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, 6800, 8200),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, 13500, 16500),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange100KOhms.doubleValue(), 0, 68000, 82000),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange100KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange100KOhms.doubleValue(), 0, 135000, 165000),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange100KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange100Ohms.doubleValue(), 0, 6800, 8200),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange100Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange1KOhms.doubleValue(), 0, 680, 820),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange1KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, 6800, 8200),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, 13500, 16500),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange100KOhms.doubleValue(), 0, 68000, 82000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange100KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange100KOhms.doubleValue(), 0, 135000, 165000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange100KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange1MOhms.doubleValue(), 0, 1350000, 1650000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange1MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemR10M, VTEXDmm2WOhmsRange10MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemISRC, VTEXDmm2WOhmsRange10MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)
    });
    
    /**
     * Has forty-eight entries against twenty-eight in revision A. It adds the 10 Ohm range to both
     * wirings and the 1 M, 10 M and 100 M ranges to 4-wire, and drops the R10M and ISRC items.
     * High test current entries appear for the 100 Ohm, 10 k, 1 M and 10 M ranges, where revision
     * A has them for 10 k and 100 k only. A lookup for a key that only one revision lists, such as
     * the 10 Ohm gain, throws from find while the other revision is active.
     */
    public static CalConstantArray ohmConstantsRevB = new CalConstantArray(new CalConstant[] {
            
            /* Resistor calibration */
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange10Ohms.doubleValue(), 0, 7.7142857, 9.4285714),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange10Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange100Ohms.doubleValue(), 0, 77.142857, 94.285714),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange100Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange100Ohms.doubleValue(), 0, 77.142857, 94.285714),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange100Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange1KOhms.doubleValue(), 0, 77.142857, 94.285714),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange1KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, 675, 825),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, 7714.2857, 9428.5714),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange100KOhms.doubleValue(), 0, 6750, 8250),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange100KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange1MOhms.doubleValue(), 0, 675000, 825000),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange1MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange1MOhms.doubleValue(), 0, 675000, 825000),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange1MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange10MOhms.doubleValue(), 0, 6750000, 8250000),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange10MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange10MOhms.doubleValue(), 0, 6750000, 8250000),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange10MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm4WOhmsRange100MOhms.doubleValue(), 0, 67500000, 82500000),
            new CalConstant(VTEXDmmCalibrationFunction4WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm4WOhmsRange100MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange10Ohms.doubleValue(), 0, 7.7142857, 9.4285714),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange10Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange100Ohms.doubleValue(), 0, 77.142857, 94.285714),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange100Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange100Ohms.doubleValue(), 0, 77.142857, 94.285714),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange100Ohms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange1KOhms.doubleValue(), 0, 77.142857, 94.285714),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange1KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, 675, 825),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, 7714.2857, 9428.5714),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange10KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange100KOhms.doubleValue(), 0, 6750, 8250),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange100KOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange1MOhms.doubleValue(), 0, 675000, 825000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange1MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange1MOhms.doubleValue(), 0, 675000, 825000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange1MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange10MOhms.doubleValue(), 0, 6750000, 8250000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange10MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange10MOhms.doubleValue(), 0, 6750000, 8250000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionHighTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange10MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemGain, VTEXDmm2WOhmsRange100MOhms.doubleValue(), 0, 67500000, 82500000),
            new CalConstant(VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
                    VTEXDmmCalibrationItemOffset, VTEXDmm2WOhmsRange100MOhms.doubleValue(), 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)
    });
    
    /**
     * Null until init(); afterwards it shares the entries of ohmConstantsRevA or ohmConstantsRevB.
     * Because their key sets differ, a caller must only ask for ranges and options the selected
     * revision lists.
     */
    public static CalConstantArray ohmConstants = null;

    //
    // All constants
    //
    
    private static CalConstantArray allConstants = null;

    /**
     * Copies the element references into a fresh vector, so later changes to the argument array do
     * not affect this instance, while the CalConstant objects themselves stay shared. A null array
     * throws NullPointerException from the loop. A zero-length array gives an empty instance,
     * which is how getAllConstants starts its combined list.
     */
    public CalConstantArray(CalConstant[] constants){
        this.constants = new Vector<CalConstant>();
        // The argument's order is kept, so an entry's position in an initializer becomes its row
        // position in reports and its priority in find.
        for (CalConstant c : constants) this.constants.add(c);
    }
    
    /**
     * Appends the other array's entries after the current ones, in their order, sharing the
     * objects rather than copying them. No duplicate check is made, so an entry already present
     * stays first and a matching appended one is never returned by find. Passing this array itself
     * throws ConcurrentModificationException, because the Vector iterator detects the vector
     * growing while it is being walked; a null argument throws NullPointerException.
     */
    public void extend(CalConstantArray add){
        for (CalConstant c : add.constants){
            // Adding the reference rather than a new object is what lets a value set through the
            // combined array show up in the per-group array, and the other way round.
            this.constants.add(c);
        }
    }

    /**
     * Appends one entry at the end without replacing an existing entry with the same key. Since
     * find returns the first match, such a later duplicate stays unreachable by lookup, though
     * apply, verify, report and get still process it.
     */
    public void add(CalConstant constant){
        constants.add(constant);
    }

    /**
     * Scans linearly in insertion order and returns the first entry whose function, option, item
     * and range all match. Enums are compared by identity and the range by exact double equality.
     * The caller must pass the very value the table used, such as
     * VTEXDmmDCVoltsRange10V.doubleValue() or the literal 4.0 for K4, not a value worked out
     * another way. When nothing matches it throws rather than returning null.
     */
    public CalConstant find(VTEXDmmCalibrationFunctionEnum fun, VTEXDmmCalibrationFunctionOptionEnum op,  
            VTEXDmmCalibrationItemEnum item, double range) throws Exception{
        for(CalConstant c : constants){
            // The double comparison is exact: a stored 0.3 would not match 0.1 + 0.2, which
            // evaluates to 0.30000000000000004, so ranges built by arithmetic can miss their
            // entry.
            if (fun == c.function && 
                    op == c.option && 
                    item == c.item &&
                    range == c.range) return c;
        }
        // Thrown for any key absent from this array. That includes keys present only in the other
        // hardware revision's table, and keys from a group not joined into this array.
        throw new Exception("No such cal constant");
    }

    /**
     * Looks the entry up first and only then hands it the float value. An unknown key throws from
     * find before any entry is touched, so a failed call leaves the table as it was.
     */
    public void set(VTEXDmmCalibrationFunctionEnum fun, VTEXDmmCalibrationFunctionOptionEnum op,  
            VTEXDmmCalibrationItemEnum item, double range,
            float data) throws Exception{
        // Any exception raised by the entry's own set passes straight to the caller, as the method
        // declares throws Exception.
        find(fun, op, item, range).set(data);
    }

    /**
     * Same lookup as the plain setter; the reference, signal and zero counts go to the matching
     * entry along with data.
     */
    public void set(VTEXDmmCalibrationFunctionEnum fun, VTEXDmmCalibrationFunctionOptionEnum op,  
            VTEXDmmCalibrationItemEnum item, double range,
            float data, int refCnt, int sigCnt, int zeroCnt) throws Exception{
        // The lookup runs before the entry is touched, so an unknown key throws before the value
        // or any of the three counts reach a CalConstant.
        find(fun, op, item, range).set(data, refCnt, sigCnt, zeroCnt);
    }

    /**
     * Resolves the key with the same exact matching as the numeric overloads. The date and
     * due-date entries in dateConstants are keyed with range 0, so they need range 0.0 here
     * together with the Info function, None option and matching item.
     */
    public void set(VTEXDmmCalibrationFunctionEnum fun, VTEXDmmCalibrationFunctionOptionEnum op,  
            VTEXDmmCalibrationItemEnum item, double range,
            Calendar cal) throws Exception{
        find(fun, op, item, range).set(cal);
    }

    /**
     * Sends each entry to the instrument through sfp in vector order. An IOException from one
     * entry stops the loop, leaving earlier entries applied and later ones not, so a caller that
     * retries must allow for a partly applied state.
     */
    public void apply(Sfp sfp) throws IOException{
        for (CalConstant c : constants) c.apply(sfp);
    }

    /**
     * Checks entries in vector order and stops at the first whose own verify throws
     * CalToleranceException. Only that first out-of-tolerance entry surfaces; later entries are
     * not examined in that call.
     */
    public void verify() throws CalConstant.CalToleranceException{
        for (CalConstant c : constants) c.verify();
    }
    
    /**
     * Builds CSV text: the header from CalConstant.csvHead, then one csvRow per entry in vector
     * order. The same check flag goes to both, so header and rows agree on their columns. An empty
     * array returns the header alone.
     */
    public String report(boolean check){
        String csv = CalConstant.csvHead(check);
        // Rows are joined with no separator, so any line ending between them has to come from
        // csvRow itself.
        for (CalConstant c : constants) csv += c.csvRow(check);
        return csv;
    }
    
    /**
     * Each row starts as a 9-cell array but is replaced by whatever cells(check) returns, so the
     * row width comes from CalConstant, not from the 9 here. An empty table yields a zero-length
     * outer array.
     */
    public String[][] reportCells(boolean check){
        String[][] table = new String[constants.size()][9];
        // Row i always comes from entry i, so the table's row order equals the order used by find,
        // report and get.
        for (int i = 0; i < constants.size(); i++)
            table[i] = constants.get(i).cells(check);
        return table;
    }
    
    /**
     * Reads every entry's value from the instrument in one exchange. Request and response
     * operations are gathered into parallel arrays and sent together to the card's slot, and each
     * response is then stored back into the entry at the same index. If the exchange throws, the
     * method leaves before the store loop, so no entry is updated.
     */
    public void get(Sfp sfp) throws Exception{
            // Both arrays are sized to the entry count because the store loop relies on
            // responses[i] belonging to constants.get(i); any change to one loop's order must be
            // mirrored in the other.
            Client.Operation[] requests = new Client.Operation[constants.size()];
            Client.Operation[] responses = new Client.Operation[constants.size()];
            
            for (int i = 0; i < constants.size(); i++){
                // The request and its response holder come from the same entry at the same index.
                // opSendRecv receives the whole responses array, and the loop below reads it
                // afterwards.
                requests[i] = constants.get(i).getReq();
                responses[i] = constants.get(i).getResp();
            }
            
            // All requests travel in a single opSendRecv call, on the client returned by
            // sfp.getConnectedClient() and addressed to sfp.getSlot(), rather than in one call per
            // constant.
            sfp.getConnectedClient().opSendRecv(sfp.getSlot(), requests, responses);

            for (int i = 0; i < constants.size(); i++){
                // This calls the set overload that takes a Client.Operation, separate from the
                // float, count and Calendar overloads used by this class's own set methods. It
                // updates the entry objects in place, so every array sharing them sees the new
                // values.
                constants.get(i).set(responses[i]);
            }
    }
    
    /**
     * Chooses the revision tables by comparing DmmCore.hwrev with revision B; any other value,
     * null included, selects revision A. It must run after hwrev is known and before the five
     * shared fields or getAllConstants are used. Calling it again switches the shared fields but
     * not a combined array that getAllConstants has already cached.
     */
    public static void init(){
        // Comparing with == works for enum constants and needs no null check: a null hwrev simply
        // fails the test and falls through to revision A.
        if(DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB){
            // Each assignment copies a reference only, so later set or get calls through
            // dcvConstants write straight into dcvConstantsRevB and the other revision B tables.
            dcvConstants = dcvConstantsRevB;
            dciConstants = dciConstantsRevB;
            acvConstants = acvConstantsRevB;
            aciConstants = aciConstantsRevB;
            ohmConstants = ohmConstantsRevB;
        }else{
            // The revision A branch fills the same five fields, so code that goes through the
            // shared fields needs no revision checks of its own, apart from the resistance keys
            // that differ between revisions.
            dcvConstants = dcvConstantsRevA;
            dciConstants = dciConstantsRevA;
            acvConstants = acvConstantsRevA;
            aciConstants = aciConstantsRevA;
            ohmConstants = ohmConstantsRevA; 
        }
    }
    
    /**
     * Builds the combined array on the first call and returns that same instance afterwards. The
     * order is temperature, date, AC filter, DC volts, DC current, AC DAC, AC volts, AC current,
     * resistance, which fixes report rows and find priority. With revision A tables it holds
     * 2+2+5+30+15+5+10+8+28 = 105 entries; with revision B it holds 125, because only the
     * resistance table grows, from 28 to 48.
     */
    public static CalConstantArray getAllConstants(){
        // The null check is the only guard. Once built, the cache keeps the revision choice made
        // at that moment, even if init() runs again later.
        if (allConstants == null){
            // Starting from a zero-length array gives the combined list its own vector, so
            // extending it never grows any group array, even though the entries are shared.
            allConstants = new CalConstantArray(new CalConstant[0]);
            allConstants.extend(temperatureConstants);
            allConstants.extend(dateConstants);
            allConstants.extend(lfacConstants);
            // dcvConstants and the other revision fields are null until init(); reaching here
            // first makes extend throw NullPointerException, and allConstants is then left as a
            // partly filled array.
            allConstants.extend(dcvConstants);
            allConstants.extend(dciConstants);
            // acvDacConstants has no revision variant, so it is appended directly between the DC
            // current and AC volts groups.
            allConstants.extend(acvDacConstants);
            allConstants.extend(acvConstants);
            allConstants.extend(aciConstants);
            allConstants.extend(ohmConstants);
        } 
        // Every caller gets the same instance, so add or extend on the returned array changes it
        // for all later callers too.
        return allConstants;
    }
}
