package stub;

import ex.spec.DmmErrors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DMM's calibration store and its analog front end. The store holds the working
 * constants and eight stored sets (constants, cal date, due date), filled from the factory set in
 * factory-constants.csv for the hardware revision. The front end turns the true input into raw
 * counts (sig, ref, zero, senseLo) through its actual parameters, which are the factory constants
 * of the revision, and the counts into a reading through the working constants, with the formulas
 * the calibration routines invert. A calibration run therefore recovers the factory constants, and
 * a module whose working constants differ from them reads its input wrongly.
 * <p>
 * Counts give the ratio {@code v = (sig - zero) / (ref * G - zero)} (4-wire: sig - senseLo), G
 * being the GMUX gain of the range's gmux input. From v:
 * <ul>
 * <li>DC volts and amps: {@code x = g * (v - v0)}, g the positive or negative gain by the sign of
 * v - v0, {@code v0 = -offset / positiveGain};</li>
 * <li>AC volts and amps: {@code x = (gain * v + offset) / H(f)}, H the low frequency response
 * {@code fa(K1) fa(K2) fc(K4)} (times fa(K2) again with K2 bypassed), with
 * {@code fa(K, f) = sqrt(K²f² + 1) / (K f)} and {@code fc(K4, f) = (16 + K4 f²) / (15 + K4 f²)};
 * the AC volts front end also has a response {@code 1 + 1.5e-6 (dac - dac*) (f / 35250 Hz)²}
 * that the DAC compensation constant dac trims;</li>
 * <li>ohms: {@code R = gain * v + offset}; rev A 2-wire 10 and 100 MOhm read the voltage
 * {@code V = gain * v + offset} with the DC volts 10 V no-probe constants, and
 * {@code R = V * R10M / (ISRC * R10M - V)} (a current source ISRC into R parallel to R10M).</li>
 * </ul>
 */
public class DmmCalibration
{
  /** A constant's key: calibration function, option and item (enum names without prefix), range. */
  record Key(String function, String option, String item, double range)
  { }

  /** One constant set: the constants, the cal date and the due date (year, month 1-12, day). */
  static class CalSet
  {
    final Map<Key, Float> values = new HashMap<Key, Float>();
    int[] date;
    int[] due;

    CalSet copy()
    {
      CalSet c = new CalSet();
      c.values.putAll(values);
      c.date = date.clone();
      c.due = due.clone();
      return c;
    }
  }

  /** One conversion: the reading in the function's units and the counts it came from. */
  public static class Reading
  {
    public final double value;
    public final int sig;
    public final int ref;
    public final int zero;
    public final int senseLo;

    Reading(double value, int sig, int ref, int zero, int senseLo)
    {
      this.value = value;
      this.sig = sig;
      this.ref = ref;
      this.zero = zero;
      this.senseLo = senseLo;
    }
  }

  public static final int SETS = 8;
  static final int REF = 10000000;
  static final int ZERO = 1200;
  static final double DAC_SLOPE = 1.5e-6;
  static final double DAC_FREQUENCY = 35250.0;

  private final boolean revB;
  /** The front end's actual parameters. */
  final Map<Key, Double> actual = new HashMap<Key, Double>();
  private final CalSet factory = new CalSet();
  private final CalSet[] stored = new CalSet[SETS];
  private CalSet working;
  private boolean bypassK2 = false;

  public DmmCalibration(boolean revB)
  {
    this.revB = revB;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        DmmCalibration.class.getResourceAsStream("factory-constants.csv"), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] f = line.split(",");
        if (line.startsWith("#") || !f[0].contains(revB ? "B" : "A"))
          continue;
        if (f[3].equals("Date") || f[3].equals("DueDate")) {
          LocalDate d = LocalDate.parse(f[5]);
          int[] ymd = { d.getYear(), d.getMonthValue(), d.getDayOfMonth() };
          if (f[3].equals("Date"))
            factory.date = ymd;
          else
            factory.due = ymd;
          continue;
        }
        Key k = new Key(f[1], f[2], f[3], Double.parseDouble(f[4]));
        actual.put(k, Double.valueOf(f[5]));
        factory.values.put(k, Float.valueOf(f[5]));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (int i = 0; i < SETS; i++)
      stored[i] = factory.copy();
    working = factory.copy();
  }

  public boolean handles(String op)
  {
    switch (op) {
    case "dmmGetCalData":
    case "dmmGetCalDate":
    case "dmmGetCalDueDate":
    case "dmmSetCalData":
    case "dmmSetCalDate":
    case "dmmSetCalDueDate":
    case "dmmLoadCalData":
    case "dmmSaveCalData":
    case "dmmSetLowFreqACCalBypassK2":
      return true;
    default:
      return false;
    }
  }

  /** Hardware state back to power-on; the constants stay. */
  public synchronized void reset()
  {
    bypassK2 = false;
  }

  // ---- the store ----

  synchronized float get(Key k) throws Module.Fault
  {
    Float v = working.values.get(k);
    if (v == null)
      throw new Module.Fault(DmmErrors.FWDMM_E_CAL_BAD_REQUEST);
    return v;
  }

  synchronized void set(Key k, float value) throws Module.Fault
  {
    get(k);
    working.values.put(k, value);
  }

  synchronized int[] date(boolean due)
  {
    return (due ? working.due : working.date).clone();
  }

  synchronized void setDate(boolean due, int year, int month, int day) throws Module.Fault
  {
    try {
      LocalDate.of(year, month, day);
    } catch (DateTimeException e) {
      throw new Module.Fault(DmmErrors.FWDMM_E_CAL_BAD_REQUEST);
    }
    int[] ymd = { year, month, day };
    if (due)
      working.due = ymd;
    else
      working.date = ymd;
  }

  synchronized void load(int set) throws Module.Fault
  {
    working = stored[checkSet(set)].copy();
  }

  synchronized void save(int set) throws Module.Fault
  {
    stored[checkSet(set)] = working.copy();
  }

  synchronized void setBypassK2(boolean on)
  {
    bypassK2 = on;
  }

  private static int checkSet(int set) throws Module.Fault
  {
    if (set < 0 || set >= SETS)
      throw new Module.Fault(DmmErrors.FWDMM_E_CAL_INVALID_DATA_SET);
    return set;
  }

  // ---- the front end ----

  /**
   * One conversion of the true input (V, A or Ohm; RMS and Hz for AC) on a measurement function,
   * option and range (names of the ex.spec function and option enums without prefix, the range's
   * value). Other functions than DC/AC volts and amps and 2/4-wire ohms answer an error code.
   */
  public synchronized Reading measure(String function, String option, double range, double input,
      double frequency) throws Module.Fault
  {
    switch (function) {
    case "DCVolts":
    case "DCCurrent": {
      String opt = function.equals("DCCurrent") ? "None"
          : option.equals("DCExtProbeOn") ? "ExternalProbe" : "NoProbe";
      Key pos = new Key(function, opt, "PositiveGain", range);
      Key neg = new Key(function, opt, "NegativeGain", range);
      Key off = new Key(function, opt, "Offset", range);
      double v0 = -actual(off) / actual(pos);
      double v = v0 + input / actual(input >= 0 ? pos : neg);
      return counts(function, option, range, v, x -> {
        double w0 = -get(off) / get(pos);
        return (x >= w0 ? get(pos) : get(neg)) * (x - w0);
      });
    }
    case "ACVolts":
    case "ACCurrent": {
      Key gain = new Key(function, "None", "Gain", range);
      Key off = new Key(function, "None", "Offset", range);
      double a = input * response(true, option, frequency);
      if (function.equals("ACVolts"))
        a *= 1 + DAC_SLOPE * (get(new Key(function, "None", "DACCompensation", range))
            - actual(new Key(function, "None", "DACCompensation", range)))
            * Math.pow(frequency / DAC_FREQUENCY, 2);
      double v = (a - actual(off)) / actual(gain);
      return counts(function, option, range, v, x -> (get(gain) * x + get(off)) / response(false, option, frequency));
    }
    case "2WireRes":
    case "4WireRes": {
      if (!revB && function.equals("2WireRes") && range >= 1e7) {
        Key r10m = new Key(function, "LowTestCurrent", "R10M", 1e7);
        Key isrc = new Key(function, "LowTestCurrent", "ISRC", 1e7);
        double volts = actual(isrc) / (1 / input + 1 / actual(r10m));
        Key pos = new Key("DCVolts", "NoProbe", "PositiveGain", 10.0);
        Key off = new Key("DCVolts", "NoProbe", "Offset", 10.0);
        double v = (volts - actual(off)) / actual(pos);
        return counts(function, option, range, v, x -> {
          double u = get(pos) * x + get(off);
          return u * get(r10m) / (get(isrc) * get(r10m) - u);
        });
      }
      String opt = option.equals("ResTestCurrentHigh") ? "HighTestCurrent" : "LowTestCurrent";
      if (!working.values.containsKey(new Key(function, opt, "Gain", range)))
        opt = "LowTestCurrent";
      Key gain = new Key(function, opt, "Gain", range);
      Key off = new Key(function, opt, "Offset", range);
      double v = (input - actual(off)) / actual(gain);
      return counts(function, option, range, v, x -> get(gain) * x + get(off));
    }
    default:
      throw new Module.Fault(DmmErrors.FWDMM_E_UNKNOWN_FUNCTION);
    }
  }

  interface Conversion
  {
    double apply(double v) throws Module.Fault;
  }

  /** Counts for the ratio v with the actual gmux gain, and the reading from them. */
  private Reading counts(String function, String option, double range, double v, Conversion c)
      throws Module.Fault
  {
    Key gmux = new Key("GMUX", "None", "Gain", gmuxRange(function, option, range));
    int sig = ZERO + (int)Math.rint(v * (REF * actual(gmux) - ZERO));
    return new Reading(c.apply((sig - ZERO) / (REF * get(gmux) - ZERO)), sig, REF, ZERO, ZERO);
  }

  /** The gmux input a range uses: 1 on rev B; 100, 10 or 1 on rev A. */
  double gmuxRange(String function, String option, double range)
  {
    if (revB)
      return 1;
    switch (function) {
    case "DCVolts":
      return range == 0.1 ? 100 : range == 1 || range == 100 ? 10 : 1;
    case "DCCurrent":
      return range == 0.1 || range == 3 ? 10 : 100;
    case "2WireRes":
    case "4WireRes":
      return range == 100 ? 100
          : range == 1000 || (range <= 1e5 && !option.equals("ResTestCurrentHigh")) ? 10 : 1;
    default:
      return 1;
    }
  }

  /** The low frequency response H(f), of the front end (actual) or as the working constants say. */
  private double response(boolean actual, String option, double f) throws Module.Fault
  {
    if (f <= 0)
      return 1;
    String filter = option.equals("ACFilterLow") ? "SlowFilter"
        : option.equals("ACFilterMedium") ? "MediumFilter" : "FastFilter";
    double k1 = k(actual, new Key("ACFilter", "None", "K1", 1.0));
    double k2 = k(actual, new Key("ACFilter", "None", "K2", 2.0));
    double k4 = k(actual, new Key("ACFilter", filter, "K4", 4.0));
    double h = fa(k1, f) * fa(k2, f) * (16 + k4 * f * f) / (15 + k4 * f * f);
    return bypassK2 ? h * fa(k2, f) : h;
  }

  private double k(boolean actual, Key k) throws Module.Fault
  {
    return actual ? actual(k) : get(k);
  }

  private static double fa(double k, double f)
  {
    return Math.sqrt(k * k * f * f + 1) / (k * f);
  }

  double actual(Key k) throws Module.Fault
  {
    Double v = actual.get(k);
    if (v == null)
      throw new Module.Fault(DmmErrors.FWDMM_E_INVALID_RANGE);
    return v;
  }
}
