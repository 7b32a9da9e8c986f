package stub;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the bench function generator (VXI-11). Commands (besides those of
 * {@link Vxi11Server}): APPL:SIN hz,amplitude (amplitude in volts peak, 0..10; hz 0.001..2e7): a
 * sine that drives the DMM input as AC volts of RMS amplitude/sqrt(2).
 */
public class BenchFuncGen extends Vxi11Server
{
  private final Bench bench;

  BenchFuncGen(Bench bench, InetAddress address, int portmapPort) throws IOException
  {
    super("Function Generator", address, portmapPort);
    this.bench = bench;
  }

  protected String command(String header, String arg) throws Module.Fault
  {
    switch (header) {
    case "APPL:SIN": {
      double[] v = pair(arg, 0.001, 2e7, 0, 10);
      bench.drive(this, Signal.Kind.ACV, v[1] / Math.sqrt(2), v[0]);
      return null;
    }
    default:
      throw new Module.Fault(E_SYNTAX);
    }
  }
}
