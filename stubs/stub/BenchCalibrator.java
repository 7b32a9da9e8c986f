package stub;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the bench calibrator (VXI-11). Commands (besides those of {@link Vxi11Server}):
 * *RST, STBY, OUT:DCV v, OUT:DCI a, OUT:ACV v,hz, OUT:ACI a,hz (RMS), OUT:RES ohms, OUT:RES?,
 * OUT:SENS ON|OFF, OUT:RCOM ON|OFF (accepted; they change no output), OUT:BOOS ON|OFF. An output
 * command drives the DMM input. AC volts above 2e6 V*Hz need the boost amplifier.
 */
public class BenchCalibrator extends Vxi11Server
{
  private final Bench bench;
  /** The output now on, null in standby. */
  private Signal.Kind output = null;
  private double resistance = 0.0;
  private boolean boost = false;

  BenchCalibrator(Bench bench, InetAddress address, int portmapPort) throws IOException
  {
    super("Calibrator", address, portmapPort);
    this.bench = bench;
  }

  protected String command(String header, String arg) throws Module.Fault
  {
    switch (header) {
    case "*RST":
      boost = false;
      resistance = 0.0;
      standby();
      return null;
    case "STBY":
      standby();
      return null;
    case "OUT:DCV":
      out(Signal.Kind.DCV, number(arg, -1020, 1020), 0.0);
      return null;
    case "OUT:DCI":
      out(Signal.Kind.DCI, number(arg, -20.5, 20.5), 0.0);
      return null;
    case "OUT:ACV": {
      double[] v = pair(arg, 0, 1020, 10, 1e6);
      if (v[0] * v[1] > (boost ? 1e8 : 2e6))
        throw new Module.Fault(E_PARAMETER);
      out(Signal.Kind.ACV, v[0], v[1]);
      return null;
    }
    case "OUT:ACI": {
      double[] v = pair(arg, 0, 20.5, 10, 1e4);
      out(Signal.Kind.ACI, v[0], v[1]);
      return null;
    }
    case "OUT:RES":
      resistance = number(arg, 0, 1.1e8);
      out(Signal.Kind.OHMS, resistance, 0.0);
      return null;
    case "OUT:RES?":
      if (output != Signal.Kind.OHMS)
        throw new Module.Fault(E_PARAMETER);
      return Double.toString(resistance);
    case "OUT:SENS":
    case "OUT:RCOM":
      onOff(arg);
      return null;
    case "OUT:BOOS":
      boost = onOff(arg);
      return null;
    default:
      throw new Module.Fault(E_SYNTAX);
    }
  }

  private void out(Signal.Kind kind, double level, double hz)
  {
    output = kind;
    bench.drive(this, kind, level, hz);
  }

  private void standby()
  {
    output = null;
    bench.release(this);
  }
}
