package stub;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the bench reference DMM (VXI-11). Commands (besides those of {@link Vxi11Server}):
 * *RST, FUNC DCV|ACV|DCI|ACI|OHMS|FRES|FREQ|PER, SAMP:COUN n, TRIG:COUN n, FILT ON|OFF, RANG r,
 * RANG:AUTO ON, READ?. SAMP:COUN, TRIG:COUN, FILT and RANG are accepted (arguments checked) but
 * change no reading. READ? reads the DMM input node once in the function set: the node's level
 * when its kind fits the function (volts, amps, ohms; AC is RMS), its frequency or period for an
 * AC node, else what a meter shows for it (0, or overload 9.9E37 for ohms and period).
 */
public class BenchDmm extends Vxi11Server
{
  static final String OVERLOAD = "9.9E37";

  private final Bench bench;
  private String function = "DCV";

  BenchDmm(Bench bench, InetAddress address, int portmapPort) throws IOException
  {
    super("Reference DMM", address, portmapPort);
    this.bench = bench;
  }

  protected String command(String header, String arg) throws Module.Fault
  {
    switch (header) {
    case "*RST":
      function = "DCV";
      return null;
    case "FUNC":
      if (arg == null || !arg.matches("DCV|ACV|DCI|ACI|OHMS|FRES|FREQ|PER"))
        throw new Module.Fault(E_PARAMETER);
      function = arg;
      return null;
    case "SAMP:COUN":
    case "TRIG:COUN":
      number(arg, 1, 50000);
      return null;
    case "FILT":
      onOff(arg);
      return null;
    case "RANG":
      number(arg, 1e-9, 1.2e9);
      return null;
    case "RANG:AUTO":
      if (!onOff(arg))
        throw new Module.Fault(E_PARAMETER);
      return null;
    case "READ?":
      return read();
    default:
      throw new Module.Fault(E_SYNTAX);
    }
  }

  /** One reading of the node in the function set. */
  private String read()
  {
    Signal input = bench.input;
    Signal.Kind kind = input.kind();
    boolean ac = kind == Signal.Kind.ACV || kind == Signal.Kind.ACI;
    switch (function) {
    case "FREQ":
      return Double.toString(ac ? input.frequency() : 0.0);
    case "PER":
      return ac && input.frequency() > 0 ? Double.toString(1.0 / input.frequency()) : OVERLOAD;
    case "OHMS":
    case "FRES":
      return kind == Signal.Kind.OHMS ? Double.toString(input.level()) : OVERLOAD;
    default:
      return kind.name().equals(function) ? Double.toString(input.level()) : "0.0";
    }
  }
}
