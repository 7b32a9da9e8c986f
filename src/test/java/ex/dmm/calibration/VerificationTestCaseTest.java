package ex.dmm.calibration;

import static org.junit.Assert.*;

import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;

import org.junit.After;
import org.junit.Test;

/** The specification limits of verification points, per hardware revision and interval. */
public class VerificationTestCaseTest
{
  static final VTEXDmmHardwareRevisionEnum A = VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;
  static final VTEXDmmHardwareRevisionEnum B = VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB;

  @After
  public void restore()
  {
    // The revision and the spec choice are static, so they are reset for the next test.
    DmmCore.hwrev = null;
    CalFunction.isNormalSpecUsed = false;
  }

  /** The half-width of the point's limits when the reading and the reference are its magnitude. */
  static double limit(VerificationTestCase c)
  {
    // The tester exists only to build a reading; its reading and the reference both equal the
    // magnitude.
    c.finish(new VerificationTester(null, null, null, null).new VerificationReading(c.magnitude, 0, 0, 0),
        c.magnitude);
    return c.maximum - c.reference;
  }

  /** Rev A, rev B for a year (VerifyYear) and rev B for 24 hours (Verification, Verify24). */
  @Test
  public void limitsFollowTheRevisionAndTheInterval() throws Exception
  {
    String[] points = { "2-Wire Ohms,High Current,10 kOhm,1900,0",
        "AC Volts,Low Filter,10 V,5,20", "Period,Fast Gate,1 s,1,1000",
        "2-Wire Ohms,Low Current,10 Ohm,10,0", "2-Wire Ohms,Low Current,100 Ohm,100,0" };
    double[][] limits = { { 1.09, 1.1564, 1.107 }, // |ref| k1 + range k2; rev B 2-wire adds 1 ohm
        { 6e-3, 6e-3, 6e-3 }, // on the 20 Hz band edge the tighter band
        { 9e-8, 9e-8, 9e-8 }, // ppm of the period
        { 0, 1.00324, 1.00276 }, // rev A has no 10 ohm range
        { 0.16, 1.0102, 1.0076 } }; // the 1 ohm also with the low test current
    for (int p = 0; p < points.length; p++)
      for (int i = 0; i < 3; i++) {
        // i = 0 is rev A; i = 1 is rev B with the normal spec (the year); i = 2 is rev B for 24
        // hours.
        DmmCore.hwrev = i == 0 ? A : B;
        CalFunction.isNormalSpecUsed = i == 1;
        VerificationTestCase c = VerificationTestCase.fromStrings(points[p].split(","));
        // Relative tolerance of 1e-6; where a limit is 0 it must be exactly 0.
        assertEquals(points[p] + " " + i, limits[p][i], limit(c), limits[p][i] * 1e-6);
      }
  }

  /** Each default point has a limit on the revisions it is for, so it can pass off the reference. */
  @Test
  public void everyDefaultPointHasALimit() throws Exception
  {
    for (int i = 0; i < 3; i++) {
      DmmCore.hwrev = i == 0 ? A : B;
      CalFunction.isNormalSpecUsed = i == 1;
      // Rev A uses the OHM table; rev B uses OHMRevB.
      for (String table : new String[] { "DCV", "DCI", "ACV", "ACI", i == 0 ? "OHM" : "OHMRevB", "Simple" })
        for (VerificationTestCase c : VerificationTestCase.loadDefaults(table))
          assertTrue(table + " " + c.range + " " + i, limit(c) > 0);
    }
  }
}
