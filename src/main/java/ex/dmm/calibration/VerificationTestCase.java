/*
 * Holds one verification point for a multimeter: the function, option, range, magnitude and
 * frequency to set up, plus the reading, reference and pass limits worked out once a measurement
 * is taken. A case is built from its five inputs. Then finish() stores the reading and asks
 * findSpec() for the allowed error, which picks a coefficient table by hardware revision and range
 * and turns a pair of coefficients into an absolute limit from the reference and the range.
 * report() and reportHead() lay out finished results as rows of strings, judging pass or fail by
 * those limits. Lists of cases are read from and written to five-column CSV text holding only the
 * inputs, so loaded cases carry zero results until finish() runs on them.
 */
package ex.dmm.calibration;

import ex.DefaultSfp;
import ex.dmm.DmmCore;
import ex.dmm.calibration.VerificationTester.VerificationReading;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Class describing a DMM configuration to run a verification test on.
 * The class contains both the inputs to configure the DMM, and
 * the results of running the test.
 * Test cases can be saved to and loaded back from CSV records.
 */
public class VerificationTestCase {
  /** Input DMM Function */
  public VTEXDmmFunctionEnum function;
  /** Input DMM Measurement Option */
  public VTEXDmmFunctionOptionEnum option;
  /** Input DMM Range */ 
  public VTEXDmmRangeEnum range;
  /** Input Test Function Magnitude */
  public double magnitude;
  /** Input Test Function Frequency */
  public double frequency;
  /** Reading value, set by finish() */
  public double reading;
  /** Reference value, set by finish() */
  public double reference;
  /** Lower limit from the specification, set by finish() */
  public double minimum;
  /** Upper limit from the specification, set by finish() */
  public double maximum;
  /** Reading minus reference, set by finish() */
  public double error;
  /** Error as a percentage of the specification limit, set by finish() */
  public double errorRatio;
  /** Reference count, set by finish() */
  public int refCnt;
  /** Signal count, set by finish() */
  public int sigCnt;
  /** Zero count, set by finish() */
  public int zeroCnt;


  /**
   * Constructor for a Test Case that is finished right away with a reading.
   * <p>
   * 
   * @param funcs    The function for the test case
   * @param opts     The function option for the test case
   * @param ranges   The range for the test case
   * @param mags     The magnitude value for the test case
   * @param freqs    The frequency value for the test case
   * @param reading  The reading taken for the test case
   * @param refs     The reference value associated with the reading
   *
   */
  public VerificationTestCase(VTEXDmmFunctionEnum funcs,
                              VTEXDmmFunctionOptionEnum opts,
                              VTEXDmmRangeEnum ranges,
                              double mags,
                              double freqs,
                              VerificationReading reading,
                              double refs) {
    // The five-argument constructor must run first because finish() calls findSpec(), which reads
    // function, option, range and frequency to pick the specification.
    this(funcs, opts, ranges, mags, freqs);
    finish(reading, refs);

  }

  /**
   * Only stores the inputs; limits, error, ratio and counts stay zero until one of the finish()
   * overloads is called.
   */
  public VerificationTestCase(VTEXDmmFunctionEnum funcs,
                              VTEXDmmFunctionOptionEnum opts,
                              VTEXDmmRangeEnum ranges,
                              double mags,
                              double freqs) {
    this.function = funcs;
    this.option   = opts;
    this.range    = ranges;
    this.magnitude= mags;
    this.frequency= freqs;
    this.reading    = 0;
    this.reference  = 0;
  }

  /**
   * Uses a modifier of 1.0, so the limit is exactly the specification value.
   */
  public void finish(VerificationReading reading,
                     double refs) {
    finish(reading, refs, 1.0);
  }

  /** Stores the reading and computes the limits; modifier scales the specification limit. */
  public void finish(VerificationReading reading,
                     double refs,
                     double modifier) {
    this.reading = reading.value;
    // Reference has to be stored before findSpec() runs, since the specification reads it both for
    // the 3 A range threshold and as the reading-proportional term of every DC, resistance and AC
    // limit.
    this.reference = refs;
    this.refCnt = reading.refCnt;
    this.sigCnt = reading.sigCnt;
    this.zeroCnt = reading.zeroCnt;

    // The value from findSpec() is scaled by modifier, so with 2.0 a limit of 0.000245 widens to
    // 0.00049. When no table entry matches, findSpec() gives 0.0, and minimum and maximum both
    // equal the reference.
    double limit = modifier * findSpec();

    // The band is symmetric about the reference: a reference of 5.0 with limit 0.000245 gives
    // minimum 4.999755 and maximum 5.000245.
    minimum = refs - limit;
    maximum = refs + limit;

    error = this.reading - refs;
    // Ratio is the error as a percentage of the scaled limit, so an error of 0.0001 against a
    // limit of 0.000245 gives about 40.8. For a positive limit, a ratio between -100 and 100
    // matches a reading inside the band. A zero limit makes this a floating-point division by
    // zero, yielding infinity or NaN rather than an exception.
    errorRatio = error / limit * 100;
  }

  /**
   * Chooses among three tables by the static hardware revision in DmmCore and, for revision B, the
   * static flag CalFunction.isNormalSpecUsed. Revision B with the flag set uses findSpecRevB,
   * revision B with it cleared uses findSpecRevB_24spec, and every other revision uses
   * findSpecRevA.
   */
  public double findSpec() {
    if (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB)
      return CalFunction.isNormalSpecUsed ? findSpecRevB() : findSpecRevB_24spec();
    else
      return findSpecRevA();
  }

  /**
   * Revision A table keyed on range alone. DC and resistance ranges give two percentage
   * coefficients, one applied to the reference and one to the range value. AC ranges look up a
   * frequency band, and frequency and period use parts-per-million terms. Any range not listed,
   * such as the 10 Ohm or four-wire 1 MOhm ranges, ends at return 0.0.
   */
  private double findSpecRevA() {
    double f = frequency;
    switch(range) {
    // Coefficients are percentages: totalErrorPercent(0.0150, 0.0060) means 0.015 % of the
    // reference plus 0.006 % of the range value.
    case VTEXDmmDCVoltsRange100mV: return totalErrorPercent(0.0150, 0.0060);
    case VTEXDmmDCVoltsRange1V:    return totalErrorPercent(0.0060, 0.0010);
    case VTEXDmmDCVoltsRange10V:   return totalErrorPercent(0.0035, 0.0007);
    case VTEXDmmDCVoltsRange100V:  return totalErrorPercent(0.0050, 0.0009);
    case VTEXDmmDCVoltsRange300V:  return totalErrorPercent(0.0055, 0.0035);

    case VTEXDmmDCCurrentRange1mA: return totalErrorPercent(0.0500, 0.0100);
    case VTEXDmmDCCurrentRange10mA:return totalErrorPercent(0.0500, 0.0060);
    case VTEXDmmDCCurrentRange100mA:return totalErrorPercent(0.0500, 0.0060);
    case VTEXDmmDCCurrentRange1A:  return totalErrorPercent(0.0700, 0.0070);
    case VTEXDmmDCCurrentRange3A:
      // The 3 A range switches coefficients on the reference magnitude: a 2.0 A reference takes
      // 0.10 %, and 2.5 A takes 0.25 %. Both tests fail only for a NaN reference, which falls to
      // the break and yields 0.0.
      if (Math.abs(reference) <= 2.0) return totalErrorPercent(0.1000, 0.0060);
      if (Math.abs(reference) > 2.0)  return totalErrorPercent(0.2500, 0.0060);
      break;

    case VTEXDmm2WOhmsRange100Ohms:   return totalErrorPercent(0.1000, 0.0600);
    case VTEXDmm2WOhmsRange1KOhms:    return totalErrorPercent(0.0500, 0.0100);
    case VTEXDmm2WOhmsRange10KOhms:   return totalErrorPercent(0.0100, 0.0090);
    case VTEXDmm2WOhmsRange100KOhms:  return totalErrorPercent(0.0100, 0.0009);
    case VTEXDmm2WOhmsRange1MOhms:    return totalErrorPercent(0.0250, 0.0008);
    case VTEXDmm2WOhmsRange10MOhms:   return totalErrorPercent(0.0550, 0.0010);
    case VTEXDmm2WOhmsRange100MOhms:  return totalErrorPercent(0.1200, 0.0050);

    case VTEXDmm4WOhmsRange100Ohms:   return totalErrorPercent(0.0140, 0.0070);
    case VTEXDmm4WOhmsRange1KOhms:    return totalErrorPercent(0.0100, 0.0010);
    case VTEXDmm4WOhmsRange10KOhms:   return totalErrorPercent(0.0100, 0.0010);
    case VTEXDmm4WOhmsRange100KOhms:  return totalErrorPercent(0.0100, 0.0009);

    // Each row holds the percent-of-reference and percent-of-range coefficients for one band of
    // ACVFreqs, with row i covering edges i to i+1. At 1 kHz the band is 45 Hz to 20 kHz, which is
    // row 3, giving 0.10 % of reference plus 0.05 % of range.
    case VTEXDmmACVoltsRange100mV:
      return ACError(ACVFreqs,
                     new double[][] {{1.0,0.04},
                                     {0.35,0.04},
                                     {0.10,0.05},
                                     {0.10,0.05},
                                     {0.60,0.08},
                                     {0.60,0.08},
                                     {5.00,0.50}});
    // Three ranges share one table because both coefficients are relative to the reference and the
    // range value.
    case VTEXDmmACVoltsRange1V:
    case VTEXDmmACVoltsRange10V:
    case VTEXDmmACVoltsRange100V:
      return ACError(ACVFreqs,
                     new double[][] {{1.00,0.03},
                                     {0.35,0.03},
                                     {0.06,0.03},
                                     {0.06,0.03},
                                     {0.12,0.05},
                                     {0.60,0.08},
                                     {5.00,0.50}});

    case VTEXDmmACVoltsRange300V:
      return ACError(ACVFreqs,
                     new double[][] {{1.00,0.09},
                                     {0.35,0.09},
                                     {0.06,0.09},
                                     {0.06,0.09},
                                     {0.12,0.15},
                                     {0.60,0.24},
                                     {5.00,1.50}});
    // AC current tables have two rows for the two bands of ACIFreqs, 20 to 45 Hz and 45 Hz to 20
    // kHz. At exactly 45 Hz the smaller of the two results applies.
    case VTEXDmmACCurrentRange10mA:
      return ACError(ACIFreqs,
                     new double[][] {{0.6,0.035},
                                     {0.5,0.030}});
    case VTEXDmmACCurrentRange100mA:
      return ACError(ACIFreqs,
                     new double[][] {{0.32,0.035},
                                     {0.25,0.030}});
    case VTEXDmmACCurrentRange1A:
      return ACError(ACIFreqs,
                     new double[][] {{0.30,0.030},
                                     {0.25,0.030}});
    case VTEXDmmACCurrentRange3A:
      return ACError(ACIFreqs,
                     new double[][] {{0.40,0.030},
                                     {0.30,0.030}});
    // Period falls through to the frequency case and shares its coefficients. totalErrorPPMFreq
    // itself scales by the reciprocal of the frequency when the function is not frequency.
    case VTEXDmmPeriodMax:
      f = 1.0 / f;
    case VTEXDmmFrequencyMax:
      // Options other than the three speeds break out of the switch, and the method returns 0.0.
      switch(option) {
      case VTEXDmmFunctionOptionFreqSlow:   return totalErrorPPMFreq(60.0,0.3);
      case VTEXDmmFunctionOptionFreqMedium: return totalErrorPPMFreq(60.0,3.0);
      case VTEXDmmFunctionOptionFreqFast:   return totalErrorPPMFreq(60.0,30.0);
      }
      break;

    }
    return 0.0;
  }

  /**
   * Revision B table under the normal specification. DC coefficients differ from revision A.
   * Resistance ranges pair the two-wire and four-wire cases and, for several decades, pick
   * coefficients by the test-current option. AC and frequency entries match revision A.
   */
  private double findSpecRevB() {
    // r adds a flat 1.0 to every resistance limit when the function is two-wire resistance, on top
    // of the percentage terms; it is zero for all other functions.
    double r = (this.function == VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes) ? 1 : 0;
    double f = frequency;
    switch(range) {
      case VTEXDmmDCVoltsRange100mV:    return totalErrorPercent(0.0065 , 0.0026);
      case VTEXDmmDCVoltsRange1V:       return totalErrorPercent(0.0048 , 0.0003);
      case VTEXDmmDCVoltsRange10V:      return totalErrorPercent(0.0043 , 0.0003);
      case VTEXDmmDCVoltsRange100V:     return totalErrorPercent(0.0052 , 0.0005);
      case VTEXDmmDCVoltsRange300V:     return totalErrorPercent(0.0084 , 0.0009);

      case VTEXDmmDCCurrentRange1mA:    return totalErrorPercent(0.0087 , 0.0009);
      case VTEXDmmDCCurrentRange10mA:   return totalErrorPercent(0.0101 , 0.0009);
      case VTEXDmmDCCurrentRange100mA:  return totalErrorPercent(0.0108 , 0.0006);
      case VTEXDmmDCCurrentRange1A:     return totalErrorPercent(0.0098 , 0.0005);
      case VTEXDmmDCCurrentRange3A:
        if (Math.abs(reference) <= 2.0) return totalErrorPercent(0.0099 , 0.001);
        if (Math.abs(reference) > 2.0)  return totalErrorPercent(0.1599 , 0.001);
        break;

      case VTEXDmm2WOhmsRange100Ohms:
      case VTEXDmm4WOhmsRange100Ohms:
        switch (option) {
          // Example with a reference of 100 and a range value of 100: low current gives 100 ×
          // 0.000066 + 100 × 0.000036 = 0.0102, and two-wire adds r for 1.0102.
          case VTEXDmmFunctionOptionResTestCurrentLow:  return totalErrorPercent(0.0066 , 0.0036) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh: return totalErrorPercent(0.0062, 4*(1E-4)) + r;
          default:                                      return totalErrorPercent(0.0056 , 4*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange1KOhms:
      // 4*(1E-4) is a coefficient of 0.0004 percent of the range value.
      case VTEXDmm4WOhmsRange1KOhms:               return totalErrorPercent(0.0056 , 4*(1E-4)) + r;
      case VTEXDmm2WOhmsRange10KOhms:
      case VTEXDmm4WOhmsRange10KOhms:
        switch (option) {
          case VTEXDmmFunctionOptionResTestCurrentLow:   return totalErrorPercent(0.0074 , 4*(1E-4)) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh:  return totalErrorPercent(0.0056 , 5*(1E-4)) + r;
          default:                                      return totalErrorPercent(0.0072 , 4*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange100KOhms:
      case VTEXDmm4WOhmsRange100KOhms:               return totalErrorPercent(0.0072 , 4*(1E-4)) + r;
      case VTEXDmm2WOhmsRange1MOhms:
      case VTEXDmm4WOhmsRange1MOhms:
        switch (option) {
          case VTEXDmmFunctionOptionResTestCurrentLow:   return totalErrorPercent(0.0082 , 5*(1E-4)) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh:  return totalErrorPercent(0.0096 , 4*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange10MOhms:
      case VTEXDmm4WOhmsRange10MOhms:
        switch (option) {
          case VTEXDmmFunctionOptionResTestCurrentLow:   return totalErrorPercent(0.0350 , 4*(1E-4)) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh:  return totalErrorPercent(0.0227 , 5*(1E-4)) + r;
          default:                                      return totalErrorPercent(0.0459 , 5*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange100MOhms:
      case VTEXDmm4WOhmsRange100MOhms:               return totalErrorPercent(0.0459 , 5*(1E-4)) + r;
      // The 10 Ohm ranges appear only in the revision B tables.
      case VTEXDmm2WOhmsRange10Ohms:
      case VTEXDmm4WOhmsRange10Ohms:                 return totalErrorPercent(0.0288 , 0.0036) + r;
        
        
      case VTEXDmmACVoltsRange100mV:
        return ACError(ACVFreqs,
                       new double[][] {{1.0,0.04},
                                       {0.35,0.04},
                                       {0.10,0.05},
                                       {0.10,0.05},
                                       {0.60,0.08},
                                       {0.60,0.08},
                                       {5.00,0.50}});
      case VTEXDmmACVoltsRange1V:
      case VTEXDmmACVoltsRange10V:
      case VTEXDmmACVoltsRange100V:
        return ACError(ACVFreqs,
                       new double[][] {{1.00,0.03},
                                       {0.35,0.03},
                                       {0.06,0.03},
                                       {0.06,0.03},
                                       {0.12,0.05},
                                       {0.60,0.08},
                                       {5.00,0.50}});
        
      case VTEXDmmACVoltsRange300V:
        return ACError(ACVFreqs,
                       new double[][] {{1.00,0.09},
                                       {0.35,0.09},
                                       {0.06,0.09},
                                       {0.06,0.09},
                                       {0.12,0.15},
                                       {0.60,0.24},
                                       {5.00,1.50}});
      case VTEXDmmACCurrentRange10mA:
        return ACError(ACIFreqs,
                       new double[][] {{0.6,0.035},
                                       {0.5,0.030}});
      case VTEXDmmACCurrentRange100mA:
        return ACError(ACIFreqs,
                       new double[][] {{0.32,0.035},
                                       {0.25,0.030}});
      case VTEXDmmACCurrentRange1A:
        return ACError(ACIFreqs,
                       new double[][] {{0.30,0.030},
                                       {0.25,0.030}});
      case VTEXDmmACCurrentRange3A:
        return ACError(ACIFreqs,
                       new double[][] {{0.40,0.030},
                                       {0.30,0.030}});
      case VTEXDmmPeriodMax:
        f = 1.0 / f;
      case VTEXDmmFrequencyMax:
        switch(option) {
          case VTEXDmmFunctionOptionFreqSlow:   return totalErrorPPMFreq(60.0,0.3);
          case VTEXDmmFunctionOptionFreqMedium: return totalErrorPPMFreq(60.0,3.0);
          case VTEXDmmFunctionOptionFreqFast:   return totalErrorPPMFreq(60.0,30.0);
          default:
            break;
        }
    }
    return 0.0;

  }

  /**
   * Alternative revision B table, used when CalFunction.isNormalSpecUsed is false. Its layout,
   * option choices, r term and range coefficients match findSpecRevB. Only the first,
   * reading-proportional coefficients of the DC and resistance entries are smaller, and the AC and
   * frequency entries are the same.
   */
  private double findSpecRevB_24spec() {
    double r = (this.function == VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes) ? 1 : 0;
    double f = frequency;
    switch(range) {
      case VTEXDmmDCVoltsRange100mV:    return totalErrorPercent(0.0035 , 0.0026);
      case VTEXDmmDCVoltsRange1V:       return totalErrorPercent(0.0012 , 0.0003);
      // Example: a reference of 5 where the range's doubleValue() is 10 gives 5 × 0.000007 + 10 ×
      // 0.000003 = 0.000065.
      case VTEXDmmDCVoltsRange10V:      return totalErrorPercent(0.0007 , 0.0003);
      case VTEXDmmDCVoltsRange100V:     return totalErrorPercent(0.0018 , 0.0005);
      case VTEXDmmDCVoltsRange300V:     return totalErrorPercent(0.0050 , 0.0009);

      case VTEXDmmDCCurrentRange1mA:    return totalErrorPercent(0.0076 , 0.0009);
      case VTEXDmmDCCurrentRange10mA:   return totalErrorPercent(0.0091 , 0.0009);
      case VTEXDmmDCCurrentRange100mA:  return totalErrorPercent(0.0090 , 0.0006);
      case VTEXDmmDCCurrentRange1A:     return totalErrorPercent(0.0097 , 0.0005);
      case VTEXDmmDCCurrentRange3A:
        if (Math.abs(reference) <= 2.0) return totalErrorPercent(0.0095 , 0.001);
        if (Math.abs(reference) > 2.0)  return totalErrorPercent(0.1595 , 0.001);
        break;

      case VTEXDmm2WOhmsRange100Ohms:
      case VTEXDmm4WOhmsRange100Ohms:
        switch (option) {
          case VTEXDmmFunctionOptionResTestCurrentLow:  return totalErrorPercent(0.0040 , 0.0036) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh: return totalErrorPercent(0.0037 , 4*(1E-4)) + r;
          default:                                      return totalErrorPercent(0.0029 , 4*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange1KOhms:
      case VTEXDmm4WOhmsRange1KOhms:            return totalErrorPercent(0.0029 , 4*(1E-4)) + r;
      case VTEXDmm2WOhmsRange10KOhms:
      case VTEXDmm4WOhmsRange10KOhms:
        switch (option) {
          case VTEXDmmFunctionOptionResTestCurrentLow:  return totalErrorPercent(0.0029 , 4*(1E-4)) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh: return totalErrorPercent(0.0030 , 5*(1E-4)) + r;
          default:                                      return totalErrorPercent(0.0035 , 4*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange100KOhms:
      case VTEXDmm4WOhmsRange100KOhms:          return totalErrorPercent(0.0035 , 4*(1E-4)) + r;
      case VTEXDmm2WOhmsRange1MOhms:
      case VTEXDmm4WOhmsRange1MOhms:
        switch (option) {
          case VTEXDmmFunctionOptionResTestCurrentLow:  return totalErrorPercent(0.0052 , 5*(1E-4)) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh: return totalErrorPercent(0.0052 , 4*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange10MOhms:
      case VTEXDmm4WOhmsRange10MOhms:
        switch (option) {
          case VTEXDmmFunctionOptionResTestCurrentLow:  return totalErrorPercent(0.0143 , 4*(1E-4)) + r;
          case VTEXDmmFunctionOptionResTestCurrentHigh: return totalErrorPercent(0.0120 , 5*(1E-4)) + r;
          default:                                      return totalErrorPercent(0.0285 , 5*(1E-4)) + r;
        }
      case VTEXDmm2WOhmsRange100MOhms:
      case VTEXDmm4WOhmsRange100MOhms:          return totalErrorPercent(0.0285 , 5*(1E-4)) + r;
      case VTEXDmm2WOhmsRange10Ohms:
      case VTEXDmm4WOhmsRange10Ohms:            return totalErrorPercent(0.0240 , 0.0036) + r;

      case VTEXDmmACVoltsRange100mV:
        return ACError(ACVFreqs,
                       new double[][] {{1.0,0.04},
                                       {0.35,0.04},
                                       {0.10,0.05},
                                       {0.10,0.05},
                                       {0.60,0.08},
                                       {0.60,0.08},
                                       {5.00,0.50}});
      case VTEXDmmACVoltsRange1V:
      case VTEXDmmACVoltsRange10V:
      case VTEXDmmACVoltsRange100V:
        return ACError(ACVFreqs,
                       new double[][] {{1.00,0.03},
                                       {0.35,0.03},
                                       {0.06,0.03},
                                       {0.06,0.03},
                                       {0.12,0.05},
                                       {0.60,0.08},
                                       {5.00,0.50}});
        
      case VTEXDmmACVoltsRange300V:
        return ACError(ACVFreqs,
                       new double[][] {{1.00,0.09},
                                       {0.35,0.09},
                                       {0.06,0.09},
                                       {0.06,0.09},
                                       {0.12,0.15},
                                       {0.60,0.24},
                                       {5.00,1.50}});
      case VTEXDmmACCurrentRange10mA:
        return ACError(ACIFreqs,
                       new double[][] {{0.6,0.035},
                                       {0.5,0.030}});
      case VTEXDmmACCurrentRange100mA:
        return ACError(ACIFreqs,
                       new double[][] {{0.32,0.035},
                                       {0.25,0.030}});
      case VTEXDmmACCurrentRange1A:
        return ACError(ACIFreqs,
                       new double[][] {{0.30,0.030},
                                       {0.25,0.030}});
      case VTEXDmmACCurrentRange3A:
        return ACError(ACIFreqs,
                       new double[][] {{0.40,0.030},
                                       {0.30,0.030}});
      case VTEXDmmPeriodMax:
        f = 1.0 / f;
      case VTEXDmmFrequencyMax:
        switch(option) {
          case VTEXDmmFunctionOptionFreqSlow:   return totalErrorPPMFreq(60.0,0.3);
          case VTEXDmmFunctionOptionFreqMedium: return totalErrorPPMFreq(60.0,3.0);
          case VTEXDmmFunctionOptionFreqFast:   return totalErrorPPMFreq(60.0,30.0);
          default:
            break;
        }
    }
    return 0.0;

  }

  /**
   * Picks the coefficient row for this case's frequency. freqs holds ascending band edges and data
   * holds one row per band, so data needs freqs.length - 1 rows: seven for ACVFreqs and two for
   * ACIFreqs. A frequency inside a band uses that band's row, the lowest edge belongs to the first
   * band and the highest edge to the last. An interior edge takes the smaller of the limits of the
   * two bands meeting there.
   */
  private double ACError(double[]freqs, double[][] data) {
    for(int i=0; i < freqs.length - 1; ++i) {
      // An exact match on an interior edge, such as 20000 Hz in ACVFreqs, compares band 3 with
      // band 4. For the 100 mV table that is 0.10/0.05 against 0.60/0.08, and a positive reference
      // keeps band 3.
      if (i > 0 && freqs[i] == frequency)
        return Math.min(totalErrorPercent(data[i-1][0],data[i-1][1]),
                        totalErrorPercent(data[i][0],data[i][1]));
      // Bands are half-open from low edge to high edge, except the last, which also includes its
      // top edge; the second test can only succeed on the final iteration.
      if ((freqs[i] <= frequency && frequency < freqs[i+1])
          || (i == freqs.length - 2 && frequency <= freqs[i+1]))
        return totalErrorPercent(data[i][0],data[i][1]);
    }
    // Frequency lies outside the tabulated bands.
    return 0.0;
  }

  /**
   * Sums two ppm coefficients and scales by the frequency under the frequency function, or by its
   * reciprocal otherwise. With the slow option at 1000 Hz under the frequency function: 1000 ×
   * 60.3e-6 = 0.0603; under any other function, 0.001 × 60.3e-6 = 6.03e-8. A zero frequency
   * outside the frequency function gives an infinite limit.
   */
  private double totalErrorPPMFreq(double k1, double k2) {
    double r = (this.function == VTEXDmmFunctionEnum.VTEXDmmFunctionFreq) ? frequency : 1.0 / frequency;
    return r * (k1 * 1e-06 + k2 * 1e-06);
  }

  /**
   * Converts percentage coefficients to fractions before totalError, so 0.0035 becomes 0.000035.
   */
  private double totalErrorPercent(double k1, double k2) {
    return totalError(k1 / 100, k2 / 100);
  }

  /**
   * The limit is reference × k1 plus the range's doubleValue() × k2. DC volts and DC current use
   * the absolute reference so that a negative source still gives a positive limit; other functions
   * use the signed reference. Example: a reference of -5 with doubleValue() 10, k1 0.000035 and k2
   * 0.000007 gives 0.000175 + 0.00007 = 0.000245.
   */
  private double totalError(double k1, double k2) {
    return (((function == VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts)
             ||(function == VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent))
            ? Math.abs(reference)
            : reference)
      * k1
      + range.doubleValue()
      * k2;
  }

  /** Titles for the columns returned by report()
    * 
    * @return titles for each column
    */
  public static String[] reportHead() {
    // Fifteen titles, one for each entry report() builds, in the same order; changing one array
    // means changing the other.
    return new String[] {"Function","Option","Range","Magnitude","Frequency","Reading",
      "Reference","Minimum","Maximum","Error","Error Ratio","Pass/Fail",
      "refCnt","sigCnt","zeroCnt"};
  }

  /** The values of this test case, in the column order of reportHead()
    * 
    *
    */
  public String[] report() {
    // Inputs use plain %f, measured values use twelve-digit scientific notation, and the ratio has
    // four decimals with a percent sign. Pass needs the reading within minimum and maximum
    // inclusive, so a case with a zero limit passes only when the reading equals the reference
    // exactly.
    String [] ret =
      new String[]{function.toString(),
                   option.toString(),
                   range.toString(),
                   String.format("%f",magnitude),
                   String.format("%f",frequency),
                   String.format("%.12e",reading),
                   String.format("%.12e",reference),
                   String.format("%.12e",minimum),
                   String.format("%.12e",maximum),
                   String.format("%.12e",error),
                   String.format("%6.4f%%",errorRatio),
                   ((reading >= minimum && reading <= maximum) ? "PASS" : "FAIL"),
                   String.format("%d", refCnt),
                   String.format("%d", sigCnt),
                   String.format("%d", zeroCnt)};
    return ret;
  }

  /** Convert String value from a file record back into VerificationTestCase object
    * 
    * @param values
    * @return the parsed VerificationTestCase object
    * @throws IOException e
    */
  public static VerificationTestCase fromStrings(String[] values) throws IOException {
    // Function is resolved first because the accepted options and ranges come from
    // DmmCore.optionsFor and DmmCore.rangesFor for that function, so a range name valid only for
    // another function is rejected as unknown. Names are matched against each constant's
    // toString() after trimming, and every failure becomes an IOException quoting the offending
    // text.
    VTEXDmmFunctionEnum funcs    = null;
    VTEXDmmFunctionOptionEnum opts     = null;
    VTEXDmmRangeEnum ranges    = null;
    double mags;
    double freqs;

    // Exactly five fields are required; a blank line splits into one empty field and fails here.
    if (values.length != 5)
      throw new IOException(String.format("Wrong number of values: Expected 5, got %d",
                                          values.length));

    // Convert function name back to object instance
    for(VTEXDmmFunctionEnum candidate : VTEXDmmFunctionEnum.values())
      if (candidate.toString().equals(values[0].trim()))
        funcs = candidate;
    if (funcs == null)
      throw new IOException(String.format("Unknown function: %s",values[0]));

    // Convert option name back to object instance
    for(VTEXDmmFunctionOptionEnum candidate : DmmCore.optionsFor(funcs))
      if (candidate.toString().equals(values[1].trim()))
        opts = candidate;
    if (opts == null)
      throw new IOException(String.format("Unknown option: %s",values[1]));

    // Convert range name back to object instance
    for(VTEXDmmRangeEnum candidate : DmmCore.rangesFor(funcs))
      if (candidate.toString().equals(values[2].trim()))
        ranges = candidate;
    if (ranges == null)
      throw new IOException(String.format("Unknown range: %s",values[2]));

    // Parse magnitude
    try { mags = Double.valueOf(values[3].trim()); }
    catch (NumberFormatException e) {
      // Double.valueOf also accepts forms such as 1e3, NaN or Infinity; any other text becomes an
      // IOException naming the magnitude.
      throw new IOException(String.format("Unable to parse magnitude value: %s",values[3]));
    }

    // Parse frequency
    try { freqs = Double.valueOf(values[4].trim()); }
    catch (NumberFormatException e) {
      throw new IOException(String.format("Unable to parse frequency value: %s",values[4]));
    }

    // Result fields stay zero; the caller runs finish() after measuring.
    return new VerificationTestCase(funcs, opts, ranges, mags, freqs);
  }

  /** Read a CSV text file from a BufferedReader and convert it to a list of
    * VerificationTestCase objects
    * 
    * @param iStream text file containing test cases, one case per line
    * @return a list of verification objects
    * @throws IOException
    */
  public static List<VerificationTestCase> loadCSV(BufferedReader iStream)
    throws IOException {
    // Each line becomes one case, in file order. Lines are split on every comma with no quoting,
    // and a trailing comma is dropped by split so the line still yields five fields. The first bad
    // line throws, so no partial list is returned.
    ArrayList<VerificationTestCase> ret = new ArrayList<VerificationTestCase>();
    String line = iStream.readLine();
    while(line != null) {
      ret.add(VerificationTestCase.fromStrings(line.split(",")));
      line = iStream.readLine();
    }
    return ret;
  }

  /** Deserialize a CSV file read from `iFile` and convert back into a list of
    * VerificationTestCase objects
    * 
    * @param iFile
    * @return a list of VerificationTestCase objects
    * @throws IOException
    */
  public static List<VerificationTestCase> loadCSV(File iFile) throws IOException {
    // try-with-resources closes the file even when a record fails to parse.
    try (BufferedReader instr = new BufferedReader(new InputStreamReader(new FileInputStream(iFile)))) {
      return loadCSV(instr);
    }
  }

  public static List<VerificationTestCase> loadDefaults(String tname) throws IOException {
    // The name is resolved by Class.getResourceAsStream relative to DefaultSfp's package, as
    // dmm/calibration/ followed by tname and Tests.csv. A missing resource yields a null stream,
    // which the reader constructor rejects with a NullPointerException that is caught below.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(DefaultSfp.class.getResourceAsStream("dmm/calibration/"+tname+"Tests.csv")))) {
      return loadCSV(in);
    } catch (Exception e) {
      e.printStackTrace();
      // Every failure, including parse errors, is printed and rethrown as one IOException naming
      // tname and keeping the cause.
      throw new IOException("Unable to load default test cases for "+ tname + ": " + e.getMessage(),e);
    }
  }

  /** Serialize list of VerificationTestCase objects to a file encoded as
    * CSV
    * 
    * @param file
    * @param items
    * @throws IOException
    */
  public static void saveCSV(File file,
                             List<VerificationTestCase> items) throws IOException {
    // Writes UTF-8 through a writer that the overload below closes, so the file is closed once all
    // items are written.
    BufferedWriter output = 
      new BufferedWriter(
                         new OutputStreamWriter(
                                                new FileOutputStream(file),
                                                "UTF8"));
    VerificationTestCase.saveCSV(output, items);
  }

  /** Serialize list of VerificationTestCase objects to a BufferedWriter
    * that's supposed to be formatted as a CSV file
    * 
    * @param output
    * @param items
    * @throws IOException
    */
  public static void saveCSV(BufferedWriter output,
                             List<VerificationTestCase> items) throws IOException {
    // Writes only the five input columns, in the order fromStrings reads them, with "\n" endings.
    // Double.toString gives text that Double.valueOf reads back to the same value, so saving and
    // then loading restores the inputs, while results are not kept.
    for(VerificationTestCase item : items)
      output.write(String.format("%s,%s,%s,%s,%s\n",
                                 item.function.toString(),
                                 item.option.toString(),
                                 item.range.toString(),
                                 Double.toString(item.magnitude),
                                 Double.toString(item.frequency)));
    // Closes the writer passed in, so the caller can't write to it afterwards.
    output.close();
  }

  /** Frequency band edges for the AC voltage specifications */
  private static final double[] ACVFreqs = new double[]{3.0,5.0,20.0,45.0,20000.0,50000.0,100000.0,300000.0};

  /** Frequency band edges for the AC current specifications */
  private static final double[] ACIFreqs = new double[]{20.0,45.0,20000.0};
}
