package stub;

import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum.*;
import static ex.spec.DmmErrors.*;

import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;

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
 * constants and eight stored sets (constants, cal date, due date), all filled from the factory
 * set in factory-constants.csv for the hardware revision. The front end turns the true input into
 * raw counts (sig, ref, zero, senseLo) through its actual parameters, which are the factory
 * constants of its revision, and the counts into a reading through the working constants, with
 * the formulas that the calibration routines invert. A calibration run therefore recovers the
 * factory constants, and a module whose working constants differ from them misreads its input.
 * <p>
 * Counts give the ratio {@code v = (sig - zero) / (ref * G - zero)} (4-wire: sig - senseLo), G
 * being the GMUX gain of the range's gmux input. From v:
 * <ul>
 * <li>DC volts and amps: {@code x = g * (v - v0)}, g the positive or negative gain by the sign of
 * v - v0, {@code v0 = -offset / positiveGain};</li>
 * <li>AC volts and amps: {@code x = (gain * v + offset) * H(f)}, H the low frequency response
 * {@code fa(K1) fa(K2) fc(K4)} (without fa(K2) while K2 is bypassed) by which the front end's
 * roll-off divides the input, with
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
  /** A constant's key: calibration function, option, item and range. */
  record Key(VTEXDmmCalibrationFunctionEnum function, VTEXDmmCalibrationFunctionOptionEnum option,
      VTEXDmmCalibrationItemEnum item, double range)
  { }

  /** A key by its enum constants' names without their common prefix, as the data file has them. */
  static Key key(String function, String option, String item, double range)
  {
    return new Key(VTEXDmmCalibrationFunctionEnum.valueOf("VTEXDmmCalibrationFunction" + function),
        VTEXDmmCalibrationFunctionOptionEnum.valueOf("VTEXDmmCalibrationFunctionOption" + option),
        VTEXDmmCalibrationItemEnum.valueOf("VTEXDmmCalibrationItem" + item), range);
  }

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
  private final CalSet[] stored = new CalSet[SETS];
  private CalSet working = new CalSet();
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
        Key k = key(f[1], f[2], f[3], Double.parseDouble(f[4]));
        if (k.item() == VTEXDmmCalibrationItemDate || k.item() == VTEXDmmCalibrationItemDueDate) {
          LocalDate d = LocalDate.parse(f[5]);
          int[] ymd = { d.getYear(), d.getMonthValue(), d.getDayOfMonth() };
          if (k.item() == VTEXDmmCalibrationItemDate)
            working.date = ymd;
          else
            working.due = ymd;
        } else {
          actual.put(k, Double.valueOf(f[5]));
          working.values.put(k, Float.valueOf(f[5]));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (int i = 0; i < SETS; i++)
      stored[i] = working.copy();
  }

  /** Whether an operation is one of the calibration store's (their names start with dmm). */
  public boolean handles(String op)
  {
    return op.startsWith("dmm");
  }

  /** Answers one of the calibration operations: the payload that follows the return value 0. */
  public synchronized Object[] call(String op, Object[] a) throws Module.Fault
  {
    switch (op) {
    case "dmmGetCalData":
      return Module.ok(get(key(a)));
    case "dmmGetCalDate":
      return Module.ok(working.date[0], working.date[1], working.date[2]);
    case "dmmGetCalDueDate":
      return Module.ok(working.due[0], working.due[1], working.due[2]);
    case "dmmSetCalData":
      set(key(a), (float)Module.d(a[4]));
      return Module.ok();
    case "dmmSetCalDate":
      working.date = date(a);
      return Module.ok();
    case "dmmSetCalDueDate":
      working.due = date(a);
      return Module.ok();
    case "dmmLoadCalData":
      working = stored[dataset(a[0])].copy();
      return Module.ok();
    case "dmmSaveCalData":
      stored[dataset(a[0])] = working.copy();
      return Module.ok();
    case "dmmSetLowFreqACCalBypassK2":
      if (!(a[0] instanceof Boolean))
        throw new Module.Fault(Module.E_BAD_ARGUMENT);
      bypassK2 = (Boolean)a[0];
      return Module.ok();
    default:
      throw new Module.Fault(Module.E_UNKNOWN_OPERATION);
    }
  }

  /** Hardware state back to power-on; the constants stay. */
  public synchronized void reset()
  {
    bypassK2 = false;
  }

  // ---- the store ----

  private static Key key(Object[] a) throws Module.Fault
  {
    return new Key(
        Module.decode(VTEXDmmCalibrationFunctionEnum.values(), VTEXDmmCalibrationFunctionEnum::intValue, a[0],
            FWDMM_E_CAL_BAD_REQUEST),
        Module.decode(VTEXDmmCalibrationFunctionOptionEnum.values(), VTEXDmmCalibrationFunctionOptionEnum::intValue,
            a[1], FWDMM_E_CAL_BAD_REQUEST),
        Module.decode(VTEXDmmCalibrationItemEnum.values(), VTEXDmmCalibrationItemEnum::intValue, a[2],
            FWDMM_E_CAL_BAD_REQUEST),
        Module.d(a[3]));
  }

  private static int[] date(Object[] a) throws Module.Fault
  {
    try {
      LocalDate.of(Module.i(a[0]), Module.i(a[1]), Module.i(a[2]));
    } catch (DateTimeException e) {
      throw new Module.Fault(FWDMM_E_CAL_BAD_REQUEST);
    }
    return new int[] { Module.i(a[0]), Module.i(a[1]), Module.i(a[2]) };
  }

  private static int dataset(Object arg) throws Module.Fault
  {
    int set = Module.i(arg);
    if (set < 0 || set >= SETS)
      throw new Module.Fault(FWDMM_E_CAL_INVALID_DATA_SET);
    return set;
  }

  /** A working constant; a key the revision has no constant for answers an error code. */
  synchronized float get(Key k) throws Module.Fault
  {
    Float v = working.values.get(k);
    if (v == null)
      throw new Module.Fault(FWDMM_E_CAL_BAD_REQUEST);
    return v;
  }

  synchronized void set(Key k, float value) throws Module.Fault
  {
    get(k);
    working.values.put(k, value);
  }

  double actual(Key k) throws Module.Fault
  {
    Double v = actual.get(k);
    if (v == null)
      throw new Module.Fault(FWDMM_E_INVALID_RANGE);
    return v;
  }

  // ---- the front end ----

  /**
   * One conversion of the true input (V, A or Ohm; RMS for AC, frequency in Hz) on a function,
   * option and range. Functions without calibration constants (frequency, period, temperature)
   * answer an error code.
   */
  public synchronized Reading measure(VTEXDmmFunctionEnum function, VTEXDmmFunctionOptionEnum option,
      VTEXDmmRangeEnum range, double input, double frequency) throws Module.Fault
  {
    double r = range.doubleValue();
    switch (function) {
    case VTEXDmmFunctionDCVolts:
    case VTEXDmmFunctionDCCurrent: {
      String f = function == VTEXDmmFunctionDCVolts ? "DCVolts" : "DCCurrent";
      String o = function == VTEXDmmFunctionDCCurrent ? "None"
          : option == VTEXDmmFunctionOptionDCExtProbeOn ? "ExternalProbe" : "NoProbe";
      Key pos = key(f, o, "PositiveGain", r);
      Key neg = key(f, o, "NegativeGain", r);
      Key off = key(f, o, "Offset", r);
      double v = -actual(off) / actual(pos) + input / actual(input >= 0 ? pos : neg);
      return counts(range, option, v, x -> {
        double v0 = -get(off) / get(pos);
        return (x >= v0 ? get(pos) : get(neg)) * (x - v0);
      });
    }
    case VTEXDmmFunctionACVolts:
    case VTEXDmmFunctionACCurrent: {
      String f = function == VTEXDmmFunctionACVolts ? "ACVolts" : "ACCurrent";
      Key gain = key(f, "None", "Gain", r);
      Key off = key(f, "None", "Offset", r);
      Key dac = key(f, "None", "DACCompensation", r);
      double a = input / response(true, option, frequency);
      if (function == VTEXDmmFunctionACVolts)
        a *= 1 + DAC_SLOPE * (get(dac) - actual(dac)) * Math.pow(frequency / DAC_FREQUENCY, 2);
      return counts(range, option, (a - actual(off)) / actual(gain),
          x -> (get(gain) * x + get(off)) * response(false, option, frequency));
    }
    case VTEXDmmFunction2WireRes:
    case VTEXDmmFunction4WireRes: {
      String f = function == VTEXDmmFunction2WireRes ? "2WireRes" : "4WireRes";
      Key r10m = key(f, "LowTestCurrent", "R10M", 1e7);
      if (r >= 1e7 && actual.containsKey(r10m)) {
        Key isrc = key(f, "LowTestCurrent", "ISRC", 1e7);
        Key pos = key("DCVolts", "NoProbe", "PositiveGain", 10.0);
        Key off = key("DCVolts", "NoProbe", "Offset", 10.0);
        double volts = actual(isrc) / (1 / input + 1 / actual(r10m));
        return counts(range, option, (volts - actual(off)) / actual(pos), x -> {
          double u = get(pos) * x + get(off);
          return u * get(r10m) / (get(isrc) * get(r10m) - u);
        });
      }
      String o = option == VTEXDmmFunctionOptionResTestCurrentHigh
          && actual.containsKey(key(f, "HighTestCurrent", "Gain", r)) ? "HighTestCurrent" : "LowTestCurrent";
      Key gain = key(f, o, "Gain", r);
      Key off = key(f, o, "Offset", r);
      return counts(range, option, (input - actual(off)) / actual(gain), x -> get(gain) * x + get(off));
    }
    default:
      throw new Module.Fault(FWDMM_E_UNKNOWN_FUNCTION);
    }
  }

  interface Conversion
  {
    double apply(double v) throws Module.Fault;
  }

  /** Counts for the ratio v with the actual gmux gain, and the reading from them. */
  private Reading counts(VTEXDmmRangeEnum range, VTEXDmmFunctionOptionEnum option, double v,
      Conversion c) throws Module.Fault
  {
    Key gmux = key("GMUX", "None", "Gain", gmuxRange(range, option));
    int sig = ZERO + (int)Math.rint(v * (REF * actual(gmux) - ZERO));
    return new Reading(c.apply((sig - ZERO) / (REF * get(gmux) - ZERO)), sig, REF, ZERO, ZERO);
  }

  /** The gmux input of a range: 1 on rev B; on rev A 100, 10 or 1. */
  double gmuxRange(VTEXDmmRangeEnum range, VTEXDmmFunctionOptionEnum option)
  {
    if (revB)
      return 1;
    switch (range) {
    case VTEXDmmDCVoltsRange100mV:
    case VTEXDmmDCCurrentRange1mA:
    case VTEXDmmDCCurrentRange10mA:
    case VTEXDmmDCCurrentRange1A:
    case VTEXDmm2WOhmsRange100Ohms:
    case VTEXDmm4WOhmsRange100Ohms:
      return 100;
    case VTEXDmmDCVoltsRange1V:
    case VTEXDmmDCVoltsRange100V:
    case VTEXDmmDCCurrentRange100mA:
    case VTEXDmmDCCurrentRange3A:
    case VTEXDmm2WOhmsRange1KOhms:
    case VTEXDmm4WOhmsRange1KOhms:
      return 10;
    case VTEXDmm2WOhmsRange10KOhms:
    case VTEXDmm2WOhmsRange100KOhms:
    case VTEXDmm4WOhmsRange10KOhms:
    case VTEXDmm4WOhmsRange100KOhms:
      return option == VTEXDmmFunctionOptionResTestCurrentHigh ? 1 : 10;
    default:
      return 1;
    }
  }

  /** The low frequency response H(f), of the front end (actual) or as the working constants say. */
  private double response(boolean actual, VTEXDmmFunctionOptionEnum option, double f) throws Module.Fault
  {
    if (f <= 0)
      return 1;
    String filter = option == VTEXDmmFunctionOptionACFilterLow ? "SlowFilter"
        : option == VTEXDmmFunctionOptionACFilterMedium ? "MediumFilter" : "FastFilter";
    Key[] keys = { key("ACFilter", "None", "K1", 1.0), key("ACFilter", "None", "K2", 2.0),
        key("ACFilter", filter, "K4", 4.0) };
    double[] k = new double[3];
    for (int i = 0; i < 3; i++)
      k[i] = actual ? actual(keys[i]) : get(keys[i]);
    double h = fa(k[0], f) * fa(k[1], f) * (16 + k[2] * f * f) / (15 + k[2] * f * f);
    return bypassK2 ? h / fa(k[1], f) : h;
  }

  private static double fa(double k, double f)
  {
    return Math.sqrt(k * k * f * f + 1) / (k * f);
  }
}
