package stub;

/**
 * Stand-in: the node at the stand-in DMM's input. A bench source (calibrator or function generator)
 * that is on drives it; otherwise it holds the DC level of the setting stub.input (volts, default
 * 1.0). The setting stub.inputOffset adds to every level the DMM (not the reference DMM) sees,
 * which makes a disturbed module.
 */
public class Signal
{
  /** What drives the node: DC or AC volts, DC or AC amps, or a resistance in ohms. */
  public enum Kind { DCV, ACV, DCI, ACI, OHMS }

  private Kind kind = null;
  private double level = 0.0;
  private double frequency = 0.0;

  /** A source drives the node. For AC, level is RMS and frequency in Hz. */
  public synchronized void set(Kind kind, double level, double frequency)
  {
    this.kind = kind;
    this.level = level;
    this.frequency = frequency;
  }

  /** The source is off or in standby. */
  public synchronized void off()
  {
    kind = null;
  }

  public synchronized Kind kind()
  {
    return kind == null ? Kind.DCV : kind;
  }

  /** The level at the node, in the kind's units. */
  public synchronized double level()
  {
    return kind == null ? Double.parseDouble(System.getProperty("stub.input", "1.0")) : level;
  }

  /** The level the stand-in DMM sees: the node's plus the setting stub.inputOffset. */
  public double dutLevel()
  {
    return level() + Double.parseDouble(System.getProperty("stub.inputOffset", "0.0"));
  }

  public synchronized double frequency()
  {
    return kind == null ? 0.0 : frequency;
  }
}
