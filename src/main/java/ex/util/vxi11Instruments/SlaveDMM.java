package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import java.io.IOException;

/**
 * The reference DMM over VXI-11. Each {@link #read()} returns the mean of its readings in the
 * function's units.
 */
public class SlaveDMM extends Vxi11Device
{
  /** Measurement functions, with their command words. */
  public enum DMMFunction
  {
    DmmFunctionDcv("DCV"), DmmFunctionAcv("ACV"), DmmFunctionDci("DCI"), DmmFunctionAci("ACI"),
    DmmFunction2WireRes("OHMS"), DmmFunction4WireRes("FRES"), DmmFunctionFreq("FREQ"),
    DmmFunctionPeriod("PER");

    final String word;

    DMMFunction(String word)
    {
      this.word = word;
    }
  }

  public SlaveDMM(String host) throws IOException
  {
    super(host);
  }

  /** Back to its defaults: DC volts, auto range, one reading, no filter. */
  public void reset() throws IOException
  {
    write("*RST");
  }

  /**
   * The function is written before the counts.
   */
  public void setup(DMMFunction function, int readings, int triggers) throws IOException
  {
    setFunction(function);
    setNumReadings(readings, triggers);
  }

  public void setFunction(DMMFunction function) throws IOException
  {
    write("FUNC " + function.word);
  }

  /** The function that measures what the DUT measures in f. */
  public void setFunction(DmmConstants.VTEXDmmFunctionEnum f) throws IOException
  {
    // Temperature has no counterpart on the reference DMM and throws.
    switch (f) {
    case VTEXDmmFunctionDCVolts:
      setFunction(DMMFunction.DmmFunctionDcv);
      break;
    case VTEXDmmFunctionACVolts:
      setFunction(DMMFunction.DmmFunctionAcv);
      break;
    case VTEXDmmFunctionDCCurrent:
      setFunction(DMMFunction.DmmFunctionDci);
      break;
    case VTEXDmmFunctionACCurrent:
      setFunction(DMMFunction.DmmFunctionAci);
      break;
    case VTEXDmmFunction2WireRes:
      setFunction(DMMFunction.DmmFunction2WireRes);
      break;
    case VTEXDmmFunction4WireRes:
      setFunction(DMMFunction.DmmFunction4WireRes);
      break;
    case VTEXDmmFunctionFreq:
      setFunction(DMMFunction.DmmFunctionFreq);
      break;
    case VTEXDmmFunctionPeriod:
      setFunction(DMMFunction.DmmFunctionPeriod);
      break;
    default:
      throw new IllegalArgumentException("The reference DMM has no function for " + f);
    }
  }

  /** Each read averages readings samples per trigger over triggers triggers. */
  public void setNumReadings(int readings, int triggers) throws IOException
  {
    // For example, readings 5 and triggers 2 make each read average 10 samples.
    write("SAMP:COUN " + readings);
    write("TRIG:COUN " + triggers);
  }

  public void setLevelFiltering(boolean on) throws IOException
  {
    write("FILT " + (on ? "ON" : "OFF"));
  }

  /** The range for magnitude (its sign ignored); 0 selects auto range. */
  public void setRange(double magnitude) throws IOException
  {
    // -10 sends "RANG 10.0". 0 turns on auto range instead of asking for a zero range.
    write(magnitude == 0 ? "RANG:AUTO ON" : "RANG " + Math.abs(magnitude));
  }

  public double read() throws IOException
  {
    // The reply must be a single number; anything else makes parseDouble throw
    // NumberFormatException.
    return Double.parseDouble(query("READ?"));
  }
}
