/*
 * Imitates a DMM instrument module. call() dispatches named operations: reads are answered from
 * the current Settings object, and writes are checked and then stored in it. initiate starts a
 * daemon thread that runs the trigger loops and appends each reading to a FIFO capped at
 * FIFO_SIZE, which fetchReadings drains. The run counter ties each thread to one initiate. stop(),
 * and reset() through it, ends that thread by incrementing the counter and waking every waiter, so
 * a pending wait throws Aborted.
 */
package stub;

import static ex.spec.DmmErrors.*;

import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.*;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the DMM module in its slot. It holds every setting the panels read and write,
 * refuses out-of-range values with an ex.spec.DmmErrors code, and computes its readings from the
 * chassis input ({@link Signal}) with the set function, input, range, digits and math. Initiate
 * runs the trigger model (trigger count, trigger delay, sample count, sample delay, sample
 * interval, software trigger), which puts each reading with its timestamp into a FIFO. While it
 * runs, settings are refused. Configurations are saved under names and survive reset.
 * <p>
 * Settings (system properties): stub.hwrev (A or B, default B; read when the module is made), and
 * read at each use stub.temperature (the internal temperature in °C, 23.5) and stub.timeScale (the
 * factor on the time a sample takes, aperture plus sample delay, 1.0). A thermocouple reads
 * 40 uV/°C for every type; an RTD reads linearly with alpha.
 * <p>
 * DC and AC volts and amps and 2- and 4-wire ohms go through the calibration stand-in of the
 * revision ({@link DmmCalibration}), which also answers the dmm* calibration
 * operations: {@link #measure()} gives the reading for the current settings,
 * {@link #counts(double)} the raw counts of the Debug data type. A range the revision has no
 * constants for is refused.
 */
public class DmmModule extends Module
{
  /** Everything a configuration saves and reset restores, at its power-on value. */
  static class Settings implements Cloneable
  {
    VTEXDmmFunctionEnum function = VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
    VTEXDmmFunctionOptionEnum option = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff;
    VTEXDmmInputSelectEnum input = VTEXDmmInputSelectEnum.VTEXDmmInputSelectFrontPanel;
    VTEXDmmRangeEnum range = VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn;
    double aperture = 1 / 60.0;
    double powerLine = 60.0;
    double resolution = 0.01;
    VTEXDmmAutoZeroEnum autoZero = VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOn;
    double rangeDelay = -1;
    double gain = 1.0;
    double offset = 0.0;
    double minFrequency = 20.0;
    double maxFrequency = 300e3;
    double voltageRange = 10.0;
    VTEXDmmTransducerTypeEnum transducer = VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple;
    VTEXDmmThermocoupleTypeEnum thermocouple = VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeK;
    VTEXDmmRefJunctionTypeEnum refJunction = VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeInternal;
    double fixedReference = 25.0;
    boolean isCJC = false;
    VTEXDmmRtdTypeEnum rtdType = VTEXDmmRtdTypeEnum.VTEXDmmRtdTypePT385;
    double[] rtd = RTD[0];
    double thermistorResistance = 5000.0;
    double[] thermistor = THERMISTOR[2];
    VTEXDmmTriggerSourceEnum triggerSource = VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate;
    VTEXDmmTriggerSlopeEnum triggerSlope = VTEXDmmTriggerSlopeEnum.VTEXDmmTriggerSlopePositive;
    int triggerCount = 1;
    double triggerDelay = -1;
    VTEXDmmSampleTriggerEnum sampleSource = VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate;
    VTEXDmmSampleTriggerSlopeEnum sampleSlope = VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopePositive;
    int sampleCount = 1;
    double sampleDelay = 0.0;
    double sampleInterval = 0.0;
    VTEXDmmMeasCompleteDestEnum completeDest = VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestNone;
    VTEXDmmSampleLimitDestEnum limitDest = VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestNone;
    double highLimit = 0.0;
    double lowLimit = 0.0;
    VTEXDmmDataTypeEnum dataType = VTEXDmmDataTypeEnum.VTEXDmmDataTypeData;

    Settings copy()
    {
      try {
        return (Settings)clone();
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** RTD presets by type: R0, alpha, beta, delta. */
  static final double[][] RTD = { { 100, 0.00385, 0.10863, 1.4999 }, { 100, 0.003916, 0.11, 1.5 } };
  /** Thermistor presets (Steinhart-Hart A, B, C) in the order of the resistance enum. */
  static final double[][] THERMISTOR = { { 1.468e-3, 2.383e-4, 1.007e-7 },
      { 1.403e-3, 2.373e-4, 9.827e-8 }, { 1.285e-3, 2.362e-4, 9.285e-8 },
      { 1.032e-3, 2.387e-4, 1.580e-7 }, { 9.376e-4, 2.208e-4, 1.276e-7 } };

  static final int FIFO_SIZE = 100000;
  static final int CONFIGS_MAX = 16;

  /** A reading in the FIFO, with what it was taken with. */
  static class Entry
  {
    double value;
    double time;
    int function;
    int option;
    double range;
    int limit;
    int[] counts;
  }

  final Signal signal;
  protected Settings s = new Settings();
  private final Deque<Entry> fifo = new ArrayDeque<Entry>();
  private final Map<String, Settings> configs = new LinkedHashMap<String, Settings>();
  private VTEXDmmStateEnum state = VTEXDmmStateEnum.VTEXDmmStateIdle;
  /** Counts initiates and aborts; a trigger model whose run is no longer current stops. */
  private int run = 0;
  private int softwareTriggers = 0;
  private double cjc = 25.0;
  private final String hwrev = System.getProperty("stub.hwrev", "B");
  final DmmCalibration cal = new DmmCalibration(revB());
  /** The conversion of the last measure(), null when it bypassed the calibration stand-in. */
  private DmmCalibration.Reading last = null;

  public DmmModule(Signal signal)
  {
    this.signal = signal;
  }

  @Override
  public String type()
  {
    return "Dmm";
  }

  @Override
  public String firmwareVersion()
  {
    // Always returns the same fixed string, whereas a real module reports the firmware it is
    // actually running.
    return "2.4.1";
  }

  @Override
  public String moduleVersion()
  {
    return hwrev;
  }

  boolean revB()
  {
    return moduleVersion().equals("B");
  }

  static double internalTemperature()
  {
    return Double.parseDouble(System.getProperty("stub.temperature", "23.5"));
  }

  @Override
  public synchronized void reset()
  {
    stop();
    s = new Settings();
    fifo.clear();
    cjc = 25.0;
    cal.reset();
    changed();
  }

  @Override
  public Object[] selfTest()
  {
    synchronized (this) {
      stop();
      changed();
    }
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
    }
    double t = internalTemperature();
    if (t < 0 || t > 55)
      return new Object[] { 1, String.format("Internal temperature %.1f \u00B0C outside 0-55 \u00B0C", t) };
    return new Object[] { 0, "Self test passed" };
  }

  // ---- readings ----

  /** The ranges of a function that are real ranges (no auto entries). */
  private VTEXDmmRangeEnum[] fixedRanges()
  {
    return DmmCore.rangesFor(s.function).stream().filter(r -> r.doubleValue() > 0 && supported(r))
        .toArray(VTEXDmmRangeEnum[]::new);
  }

  /** Whether the revision has the range of the function: not if it has no constants for it. */
  private boolean supported(VTEXDmmRangeEnum range)
  {
    try {
      cal.measure(s.function, s.option, range, 0.0, 0.0);
    } catch (Fault e) {
      return e.code != FWDMM_E_INVALID_RANGE;
    }
    return true;
  }

  /** The range in use: the set one, or while auto-ranging the smallest that holds the input. */
  protected VTEXDmmRangeEnum actualRange()
  {
    VTEXDmmRangeEnum[] ranges = fixedRanges();
    if (ranges.length == 0 || s.range.doubleValue() > 0)
      return ranges.length == 0 ? null : s.range;
    double x = Math.abs(trueInput());
    for (VTEXDmmRangeEnum r : ranges)
      if (x <= r.doubleValue())
        return r;
    return ranges[ranges.length - 1];
  }

  /**
   * The quantity at the input in the function's units: the chassis input at the front, nothing
   * at the rear; an open circuit for ohms and period gives {@link DmmCore#OVERLOAD}.
   */
  protected double trueInput()
  {
    boolean front = s.input == VTEXDmmInputSelectEnum.VTEXDmmInputSelectFrontPanel;
    Signal.Kind kind = front ? signal.kind() : null;
    double level = signal.dutLevel();
    switch (s.function) {
    case VTEXDmmFunctionDCVolts:
      return kind == Signal.Kind.DCV ? level : 0.0;
    case VTEXDmmFunctionACVolts:
      return kind == Signal.Kind.ACV ? level : 0.0;
    case VTEXDmmFunctionDCCurrent:
      return kind == Signal.Kind.DCI ? level : 0.0;
    case VTEXDmmFunctionACCurrent:
      return kind == Signal.Kind.ACI ? level : 0.0;
    case VTEXDmmFunctionFreq:
      return kind == Signal.Kind.ACV || kind == Signal.Kind.ACI ? signal.frequency() : 0.0;
    case VTEXDmmFunctionPeriod:
      return (kind == Signal.Kind.ACV || kind == Signal.Kind.ACI) && signal.frequency() > 0
          ? 1 / signal.frequency() : DmmCore.OVERLOAD;
    case VTEXDmmFunctionTemperature:
      return temperature(kind, level);
    default:
      return kind == Signal.Kind.OHMS ? level : DmmCore.OVERLOAD;
    }
  }

  private double temperature(Signal.Kind kind, double level)
  {
    if (s.transducer == VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple) {
      if (kind != Signal.Kind.DCV)
        return DmmCore.OVERLOAD;
      double ref = s.refJunction == VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed
          ? s.fixedReference : s.refJunction == VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeExternal
          ? cjc : internalTemperature();
      return ref + level / 40e-6;
    }
    if (kind != Signal.Kind.OHMS || level <= 0)
      return DmmCore.OVERLOAD;
    double t;
    if (s.transducer == VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor) {
      double ln = Math.log(level);
      t = 1 / (s.thermistor[0] + s.thermistor[1] * ln + s.thermistor[2] * ln * ln * ln) - 273.15;
    } else {
      t = (level / s.rtd[0] - 1) / s.rtd[1];
    }
    if (s.isCJC)
      cjc = t;
    return t;
  }

  /** The reading in the function's units for the current settings, before math. */
  protected double measure()
  {
    double input = trueInput();
    VTEXDmmRangeEnum range = actualRange();
    last = null;
    if (range == null || Math.abs(input) >= DmmCore.OVERLOAD)
      return input;
    try {
      last = cal.measure(s.function, s.option, range, input, signal.frequency());
      return last.value;
    } catch (Fault e) {
      // frequency, period and temperature have no calibration constants
      return input;
    }
  }

  /** The raw counts {sig, ref, zero, senseLo} of a measured value, for the Debug data type. */
  protected int[] counts(double measured)
  {
    if (last != null)
      return new int[] { last.sig, last.ref, last.zero, last.senseLo };
    VTEXDmmRangeEnum range = actualRange();
    double sig = measured / (range == null ? 1.0 : range.doubleValue()) * 1e6;
    return new int[] { (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(sig))),
        1000000, 0, 0 };
  }

  /** measure() checked against the range, rounded to the digits (temperature: resolution), with math. */
  private double reading(double measured)
  {
    VTEXDmmRangeEnum range = actualRange();
    if (Math.abs(measured) >= DmmCore.OVERLOAD
        || (range != null && Math.abs(measured) > 1.2 * range.doubleValue()))
      return DmmCore.OVERLOAD;
    DmmCore.DigitsEnumInterface digits = digits();
    if (range != null && digits == null)
      return measured * s.gain + s.offset;
    // the last digit is worth 10^k; powers of ten are exact, so the division rounds once
    int k = range == null ? (int)Math.round(Math.log10(s.resolution))
        : (int)(Math.floor(Math.log10(range.doubleValue())) - Math.floor(digits.doubleValue()));
    double x = k < 0 ? Math.round(measured * Math.pow(10, -k)) / Math.pow(10, -k)
        : Math.round(measured / Math.pow(10, k)) * Math.pow(10, k);
    return x * s.gain + s.offset;
  }

  private DmmCore.DigitsEnumInterface digits()
  {
    DmmCore.DigitsEnumInterface any = revB() ? DmmCore.DigitsEnumB.Digits4_5 : DmmCore.DigitsEnumA.Digits3_5;
    return any.calculate(s.aperture, s.powerLine, s.option);
  }

  private int limit(double value)
  {
    if (!(s.lowLimit < s.highLimit))
      return 0;
    return (value > s.highLimit ? 1 : 0) | (value < s.lowLimit ? 2 : 0);
  }

  private static double rangeValue(VTEXDmmRangeEnum range)
  {
    return range == null ? Double.NaN : range.doubleValue();
  }

  // ---- trigger model ----

  private static class Aborted extends Exception
  {
    public static final long serialVersionUID = -1;
  }

  private void setState(VTEXDmmStateEnum state)
  {
    this.state = state;
    changed();
  }

  /** Ends a running measurement. */
  private void stop()
  {
    run++;
    softwareTriggers = 0;
    state = VTEXDmmStateEnum.VTEXDmmStateIdle;
    notifyAll();
  }

  private synchronized void pause(int myRun, double seconds) throws Aborted, InterruptedException
  {
    long end = System.nanoTime() + (long)(seconds * 1e9);
    for (long left; (left = end - System.nanoTime()) > 0 && run == myRun; )
      wait(Math.max(1, left / 1000000));
    if (run != myRun)
      throw new Aborted();
  }

  /** Waits for a trigger from a source: immediate, software, or one that never comes here. */
  private synchronized void trigger(int myRun, boolean immediate, boolean software)
      throws Aborted, InterruptedException
  {
    if (!immediate) {
      setState(VTEXDmmStateEnum.VTEXDmmStateWaitingForTrigger);
      while (run == myRun && !(software && softwareTriggers > 0))
        wait();
      if (run != myRun)
        throw new Aborted();
      softwareTriggers--;
      setState(VTEXDmmStateEnum.VTEXDmmStateMeasuring);
    }
  }

  private void model(int myRun, long start)
  {
    try {
      for (int t = 0; t < s.triggerCount; t++) {
        trigger(myRun, s.triggerSource == VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate,
            s.triggerSource == VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc);
        pause(myRun, Math.max(0, s.triggerDelay));
        for (int n = 0; n < s.sampleCount; n++) {
          if (n > 0)
            pause(myRun, s.sampleInterval);
          trigger(myRun, s.sampleSource == VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate,
              s.sampleSource == VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerSwTrigFunc);
          pause(myRun, (s.sampleDelay + s.aperture)
              * Double.parseDouble(System.getProperty("stub.timeScale", "1.0")));
          take(myRun, start, t == s.triggerCount - 1 && n == s.sampleCount - 1);
        }
      }
    } catch (Aborted | InterruptedException e) {
      // aborted or reset
    }
  }

  private synchronized void take(int myRun, long start, boolean last) throws Aborted
  {
    if (run != myRun)
      throw new Aborted();
    Entry e = new Entry();
    double measured = measure();
    e.value = reading(measured);
    e.time = Math.round((System.nanoTime() - start) / 1e3) / 1e6;
    e.function = s.function.intValue();
    e.option = s.option.intValue();
    e.range = rangeValue(actualRange());
    e.limit = limit(e.value);
    e.counts = counts(measured);
    if (fifo.size() == FIFO_SIZE)
      fifo.removeFirst();
    fifo.addLast(e);
    if (last)
      state = VTEXDmmStateEnum.VTEXDmmStateIdle;
    notifyAll();
    changed();
  }

  private synchronized Object[] fetch(int max, double timeout) throws Fault, InterruptedException
  {
    if (max < 1)
      throw new Fault(FWDMM_E_INVALID_NUM_SAMPLES_REQUESTED);
    if (!(timeout >= 0))
      throw new Fault(VTEXDMM_E_INVALID_TIMEOUT_VALUE);
    long end = System.nanoTime() + (long)(timeout * 1e9);
    for (long left; fifo.size() < max && state != VTEXDmmStateEnum.VTEXDmmStateIdle
        && (left = end - System.nanoTime()) > 0; )
      wait(Math.max(1, left / 1000000));
    int n = Math.min(max, fifo.size());
    boolean times = s.dataType == VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataAndTimestamp;
    boolean debug = s.dataType == VTEXDmmDataTypeEnum.VTEXDmmDataTypeDebug;
    double[] data = new double[n], time = new double[times ? n : 0], range = new double[n];
    int[] function = new int[n], option = new int[n], limit = new int[n];
    int[][] counts = new int[4][debug ? n : 0];
    for (int i = 0; i < n; i++) {
      Entry e = fifo.removeFirst();
      data[i] = e.value;
      if (times)
        time[i] = e.time;
      function[i] = e.function;
      option[i] = e.option;
      range[i] = e.range;
      limit[i] = e.limit;
      for (int c = 0; debug && c < 4; c++)
        counts[c][i] = e.counts[c];
    }
    if (n > 0)
      changed();
    return ok(data, time, function, option, range, limit, counts[0], counts[1], counts[2], counts[3]);
  }

  // ---- operations ----

  private static <E> E pick(E[] values, Object code, int error) throws Fault
  {
    int n = i(code);
    if (n < 0 || n >= values.length)
      throw new Fault(error);
    return values[n];
  }

  /** A number within [min, max] (NaN is not). */
  private static double within(Object value, double min, double max, int error) throws Fault
  {
    double x = d(value);
    if (!(x >= min && x <= max))
      throw new Fault(error);
    return x;
  }

  private static double delay(Object value) throws Fault
  {
    return d(value) == -1 ? -1 : within(value, 0, 3600, FWDMM_E_INVALID_DELAY);
  }

  private void transducer(int error, VTEXDmmTransducerTypeEnum... types) throws Fault
  {
    for (VTEXDmmTransducerTypeEnum t : types)
      if (s.transducer == t)
        return;
    throw new Fault(error);
  }

  private static String name(Object value) throws Fault
  {
    if (!(value instanceof String) || ((String)value).isEmpty() || ((String)value).contains(","))
      throw new Fault(FWDMM_E_INVALID_CONFIG_NAME);
    if (((String)value).length() > 32)
      throw new Fault(FWDMM_E_CONFIG_NAME_TOO_LONG);
    return (String)value;
  }

  @Override
  public Object[] call(String op, Object[] a) throws Fault
  {
    if (op.equals("fetchReadings")) {
      try {
        return fetch(i(a[0]), d(a[1]));
      } catch (InterruptedException e) {
        throw new Fault(IVIDMM_E_MAX_TIME_EXCEEDED);
      }
    }
    synchronized (this) {
      if (cal.handles(op))
        return cal.call(op, a);
      if (op.startsWith("get"))
        return get(op);
      if (state != VTEXDmmStateEnum.VTEXDmmStateIdle
          && (op.startsWith("set") || op.equals("initiate") || op.equals("loadConfiguration")))
        throw new Fault(FWDMM_E_FPGA_DMM_ACTIVE_ERROR);
      change(op, a);
      changed();
      return ok();
    }
  }

  private Object[] get(String op) throws Fault
  {
    switch (op) {
    case "getStatus": {
      double value = reading(measure());
      boolean temperature = s.function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature;
      return ok(state.intValue(), value, s.function.intValue(), temperature ? Double.NaN : s.range.doubleValue(),
          s.option.intValue(), limit(value), fifo.size());
    }
    case "getBasicSettings":
      return ok(s.function.intValue(), s.option.intValue(), s.input.intValue(),
          s.function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature ? Double.NaN : s.range.doubleValue(),
          rangeValue(actualRange()), s.aperture, s.powerLine, s.resolution);
    case "getAdvancedSettings":
      return ok(s.aperture, s.autoZero.intValue(), s.rangeDelay, s.gain, s.offset, s.powerLine);
    case "getModalSettings":
      return ok(s.minFrequency, s.maxFrequency, s.voltageRange);
    case "getTemperatureSettings":
      return ok(s.transducer.intValue(), s.thermocouple.intValue(), s.refJunction.intValue(),
          s.fixedReference, s.isCJC, s.rtdType.intValue(), s.rtd[0], s.rtd[1], s.rtd[2], s.rtd[3],
          s.thermistorResistance, s.thermistor[0], s.thermistor[1], s.thermistor[2]);
    case "getTriggerSettings":
      return ok(s.triggerSource.intValue(), s.triggerSlope.intValue(), s.triggerCount, s.triggerDelay,
          s.sampleSource.intValue(), s.sampleSlope.intValue(), s.sampleCount, s.sampleDelay,
          s.sampleInterval, s.completeDest.intValue(), s.limitDest.intValue(), s.highLimit, s.lowLimit);
    case "getTemperature":
      return ok(internalTemperature());
    case "getHardwareRevision":
      return ok(moduleVersion());
    case "getConfigurations":
      return ok(configs.size(), String.join(",", configs.keySet()));
    default:
      throw new Fault(E_UNKNOWN_OPERATION);
    }
  }

  private void change(String op, Object[] a) throws Fault
  {
    switch (op) {
    case "setFunction": {
      VTEXDmmFunctionEnum f = pick(VTEXDmmFunctionEnum.values(), a[0], FWDMM_E_UNKNOWN_FUNCTION);
      if (f != s.function) {
        s.function = f;
        Collection<VTEXDmmRangeEnum> ranges = DmmCore.rangesFor(f);
        s.range = ranges.contains(VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn)
            ? VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn : ranges.stream().findFirst().orElse(null);
        s.option = DmmCore.optionsFor(f).iterator().next();
      }
      break;
    }
    case "setRange": {
      VTEXDmmRangeEnum range = null;
      for (VTEXDmmRangeEnum r : DmmCore.rangesFor(s.function))
        if (r.doubleValue() == d(a[0]))
          range = r;
      if (range == null || (range.doubleValue() > 0 && !supported(range)))
        throw new Fault(FWDMM_E_INVALID_RANGE);
      // Auto off and auto once keep the range that auto-ranging has chosen.
      s.range = range.doubleValue() < -1 ? actualRange() : range;
      break;
    }
    case "setFunctionOption": {
      VTEXDmmFunctionOptionEnum o = pick(VTEXDmmFunctionOptionEnum.values(), a[0], FWDMM_E_ILLEGAL_FUNCTION_OPTION);
      if (!DmmCore.optionsFor(s.function).contains(o))
        throw new Fault(FWDMM_E_ILLEGAL_FUNCTION_OPTION);
      s.option = o;
      break;
    }
    case "setDigits": {
      pick(VTEXDmmFunctionEnum.values(), a[1], FWDMM_E_UNKNOWN_FUNCTION);
      DmmCore.DigitsEnumInterface[] all = revB() ? DmmCore.DigitsEnumB.values() : DmmCore.DigitsEnumA.values();
      for (DmmCore.DigitsEnumInterface digits : all)
        if (digits.doubleValue() == d(a[0])) {
          s.aperture = DmmCore.plc(digits) / s.powerLine;
          return;
        }
      throw new Fault(VTEXDMM_E_UNKNOWN_ENUM_VALUE);
    }
    case "setResolution":
      if (DmmCore.TemperatureResolutionEnum.valueOf(d(a[0])) == null)
        throw new Fault(E_BAD_ARGUMENT);
      s.resolution = d(a[0]);
      break;
    case "setInput":
      s.input = pick(VTEXDmmInputSelectEnum.values(), a[0], FWDMM_E_INVALID_MEAS_INPUT);
      break;
    case "setAperture":
      s.aperture = within(a[0], 1e-5, 10, FWDMM_E_INVALID_APERTURE_TIME);
      break;
    case "setAutoZero":
      s.autoZero = pick(VTEXDmmAutoZeroEnum.values(), a[0], FWDMM_E_INVALID_AUTO_ZERO_MODE);
      break;
    case "setRangeDelay":
      s.rangeDelay = d(a[0]) == -1 ? -1 : within(a[0], 0, 10, FWDMM_E_INVALID_DELAY);
      break;
    case "setGain":
      s.gain = within(a[0], -1e15, 1e15, E_BAD_ARGUMENT);
      break;
    case "setOffset":
      s.offset = within(a[0], -1e15, 1e15, E_BAD_ARGUMENT);
      break;
    case "setPowerLine":
      if (d(a[0]) != 50 && d(a[0]) != 60)
        throw new Fault(FWDMM_E_INVALID_POWERLINE_FREQ);
      s.powerLine = d(a[0]);
      break;
    case "setVoltageRange": {
      double v = within(a[0], 0, 300, FWDMM_E_INVALID_RANGE);
      for (VTEXDmmInternalFrequencyVoltageRangeEnum r : VTEXDmmInternalFrequencyVoltageRangeEnum.values())
        if (r.doubleValue() >= Math.abs(v)) {
          s.voltageRange = r.doubleValue();
          break;
        }
      break;
    }
    case "setMinFrequency":
      s.minFrequency = within(a[0], 1, s.maxFrequency, FWDMM_E_BAD_AC_FREQUENCY);
      break;
    case "setMaxFrequency":
      s.maxFrequency = within(a[0], s.minFrequency, 300e3, FWDMM_E_BAD_AC_FREQUENCY);
      break;
    case "setTransducer":
      s.transducer = pick(VTEXDmmTransducerTypeEnum.values(), a[0], FWDMM_E_INVALID_TRANSDUCER_TYPE);
      break;
    case "setThermocouple":
      transducer(VTEXDMM_E_TRANSDUCER_TYPE_NOT_THERMOCOUPLE, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple);
      s.thermocouple = pick(VTEXDmmThermocoupleTypeEnum.values(), a[0], FWDMM_E_INVALID_THERMOCOUPLE_TYPE);
      break;
    case "setReferenceJunction":
      transducer(VTEXDMM_E_TRANSDUCER_TYPE_NOT_THERMOCOUPLE, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple);
      s.refJunction = pick(VTEXDmmRefJunctionTypeEnum.values(), a[0], FWDMM_E_INVALID_REF_JUNCTION_TYPE);
      break;
    case "setFixedReference":
      transducer(VTEXDMM_E_TRANSDUCER_TYPE_NOT_THERMOCOUPLE, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple);
      s.fixedReference = within(a[0], -50, 100, E_BAD_ARGUMENT);
      break;
    case "setIsCJC":
      if (!(a[0] instanceof Boolean))
        throw new Fault(E_BAD_ARGUMENT);
      s.isCJC = (Boolean)a[0];
      break;
    case "setThermistorResistance": {
      transducer(VTEXDMM_E_TRANSDUCER_TYPE_NOT_THERMISTOR, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor);
      VTEXDmmThermistorResistanceEnum[] all = VTEXDmmThermistorResistanceEnum.values();
      for (int n = 0; n < all.length; n++)
        if (all[n].doubleValue() == d(a[0])) {
          s.thermistorResistance = d(a[0]);
          if (n < THERMISTOR.length)
            s.thermistor = THERMISTOR[n];
          return;
        }
      throw new Fault(FWDMM_E_INVALID_THERMISTOR_RESISTANCE);
    }
    case "setThermistorA":
    case "setThermistorB":
    case "setThermistorC": {
      transducer(VTEXDMM_E_TRANSDUCER_TYPE_NOT_THERMISTOR, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor);
      double[] k = s.thermistor.clone();
      k[op.charAt(op.length() - 1) - 'A'] = within(a[0], -1, 1, E_BAD_ARGUMENT);
      s.thermistor = k;
      // Coefficients of one's own make the thermistor a user one.
      s.thermistorResistance = VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser.doubleValue();
      break;
    }
    case "setRtdType": {
      rtd();
      s.rtdType = pick(VTEXDmmRtdTypeEnum.values(), a[0], FWDMM_E_INVALID_RTD_TYPE);
      if (s.rtdType.ordinal() < RTD.length)
        s.rtd = RTD[s.rtdType.ordinal()];
      break;
    }
    case "setRtdResistance":
    case "setRtdAlpha":
    case "setRtdBeta":
    case "setRtdDelta": {
      rtd();
      int n = op.equals("setRtdResistance") ? 0 : op.equals("setRtdAlpha") ? 1 : op.equals("setRtdBeta") ? 2 : 3;
      double[] k = s.rtd.clone();
      k[n] = n == 0 ? within(a[0], 10, 10000, FWDMM_E_INVAILD_RTD_RESISTANCE) : within(a[0], -10, 10, E_BAD_ARGUMENT);
      s.rtd = k;
      // Values of one's own make the RTD a user one.
      s.rtdType = VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser;
      break;
    }
    case "setTriggerSource":
      s.triggerSource = pick(VTEXDmmTriggerSourceEnum.values(), a[0], FWDMM_E_INVALID_TRIG_SOURCE);
      break;
    case "setTriggerSlope":
      s.triggerSlope = pick(VTEXDmmTriggerSlopeEnum.values(), a[0], FWDMM_E_INVALID_SLOPE);
      break;
    case "setTriggerCount":
      s.triggerCount = (int)within(a[0], 1, 1000000, FWDMM_E_INVALID_COUNT);
      break;
    case "setTriggerDelay":
      s.triggerDelay = delay(a[0]);
      break;
    case "setSampleTriggerSource":
      s.sampleSource = pick(VTEXDmmSampleTriggerEnum.values(), a[0], FWDMM_E_INVALID_TRIG_SOURCE);
      break;
    case "setSampleTriggerSlope":
      s.sampleSlope = pick(VTEXDmmSampleTriggerSlopeEnum.values(), a[0], FWDMM_E_INVALID_SLOPE);
      break;
    case "setSampleCount":
      s.sampleCount = (int)within(a[0], 1, 1000000, FWDMM_E_INVALID_COUNT);
      break;
    case "setSampleDelay":
      s.sampleDelay = within(a[0], 0, 3600, FWDMM_E_INVALID_DELAY);
      break;
    case "setSampleInterval":
      s.sampleInterval = within(a[0], 0, 3600, FWDMM_E_INVALID_DELAY);
      break;
    case "setHighLimit":
      s.highLimit = within(a[0], -1e15, 1e15, E_BAD_ARGUMENT);
      break;
    case "setLowLimit":
      s.lowLimit = within(a[0], -1e15, 1e15, E_BAD_ARGUMENT);
      break;
    case "setMeasCompleteDest":
      s.completeDest = pick(VTEXDmmMeasCompleteDestEnum.values(), a[0], FWDMM_E_INVALID_DEST);
      break;
    case "setLimitExceededDest":
      s.limitDest = pick(VTEXDmmSampleLimitDestEnum.values(), a[0], FWDMM_E_INVALID_DEST);
      break;
    case "setDataType":
      s.dataType = pick(VTEXDmmDataTypeEnum.values(), a[0], FWDMM_E_INVALID_DATA_TYPE);
      break;
    case "initiate": {
      int myRun = ++run;
      long start = System.nanoTime();
      softwareTriggers = 0;
      state = VTEXDmmStateEnum.VTEXDmmStateMeasuring;
      Thread t = new Thread(() -> model(myRun, start), "DMM trigger model");
      t.setDaemon(true);
      t.start();
      break;
    }
    case "abort":
      stop();
      break;
    case "sendSoftwareTrigger":
      if (s.triggerSource != VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc
          && s.sampleSource != VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerSwTrigFunc)
        throw new Fault(IVIDMM_E_TRIGGER_NOT_SOFTWARE);
      if (state != VTEXDmmStateEnum.VTEXDmmStateIdle) {
        softwareTriggers++;
        notifyAll();
      }
      break;
    case "clearFifo":
      fifo.clear();
      break;
    case "saveConfiguration": {
      String name = name(a[0]);
      if (!configs.containsKey(name) && configs.size() == CONFIGS_MAX)
        throw new Fault(FWDMM_E_CONFIG_MAP_FULL);
      configs.put(name, s.copy());
      break;
    }
    case "loadConfiguration":
      s = config(a[0]).copy();
      break;
    case "deleteConfiguration":
      config(a[0]);
      configs.remove(a[0]);
      break;
    case "deleteAllConfigurations":
      configs.clear();
      break;
    default:
      throw new Fault(E_UNKNOWN_OPERATION);
    }
  }

  private void rtd() throws Fault
  {
    transducer(VTEXDMM_E_TRANSDUCER_TYPE_NOT_2_OR_4_WIRE, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType2WireRtd,
        VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType3WireRtd, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType4WireRtd);
  }

  private Settings config(Object name) throws Fault
  {
    Settings c = configs.get(name);
    if (c == null)
      throw new Fault(FWDMM_E_CONFIG_DOES_NOT_EXIST);
    return c;
  }
}
