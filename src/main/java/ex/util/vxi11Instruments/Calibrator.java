package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import java.io.IOException;

/**
 * The bench calibrator over VXI-11. Each output command puts the output on (operate); STBY turns it
 * off, *RST also clears sense, compensation and boost. AC levels are RMS.
 */
public class Calibrator extends Vxi11Device
{
  public Calibrator(String host) throws IOException
  {
    super(host);
  }

  public void setDCV(double volts) throws IOException
  {
    // Numbers are sent as Java's double text, for example 10.0 or 1.0E-4.
    write("OUT:DCV " + volts);
  }

  public void setDCI(double amps) throws IOException
  {
    write("OUT:DCI " + amps);
  }

  public void setACV(double volts, double hz) throws IOException
  {
    write("OUT:ACV " + volts + "," + hz);
  }

  public void setACI(double amps, double hz) throws IOException
  {
    write("OUT:ACI " + amps + "," + hz);
  }

  /** Presents a resistance and returns the one actually presented, in ohms. */
  public double setR(double ohms) throws IOException
  {
    write("OUT:RES " + ohms);
    // The value read back, not the one asked for, is what the DUT reading should be compared to.
    return Double.parseDouble(query("OUT:RES?"));
  }

  /** Remote (external) sense on or off. */
  public void setExtSense(boolean on) throws IOException
  {
    write("OUT:SENS " + (on ? "ON" : "OFF"));
  }

  /** Two-wire lead resistance compensation on or off. */
  public void setRComp(boolean on) throws IOException
  {
    write("OUT:RCOM " + (on ? "ON" : "OFF"));
  }

  /**
   * Sets the stimulus for a DUT function and returns the reading the DUT should show in its units:
   * V, A, the ohms presented, Hz, or s for period. For frequency and period, magnitude is the AC
   * voltage at hz.
   */
  public double setOutput(DmmConstants.VTEXDmmFunctionEnum f, double magnitude, double hz)
      throws IOException
  {
    switch (f) {
    case VTEXDmmFunctionDCVolts:
      setDCV(magnitude);
      return magnitude;
    case VTEXDmmFunctionACVolts:
      setACV(magnitude, hz);
      return magnitude;
    case VTEXDmmFunctionDCCurrent:
      setDCI(magnitude);
      return magnitude;
    case VTEXDmmFunctionACCurrent:
      setACI(magnitude, hz);
      return magnitude;
    case VTEXDmmFunction2WireRes:
    case VTEXDmmFunction4WireRes:
      return setR(magnitude);
    case VTEXDmmFunctionFreq:
      // Frequency and period both use an AC voltage as the stimulus; only the expected reading
      // differs.
      setACV(magnitude, hz);
      return hz;
    case VTEXDmmFunctionPeriod:
      setACV(magnitude, hz);
      // Period is the inverse of the frequency: 1000 Hz gives 0.001 s, and an hz of 0 gives
      // Infinity.
      return 1.0 / hz;
    default:
      // Temperature has no stimulus here and ends in this branch.
      throw new IllegalArgumentException("The calibrator has no output for " + f);
    }
  }

  /** Output off, all settings to their defaults. */
  public void reset() throws IOException
  {
    write("*RST");
  }

  /** Output off, settings kept. */
  public void standby() throws IOException
  {
    write("STBY");
  }

  /** Enables the boost amplifier, needed for high AC volt-hertz products. */
  public void requireBoost() throws IOException
  {
    write("OUT:BOOS ON");
  }
}
