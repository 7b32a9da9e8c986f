package stub;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for the calibration bench: the calibrator, the reference DMM and the function generator,
 * each a VXI-11 instrument on its own loopback address with a portmapper, all wired to the DMM's
 * input node. The source that set the node last drives it; its standby or reset frees it.
 * <p>
 * Settings (system properties): stub.calibratorAddress (127.0.0.2), stub.refDmmAddress
 * (127.0.0.3), stub.funcGenAddress (127.0.0.4), vxi11.portmapPort (111, read by the program too),
 * stub.benchCalDate (the instruments' calibration date, 2025-01-15).
 */
public class Bench
{
  final Signal input;
  final String calDate = System.getProperty("stub.benchCalDate", "2025-01-15");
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

  /**
   * For tests: picks a free portmapper port, sets vxi11.portmapPort to it and vxi11.discover to the
   * three addresses, then starts the bench.
   */
  public static Bench startForTests(Signal input) throws IOException
  {
    InetAddress a = address("stub.calibratorAddress", "127.0.0.2");
    try (DatagramSocket s = new DatagramSocket(0, a)) {
      System.setProperty("vxi11.portmapPort", Integer.toString(s.getLocalPort()));
    }
    System.setProperty("vxi11.discover", a.getHostAddress() + ","
        + address("stub.refDmmAddress", "127.0.0.3").getHostAddress() + ","
        + address("stub.funcGenAddress", "127.0.0.4").getHostAddress());
    return start(input);
  }

  private static InetAddress address(String setting, String def) throws IOException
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
