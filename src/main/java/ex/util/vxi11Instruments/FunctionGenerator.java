package ex.util.vxi11Instruments;

import java.io.IOException;

/**
 * The bench function generator over VXI-11.
 */
public class FunctionGenerator extends Vxi11Device
{
  public FunctionGenerator(String host) throws IOException
  {
    super(host);
  }

  /** Outputs a sine wave; the amplitude is in volts peak (1.414 gives 1 V RMS). */
  public void setSine(double amplitude, double hz) throws IOException
  {
    // The command takes the frequency first, then the amplitude.
    write("APPL:SIN " + hz + "," + amplitude);
  }
}
