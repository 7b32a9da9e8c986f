package stub;

import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static stub.DmmCalibration.key;

import ex.dmm.DmmCore;
import ex.dmm.calibration.CalConstant;
import ex.dmm.calibration.CalConstantArray;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmErrors;

import org.junit.Test;

import stub.DmmCalibration.Key;

/**
 * The stand-in calibration store and front end: the factory constants lie inside the windows of
 * CalConstantArray, and the calibration routines' own arithmetic (CalDcv, CalDci, CalAcv,
 * CalAcvDac, CalAci, CalOhm, CalLfac) run on its counts recovers them, on both revisions.
 */
public class DmmCalibrationTest
{
  static VTEXDmmFunctionEnum function(Key k)
  {
    return VTEXDmmFunctionEnum.valueOf("VTEXDmmFunction" + k.function().name().substring(26));
  }

  static VTEXDmmRangeEnum range(VTEXDmmFunctionEnum f, double r)
  {
    return DmmCore.rangesFor(f).stream().filter(x -> x.doubleValue() == r).findFirst().get();
  }

  /** The DUT value CalFunction.getAveragedReadingsCalculated computes from the counts. */
  static double value(DmmCalibration c, VTEXDmmFunctionEnum fn, VTEXDmmFunctionOptionEnum opt, double r,
      double in, double f) throws Exception
  {
    VTEXDmmRangeEnum range = range(fn, r);
    DmmCalibration.Reading x = c.measure(fn, opt, range, in, f);
    double g = c.get(key("GMUX", "None", "Gain", c.gmuxRange(range, opt)));
    double v = (fn == VTEXDmmFunction4WireRes ? x.sig - x.senseLo : x.sig - x.zero) / (x.ref * g - x.zero);
    if (r >= 1e7 && fn == VTEXDmmFunction2WireRes
        && !c.actual.containsKey(key("2WireRes", "LowTestCurrent", "Gain", r))) // rev A: CalFunction's DCV g/o
      v = v * c.get(key("DCVolts", "NoProbe", "PositiveGain", 10.0))
          + c.get(key("DCVolts", "NoProbe", "Offset", 10.0));
    return v;
  }

  /** The key of another item with the same function, option and range. */
  static Key item(Key k, String item)
  {
    return new Key(k.function(), k.option(), VTEXDmmCalibrationItemEnum.valueOf("VTEXDmmCalibrationItem" + item),
        k.range());
  }

  /** found within a relative tolerance of the actual value. */
  static void near(DmmCalibration c, Key k, double found, double tolerance) throws Exception
  {
    assertEquals(k.toString(), c.actual(k), found, Math.abs(c.actual(k)) * tolerance);
  }

  /** An offset within a few counts (times the gain) of the actual one. */
  static void offset(DmmCalibration c, Key k, double found, double gain) throws Exception
  {
    assertEquals(k.toString(), c.actual(k), found, Math.abs(gain) * 1e-6);
  }

  @Test
  public void factoryConstantsLieInTheWindows() throws Exception
  {
    for (boolean revB : new boolean[] { false, true }) {
      DmmCalibration c = new DmmCalibration(revB);
      CalConstantArray[] tables = { CalConstantArray.temperatureConstants,
          CalConstantArray.lfacConstants, CalConstantArray.acvDacConstants,
          revB ? CalConstantArray.dcvConstantsRevB : CalConstantArray.dcvConstantsRevA,
          revB ? CalConstantArray.dciConstantsRevB : CalConstantArray.dciConstantsRevA,
          revB ? CalConstantArray.acvConstantsRevB : CalConstantArray.acvConstantsRevA,
          revB ? CalConstantArray.aciConstantsRevB : CalConstantArray.aciConstantsRevA,
          revB ? CalConstantArray.ohmConstantsRevB : CalConstantArray.ohmConstantsRevA };
      int entries = 0, keys = 0;
      for (CalConstantArray t : tables)
        entries += t.reportCells(false).length;
      for (Key k : c.actual.keySet()) {
        if (k.function() == VTEXDmmCalibrationFunctionGMUX)
          continue;
        CalConstant found = null;
        for (CalConstantArray t : tables)
          try {
            found = t.find(k.function(), k.option(), k.item(), k.range());
          } catch (Exception e) {
            // in another table
          }
        if (found == null)
          fail(k + " is in no table");
        assertTrue(k.toString(), c.get(k) >= found.min && c.get(k) <= found.max);
        keys++;
      }
      assertEquals("every table entry has a constant", entries, keys);
    }
  }

  @Test
  public void routinesRecoverTheFactoryConstants() throws Exception
  {
    for (boolean revB : new boolean[] { false, true }) {
      DmmCalibration c = new DmmCalibration(revB);
      for (Key k : c.actual.keySet()) {
        double r = k.range();
        String item = k.item().name().substring(22);
        if (k.function() == VTEXDmmCalibrationFunctionGMUX || k.function() == VTEXDmmCalibrationFunctionInfo
            || k.function() == VTEXDmmCalibrationFunctionACFilter)
          continue;
        VTEXDmmFunctionEnum fn = function(k);
        if (item.equals("PositiveGain")) { // CalDcv, CalDci
          VTEXDmmFunctionOptionEnum opt = k.option() == VTEXDmmCalibrationFunctionOptionExternalProbe
              ? VTEXDmmFunctionOptionDCExtProbeOn : VTEXDmmFunctionOptionDCExtProbeOff;
          double x = fn == VTEXDmmFunctionDCVolts ? (r == 300 ? 119 : r) : (r == 3 ? 2 : r);
          double v0 = value(c, fn, opt, r, 0, 0);
          double vp = value(c, fn, opt, r, x, 0);
          double vn = value(c, fn, opt, r, -x, 0);
          near(c, k, x / (vp - v0), 1e-5);
          near(c, item(k, "NegativeGain"), -x / (vn - v0), 1e-5);
          offset(c, item(k, "Offset"), -x / (vp - v0) * v0, x / (vp - v0));
        } else if (item.equals("Gain") && (fn == VTEXDmmFunctionACVolts || fn == VTEXDmmFunctionACCurrent)) {
          // CalAcv, CalAci
          boolean volts = fn == VTEXDmmFunctionACVolts;
          double l = volts ? 0.2 * r : (r == 3 ? 0.2 : r / 10);
          double h = volts ? (r == 100 ? 0.7 : r == 300 ? 0.6 : 0.9) * r : (r == 3 ? 2 : r);
          double f = volts ? 1250 : 900;
          double vl = value(c, fn, VTEXDmmFunctionOptionACFilterLow, r, l, f);
          double g = (h - l) / (value(c, fn, VTEXDmmFunctionOptionACFilterLow, r, h, f) - vl);
          near(c, k, g, 1e-5);
          offset(c, item(k, "Offset"), l - g * vl, g);
        } else if (item.equals("DACCompensation")) { // CalAcvDac
          double level = r > 10 ? 60 : r;
          int dac = 8192, best = 0;
          double lo = 0, least = 1e6;
          for (int bit = 8192; bit != 0; bit >>= 1) {
            dac |= bit;
            c.call("dmmSetCalData", new Object[] { k.function().intValue(), k.option().intValue(),
                k.item().intValue(), r, (float)dac });
            if ((bit & 0x2954) != 0)
              lo = value(c, fn, VTEXDmmFunctionOptionACFilterLow, r, level, 1250);
            double hi = value(c, fn, VTEXDmmFunctionOptionACFilterLow, r, level, 35250);
            double variance = Math.abs(100 * (1.0 - hi / lo));
            if (least > variance) {
              least = variance;
              best = dac;
            }
            if (hi > lo)
              dac &= ~bit & 0x3FFF;
          }
          c.set(k, best);
          assertEquals(k.toString(), c.actual(k), best, 2);
        } else if (item.equals("Gain") || item.equals("R10M")) { // CalOhm
          VTEXDmmFunctionOptionEnum opt = k.option() == VTEXDmmCalibrationFunctionOptionLowTestCurrent
              ? VTEXDmmFunctionOptionResTestCurrentLow : VTEXDmmFunctionOptionResTestCurrentHigh;
          boolean wire2 = fn == VTEXDmmFunction2WireRes;
          double tp = revB && r == 1e4 && opt == VTEXDmmFunctionOptionResTestCurrentHigh && wire2 ? 1.9e3
              : revB && r == 1e8 && !wire2 ? 1.9e7 : r;
          double v0 = value(c, fn, opt, r, 0, 0);
          double v1 = value(c, fn, opt, r, tp, 0);
          if (item.equals("R10M")) {
            double v2 = value(c, fn, opt, 1e8, 1e8, 0);
            double r10m = tp * (v2 - v1) / (v1 - v0 - (tp / 1e8) * (v2 - v0));
            near(c, k, r10m, 1e-4);
            near(c, item(k, "ISRC"), (v2 - v0) * (r10m + 1e8) / (r10m * 1e8), 1e-4);
          } else {
            double g = tp / (v1 - v0);
            near(c, k, g, 1e-5);
            offset(c, item(k, "Offset"), tp - g * v1, g);
          }
        }
      }
      lfac(c);
    }
  }

  static double fa(double k, double f)
  {
    return Math.sqrt(k * k * f * f + 1) / (k * f);
  }

  /** CalLfac: 19 steps at 1 V and 0.1 V RMS, normalised at 1.1 kHz, then its K2 and K1/K4 scans. */
  static void lfac(DmmCalibration c) throws Exception
  {
    double[] freq = { 1100, 1100, 1100, 1100, 1100, 100, 50, 20, 10, 8, 5, 3, 100, 50, 20, 10, 8, 5, 3 };
    double[] a = new double[19], m = new double[19];
    double gain = 1, offset = 0, lfGain = 1, lfOffset = 0;
    for (int i = 0; i < 19; i++) {
      boolean lf = i >= 3 && i <= 11;
      c.call("dmmSetLowFreqACCalBypassK2", new Object[] { lf });
      a[i] = i == 2 || i == 4 ? 0.1 : 1.0;
      m[i] = value(c, VTEXDmmFunctionACVolts, VTEXDmmFunctionOptionACFilterLow, 1, a[i], freq[i]);
      m[i] = lf ? m[i] * lfGain + lfOffset : m[i] * gain + offset;
      if (i == 4) {
        gain = (a[1] - a[2]) / (m[1] - m[2]);
        offset = a[2] - gain * m[2];
        lfGain = (a[3] - a[4]) / (m[3] - m[4]);
        lfOffset = a[3] - lfGain * m[3];
      }
    }
    double best = 1e10, k2 = 0, k1 = 0, k4 = 0;
    for (double t = 0.8; t <= 1.6; t += 0.0001) {
      double e = 0;
      for (int i = 5; i < 11; i++)
        e += Math.pow(m[i] - m[i + 7] * fa(t, freq[i]), 2);
      if (e < best) {
        best = e;
        k2 = t;
      }
    }
    best = 1e10;
    for (double t1 = 0.8; t1 <= 2.0; t1 += 0.0002)
      for (double t4 = 0.334; t4 <= 0.634; t4 += 0.001) {
        double e = 0;
        for (int i = 5; i < 11; i++) {
          double f = freq[i];
          double u = m[i + 7] * (f < 10 ? 0.0035 : 0.0006);
          e += Math.pow((m[i + 7] - a[i + 7] * fa(t1, f) * fa(k2, f) * (16 + t4 * f * f) / (15 + t4 * f * f)) / u, 2);
        }
        if (e < best) {
          best = e;
          k1 = t1;
          k4 = t4;
        }
      }
    near(c, key("ACFilter", "None", "K2", 2.0), k2, 2e-3);
    near(c, key("ACFilter", "None", "K1", 1.0), k1, 1e-2);
    near(c, key("ACFilter", "SlowFilter", "K4", 4.0), k4, 1e-2);
    c.reset();
  }

  static double read(DmmCalibration c, VTEXDmmFunctionEnum fn, VTEXDmmFunctionOptionEnum opt, double r,
      double in, double f) throws Exception
  {
    return c.measure(fn, opt, range(fn, r), in, f).value;
  }

  /** Readings follow the working constants: right with the factory ones, wrong once disturbed. */
  @Test
  public void readingsFollowTheWorkingConstants() throws Exception
  {
    for (boolean revB : new boolean[] { false, true }) {
      DmmCalibration c = new DmmCalibration(revB);
      assertEquals(-7.5, read(c, VTEXDmmFunctionDCVolts, VTEXDmmFunctionOptionDCExtProbeOff, 10, -7.5, 0), 1e-5);
      assertEquals(0.5, read(c, VTEXDmmFunctionACVolts, VTEXDmmFunctionOptionACFilterLow, 1, 0.5, 3), 1e-5);
      assertEquals(0.5, read(c, VTEXDmmFunctionACVolts, VTEXDmmFunctionOptionACFilterLow, 1, 0.5, 100e3), 1e-5);
      assertEquals(1.5e5, read(c, VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentHigh, 1e6, 1.5e5, 0), 1);
      assertEquals(5e7, read(c, VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionResTestCurrentLow, 1e8, 5e7, 0), 5e3);
      Key k1 = key("ACFilter", "None", "K1", 1.0);
      c.set(k1, c.get(k1) * 1.2f);
      assertEquals(0.5, read(c, VTEXDmmFunctionACVolts, VTEXDmmFunctionOptionACFilterLow, 1, 0.5, 3), 0.02);
      assertTrue(Math.abs(read(c, VTEXDmmFunctionACVolts, VTEXDmmFunctionOptionACFilterLow, 1, 0.5, 3) - 0.5) > 0.005);
      Key dac = key("ACVolts", "None", "DACCompensation", 1.0);
      c.set(dac, c.get(dac) + 1000);
      assertTrue(Math.abs(read(c, VTEXDmmFunctionACVolts, VTEXDmmFunctionOptionACFilterLow, 1, 0.5, 100e3) - 0.5) > 0.005);
    }
  }

  static int code(DmmCalibration c, String op, Object... args)
  {
    try {
      c.call(op, args);
      return 0;
    } catch (Module.Fault e) {
      return e.code;
    }
  }

  /** Save and load of the eight sets, dates, and the error codes of bad keys, sets and dates. */
  @Test
  public void storeOperations() throws Exception
  {
    DmmCalibration c = new DmmCalibration(false);
    Key k = key("DCVolts", "NoProbe", "PositiveGain", 10.0);
    Object[] gain = { k.function().intValue(), k.option().intValue(), k.item().intValue(), 10.0 };
    assertEquals(6.9509f, c.call("dmmGetCalData", gain)[0]);
    c.call("dmmSaveCalData", new Object[] { 3 });
    c.call("dmmSetCalData", new Object[] { gain[0], gain[1], gain[2], gain[3], 7.0f });
    c.call("dmmSetCalDate", new Object[] { 2026, 2, 28 });
    assertEquals(7.0f, c.call("dmmGetCalData", gain)[0]);
    c.call("dmmLoadCalData", new Object[] { 3 });
    assertEquals(6.9509f, c.call("dmmGetCalData", gain)[0]);
    assertEquals(11, c.call("dmmGetCalDate", new Object[0])[1]);
    assertEquals(DmmErrors.FWDMM_E_CAL_INVALID_DATA_SET, code(c, "dmmLoadCalData", 8));
    assertEquals(DmmErrors.FWDMM_E_CAL_BAD_REQUEST, code(c, "dmmGetCalData", gain[0], gain[1], gain[2], 20.0));
    assertEquals(DmmErrors.FWDMM_E_CAL_BAD_REQUEST, code(c, "dmmGetCalData", 3, 3, 0, 10.0)); // rev B only
    assertEquals(DmmErrors.FWDMM_E_CAL_BAD_REQUEST, code(c, "dmmSetCalDueDate", 2026, 2, 30));
  }
}
