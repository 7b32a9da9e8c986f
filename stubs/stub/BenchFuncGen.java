package stub;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the bench function generator (VXI-11). Commands: *IDN?, CAL:DATE?,
 * APPL:SIN hz,amplitude (amplitude in volts peak, 0..10; hz 0.001..2e7): a sine that drives the
 * DMM input as AC volts of RMS amplitude/sqrt(2).
 */
public class BenchFuncGen extends Vxi11Server
{
  private final Bench bench;

  BenchFuncGen(Bench bench, InetAddress address, int portmapPort) throws IOException
  {
    super(address, portmapPort);
    this.bench = bench;
  }

  protected String command(String header, String arg) throws Module.Fault
  {
    switch (header) {
    case "*IDN?":
      return identity("Function Generator");
    case "CAL:DATE?":
      return bench.calDate;
    case "APPL:SIN": {
      String[] p = arg == null ? new String[0] : arg.split(",");
      if (p.length != 2)
        throw new Module.Fault(E_PARAMETER);
      double hz = number(p[0], 0.001, 2e7);
      bench.drive(this, Signal.Kind.ACV, number(p[1], 0, 10) / Math.sqrt(2), hz);
      return null;
    }
    default:
      throw new Module.Fault(E_SYNTAX);
    }
  }
}
