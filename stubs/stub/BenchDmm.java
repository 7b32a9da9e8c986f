package stub;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the bench reference DMM (VXI-11). Commands: *IDN?, CAL:DATE?, *RST,
 * FUNC DCV|ACV|DCI|ACI|OHMS|FRES|FREQ|PER, SAMP:COUN n, TRIG:COUN n, FILT ON|OFF, RANG r,
 * RANG:AUTO ON, READ?. READ? measures the DMM input node in the function set: the node's level
 * when its kind fits the function (volts, amps, ohms; AC is RMS), its frequency or period for an
 * AC node, else what a meter shows for it (0, or overload 9.9E37 for ohms and period).
 */
public class BenchDmm extends Vxi11Server
{
  static final String OVERLOAD = "9.9E37";

  private final Bench bench;
  private String function = "DCV";
  private double range = 0.0;
  private int samples = 1;
  private int triggers = 1;
  private boolean filter = false;

  BenchDmm(Bench bench, InetAddress address, int portmapPort) throws IOException
  {
    super(address, portmapPort);
    this.bench = bench;
  }

  protected String command(String header, String arg) throws Module.Fault
  {
    switch (header) {
    case "*IDN?":
      return identity("Reference DMM");
    case "CAL:DATE?":
      return bench.calDate;
    case "*RST":
      function = "DCV";
      range = 0.0;
      samples = triggers = 1;
      filter = false;
      return null;
    case "FUNC":
      if (arg == null || !arg.matches("DCV|ACV|DCI|ACI|OHMS|FRES|FREQ|PER"))
        throw new Module.Fault(E_PARAMETER);
      function = arg;
      return null;
    case "SAMP:COUN":
      samples = (int)number(arg, 1, 50000);
      return null;
    case "TRIG:COUN":
      triggers = (int)number(arg, 1, 50000);
      return null;
    case "FILT":
      filter = onOff(arg);
      return null;
    case "RANG":
      range = number(arg, 1e-9, 1.2e9);
      return null;
    case "RANG:AUTO":
      if (!onOff(arg))
        throw new Module.Fault(E_PARAMETER);
      range = 0.0;
      return null;
    case "READ?":
      return read();
    default:
      throw new Module.Fault(E_SYNTAX);
    }
  }

  /** The mean of samples x triggers readings of the (steady) node. */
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
