package stub;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the calibration bench: the calibrator, the reference DMM and the function generator,
 * each a VXI-11 instrument on its own loopback address with a portmapper, all wired to the DMM's
 * input node. The source that set the node last drives it; its standby or reset frees it.
 * <p>
 * Settings (system properties): stub.calibratorAddress (127.0.0.2), stub.refDmmAddress
 * (127.0.0.3), stub.funcGenAddress (127.0.0.4), vxi11.portmapPort (111, read by the program too).
 */
public class Bench
{
  final Signal input;
  /** The instruments' calibration date. */
  static final String CAL_DATE = "2025-01-15";
  private int port;
  private Object driver = null;
  private final Vxi11Server[] instruments = new Vxi11Server[3];

  private Bench(Signal input)
  {
    this.input = input;
  }

  /** Starts the three instruments on their addresses, driving input. */
  public static Bench start(Signal input) throws IOException
  {
    Bench bench = new Bench(input);
    int port = bench.port = Integer.getInteger("vxi11.portmapPort", 111);
    try {
      bench.instruments[0] = new BenchCalibrator(bench, address("stub.calibratorAddress", "127.0.0.2"), port);
      bench.instruments[1] = new BenchDmm(bench, address("stub.refDmmAddress", "127.0.0.3"), port);
      bench.instruments[2] = new BenchFuncGen(bench, address("stub.funcGenAddress", "127.0.0.4"), port);
    } catch (IOException e) {
      bench.stop();
      throw e;
    }
    return bench;
  }

  public static InetAddress address(String setting, String def) throws IOException
  {
    return InetAddress.getByName(System.getProperty(setting, def));
  }

  public void stop()
  {
    for (Vxi11Server s : instruments)
      if (s != null)
        s.stop();
  }

  public String toString()
  {
    return "calibrator " + instruments[0].address.getHostAddress() + ", reference DMM "
        + instruments[1].address.getHostAddress() + ", function generator "
        + instruments[2].address.getHostAddress() + ", portmapper port " + port;
  }

  /** source now drives the input. */
  synchronized void drive(Object source, Signal.Kind kind, double level, double hz)
  {
    driver = source;
    input.set(kind, level, hz);
  }

  /** source stops driving the input, if it was. */
  synchronized void release(Object source)
  {
    if (driver == source) {
      driver = null;
      input.off();
    }
  }
}
