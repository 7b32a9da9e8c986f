package stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.DmmCalibration.Key;

/**
 * The stand-in front end under the calibration routines' own arithmetic (CalDcv, CalDci, CalAcv,
 * CalAcvDac, CalAci, CalOhm, CalLfac): each recovers the module's factory constants, on both
 * hardware revisions.
 */
public class DmmCalibrationTest
{
  /** The DUT value CalFunction.getAveragedReadingsCalculated computes from one conversion. */
  static double value(DmmCalibration c, String fn, String opt, double range, double in, double f)
      throws Exception
  {
    DmmCalibration.Reading r = c.measure(fn, opt, range, in, f);
    double g = c.get(new Key("GMUX", "None", "Gain", c.gmuxRange(fn, opt, range)));
    double v = ((fn.equals("4WireRes") ? r.sig - r.senseLo : r.sig - r.zero)) / (r.ref * g - r.zero);
    if (range >= 1e7 && c.actual.containsKey(new Key(fn, "LowTestCurrent", "R10M", 1e7)))
      v = v * c.get(new Key("DCVolts", "NoProbe", "PositiveGain", 10.0))
          + c.get(new Key("DCVolts", "NoProbe", "Offset", 10.0));
    return v;
  }

  /** found within a relative tolerance, or an absolute one (offsets: a few counts times the gain). */
  static void near(DmmCalibration c, Key k, double found, double tolerance) throws Exception
  {
    assertEquals(k.toString(), c.actual(k), found, Math.abs(c.actual(k)) * tolerance);
  }

  static void offset(DmmCalibration c, Key k, double found, double gain) throws Exception
  {
    assertEquals(k.toString(), c.actual(k), found, Math.abs(gain) * 1e-6);
  }

  @Test
  public void routinesRecoverTheFactoryConstants() throws Exception
  {
    for (boolean revB : new boolean[] { false, true }) {
      DmmCalibration c = new DmmCalibration(revB);
      for (Key k : c.actual.keySet()) {
        double r = k.range();
        String fn = k.function();
        if (k.item().equals("PositiveGain")) { // CalDcv, CalDci
          String opt = k.option().equals("ExternalProbe") ? "DCExtProbeOn" : "DCExtProbeOff";
          double x = fn.equals("DCVolts") ? (r == 300 ? 119 : r) : (r == 3 ? 2 : r);
          double v0 = value(c, fn, opt, r, 0, 0);
          double vp = value(c, fn, opt, r, x, 0);
          double vn = value(c, fn, opt, r, -x, 0);
          near(c, k, x / (vp - v0), 1e-5);
          near(c, new Key(fn, k.option(), "NegativeGain", r), -x / (vn - v0), 1e-5);
          offset(c, new Key(fn, k.option(), "Offset", r), -x / (vp - v0) * v0, x / (vp - v0));
        } else if (k.item().equals("Gain") && fn.startsWith("AC")) { // CalAcv, CalAci
          double l = fn.equals("ACVolts") ? 0.2 * r : (r == 3 ? 0.2 : r / 10);
          double h = fn.equals("ACVolts") ? (r == 100 ? 0.7 : r == 300 ? 0.6 : 0.9) * r : (r == 3 ? 2 : r);
          double f = fn.equals("ACVolts") ? 1250 : 900;
          double vl = value(c, fn, "ACFilterLow", r, l, f);
          double g = (h - l) / (value(c, fn, "ACFilterLow", r, h, f) - vl);
          near(c, k, g, 1e-5);
          offset(c, new Key(fn, "None", "Offset", r), l - g * vl, g);
        } else if (k.item().equals("DACCompensation")) { // CalAcvDac
          double level = r > 10 ? 60 : r;
          int dac = 8192, bit = 8192, best = 0;
          double lo = 0, least = 1e6;
          for (; bit != 0; bit >>= 1) {
            dac |= bit;
            c.set(k, dac);
            if ((bit & 0x2954) != 0)
              lo = value(c, fn, "ACFilterLow", r, level, 1250);
            double hi = value(c, fn, "ACFilterLow", r, level, 35250);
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
        } else if (fn.endsWith("WireRes") && !k.item().equals("Offset") && !k.item().equals("ISRC")) { // CalOhm
          String opt = k.option().equals("LowTestCurrent") ? "ResTestCurrentLow" : "ResTestCurrentHigh";
          double tp = revB && r == 1e4 && opt.endsWith("High") && fn.startsWith("2") ? 1.9e3
              : revB && r == 1e8 && fn.startsWith("4") ? 1.9e7 : r;
          double v0 = value(c, fn, opt, r, 0, 0);
          double v1 = value(c, fn, opt, r, tp, 0);
          if (k.item().equals("R10M")) {
            double v2 = value(c, fn, opt, 1e8, 1e8, 0);
            double r10m = tp * (v2 - v1) / (v1 - v0 - (tp / 1e8) * (v2 - v0));
            near(c, k, r10m, 1e-4);
            near(c, new Key(fn, k.option(), "ISRC", r), (v2 - v0) * (r10m + 1e8) / (r10m * 1e8), 1e-4);
          } else {
            double g = tp / (v1 - v0);
            near(c, k, g, 1e-5);
            offset(c, new Key(fn, k.option(), "Offset", r), tp - g * v1, g);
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

  /** CalLfac: 19 steps at 1 V RMS and 0.1 V RMS, normalised at 1.1 kHz, then the K scans. */
  static void lfac(DmmCalibration c) throws Exception
  {
    double[] freq = { 1100, 1100, 1100, 1100, 1100, 100, 50, 20, 10, 8, 5, 3, 100, 50, 20, 10, 8, 5, 3 };
    double[] a = new double[19], m = new double[19];
    double gain = 1, offset = 0, lfGain = 1, lfOffset = 0;
    for (int i = 0; i < 19; i++) {
      boolean lf = i >= 3 && i <= 11;
      c.setBypassK2(lf);
      a[i] = i == 2 || i == 4 ? 0.1 : 1.0;
      m[i] = value(c, "ACVolts", "ACFilterLow", 1, a[i], freq[i]);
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
    near(c, new Key("ACFilter", "None", "K2", 2.0), k2, 2e-3);
    near(c, new Key("ACFilter", "None", "K1", 1.0), k1, 1e-2);
    near(c, new Key("ACFilter", "SlowFilter", "K4", 4.0), k4, 1e-2);
    c.setBypassK2(false);
  }

  @Test
  public void readingsFollowTheWorkingConstants() throws Exception
  {
    for (boolean revB : new boolean[] { false, true }) {
      DmmCalibration c = new DmmCalibration(revB);
      assertEquals(-7.5, c.measure("DCVolts", "DCExtProbeOff", 10, -7.5, 0).value, 1e-5);
      assertEquals(0.5, c.measure("ACVolts", "ACFilterLow", 1, 0.5, 3).value, 1e-5);
      assertEquals(0.5, c.measure("ACVolts", "ACFilterLow", 1, 0.5, 100e3).value, 1e-5);
      assertEquals(1.5e5, c.measure("2WireRes", "ResTestCurrentHigh", 1e6, 1.5e5, 0).value, 1);
      assertEquals(5e7, c.measure("2WireRes", "ResTestCurrentLow", 1e8, 5e7, 0).value, 5e3);
      Key k1 = new Key("ACFilter", "None", "K1", 1.0);
      c.set(k1, c.get(k1) * 1.2f);
      assertTrue(Math.abs(c.measure("ACVolts", "ACFilterLow", 1, 0.5, 3).value - 0.5) > 0.005);
      Key dac = new Key("ACVolts", "None", "DACCompensation", 1.0);
      c.set(dac, c.get(dac) + 1000);
      assertTrue(Math.abs(c.measure("ACVolts", "ACFilterLow", 1, 0.5, 100e3).value - 0.5) > 0.005);
    }
  }
}
