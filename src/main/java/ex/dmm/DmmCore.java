/*
 * Wraps the DMM's remote operations as static calls that each send one request through the shared
 * Client and wait for its single reply. Replies carry the return value at index 0, so every
 * decoder reads the payload from index 1 on. Integer codes are mapped back to enums by ordinal
 * position, and range values are mapped by matching doubleValue() against the RANGES table, which
 * the static block fills once at class load. The settings and buffer classes hold plain public
 * fields that stay stale until their get() is called. The hardware revision is kept in the static
 * hwrev, which init must set before anything reads it.
 */
package ex.dmm;

import ex.Client;
import ex.Sfp;
import ex.Slot;
import ex.platform.PlatformCore;
import ex.spec.Dmm.Req;
import ex.spec.Dmm.Resp;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmMeasCompleteDestEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmSampleLimitDestEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmStateEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Calls to the DMM at its slot, each one request through {@link Client}, and the rules that turn
 * its answers into the ex.spec enums. Enums go over the wire as their intValue(), ranges as their
 * doubleValue().
 */
public class DmmCore
{
  /**
   * Holds only static members, so no instance is ever made.
   */
  private DmmCore() {}

  /** A reading at or above this magnitude is an overload. */
  public static final double OVERLOAD = 9.9e37;

  /** The module's hardware revision, read by {@link #init}; anything but B counts as A. */
  public static VTEXDmmHardwareRevisionEnum hwrev = null;

  /**
   * EnumSet.range takes the entries in declaration order, from AutoRangeOn through AutoRangeOnce
   * inclusive. Range lookups treat a negative reported value as one of these entries.
   */
  private static final EnumSet<VTEXDmmRangeEnum> AUTO = EnumSet.range(
      VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn, VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOnce);
  /**
   * Maps each function to its selectable ranges in ascending order, followed by the auto entries
   * where ranges() was told to add them. A function with no entry makes RANGES.get return null.
   */
  private static final Map<VTEXDmmFunctionEnum, List<VTEXDmmRangeEnum>> RANGES =
      new EnumMap<VTEXDmmFunctionEnum, List<VTEXDmmRangeEnum>>(VTEXDmmFunctionEnum.class);
  /**
   * Maps each function to its option choices; filled only by options(), so functions it never
   * names get null.
   */
  private static final Map<VTEXDmmFunctionEnum, List<VTEXDmmFunctionOptionEnum>> OPTIONS =
      new EnumMap<VTEXDmmFunctionEnum, List<VTEXDmmFunctionOptionEnum>>(VTEXDmmFunctionEnum.class);

  static {
    // Each call relies on the range enum being declared in ascending order between the two bounds,
    // because EnumSet.range copies that whole span.
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV,
        VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V, true);
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent, VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA,
        VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A, true);
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts, VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV,
        VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V, true);
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent, VTEXDmmRangeEnum.VTEXDmmACCurrentRange10mA,
        VTEXDmmRangeEnum.VTEXDmmACCurrentRange3A, true);
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10Ohms,
        VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms, true);
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10Ohms,
        VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100MOhms, true);
    // Frequency and period each get a one-entry list holding only their Max value, with no auto
    // entries, since the flag is false.
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunctionFreq, VTEXDmmRangeEnum.VTEXDmmFrequencyMax,
        VTEXDmmRangeEnum.VTEXDmmFrequencyMax, false);
    ranges(VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod, VTEXDmmRangeEnum.VTEXDmmPeriodMax,
        VTEXDmmRangeEnum.VTEXDmmPeriodMax, false);
    // Temperature maps to an empty list rather than null, so range() finds no match and returns
    // null for it instead of failing on a missing key.
    RANGES.put(VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature, new ArrayList<VTEXDmmRangeEnum>());
    options(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff,
        VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOn,
        VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
    options(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow,
        VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterHigh,
        VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts, VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent);
    options(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow,
        VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh,
        VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes);
    options(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionFreqSlow,
        VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionFreqFast,
        VTEXDmmFunctionEnum.VTEXDmmFunctionFreq, VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod);
    // None to None is a one-element span, so DC current and temperature each offer only the None
    // option.
    options(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone,
        VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone,
        VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent, VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature);
  }

  /**
   * Builds the list for one function and stores it, replacing any earlier entry for that function.
   */
  private static void ranges(VTEXDmmFunctionEnum function, VTEXDmmRangeEnum from,
      VTEXDmmRangeEnum to, boolean auto)
  {
    // The ArrayList copy keeps the enum's declaration order, and the auto entries added next land
    // after the fixed ranges.
    List<VTEXDmmRangeEnum> list = new ArrayList<VTEXDmmRangeEnum>(EnumSet.range(from, to));
    if (auto)
      list.addAll(AUTO);
    RANGES.put(function, list);
  }

  /**
   * Each function receives its own list copy, so editing one function's list does not change
   * another's.
   */
  private static void options(VTEXDmmFunctionOptionEnum from, VTEXDmmFunctionOptionEnum to,
      VTEXDmmFunctionEnum... functions)
  {
    for (VTEXDmmFunctionEnum function : functions)
      OPTIONS.put(function, new ArrayList<VTEXDmmFunctionOptionEnum>(EnumSet.range(from, to)));
  }

  /** The ranges of a function, ascending, then the auto-range entries; null for no function. */
  public static Collection<VTEXDmmRangeEnum> rangesFor(VTEXDmmFunctionEnum function)
  {
    // Returns the shared list itself, so a caller that changes it changes the table for every
    // later lookup.
    return function == null ? null : RANGES.get(function);
  }

  /** The options of a function; null for no function. */
  public static Collection<VTEXDmmFunctionOptionEnum> optionsFor(VTEXDmmFunctionEnum function)
  {
    return function == null ? null : OPTIONS.get(function);
  }

  /**
   * Returns an empty string for null, which lets a display show a bare number when no function is
   * chosen.
   */
  public static String getUnits(VTEXDmmFunctionEnum function)
  {
    if (function == null)
      return "";
    switch (function) {
    case VTEXDmmFunctionDCVolts:
    case VTEXDmmFunctionACVolts:
      return "V";
    case VTEXDmmFunctionDCCurrent:
    case VTEXDmmFunctionACCurrent:
      return "A";
    case VTEXDmmFunctionFreq:
      return "Hz";
    case VTEXDmmFunctionPeriod:
      return "s";
    case VTEXDmmFunctionTemperature:
      return "\u00B0C";
    // Both resistance functions fall here, as does any function without a case above.
    default:
      return "Ohm";
    }
  }

  /** The limit state of a reading: bit 0 above the high limit, bit 1 below the low limit. */
  public static String decodeLimits(int limit)
  {
    // Bit 0 is tested first, so a value with both bits set, such as 3, reads "High Limit".
    if ((limit & 1) != 0)
      return "High Limit";
    if ((limit & 2) != 0)
      return "Low Limit";
    return "";
  }

  /**
   * The reading for the display: scaled to the range's unit prefix with as many decimals as the
   * digits give on that range (6.5 digits on 10 V: "1.00000 V"); no range means temperature.
   */
  public static String preciseMeasurement(double data, VTEXDmmRangeEnum range,
      DigitsEnumInterface digits)
  {
    // The absolute value is compared, so large negative readings also show as OVERLOAD.
    if (Math.abs(data) >= OVERLOAD)
      return "OVERLOAD";
    // Any range whose doubleValue() is zero or negative is also formatted as a temperature, with
    // three decimals and the degree unit.
    if (range == null || range.doubleValue() <= 0)
      return String.format("%.3f %s", data, getUnits(VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature));
    String unit = "";
    // Scans every function's list and keeps the last one that contains the range. Auto entries sit
    // in several lists, so their unit comes from whichever of those functions iterates last in the
    // EnumMap's ordinal order.
    for (Map.Entry<VTEXDmmFunctionEnum, List<VTEXDmmRangeEnum>> e : RANGES.entrySet())
      if (e.getValue().contains(range))
        unit = getUnits(e.getKey());
    // Picks the engineering exponent as a multiple of 3. For a range of 10 the log is 1, 1/3
    // floors to 0, and the scale is 1. For 0.1 the log is -1, -1/3 floors to -1, so the exponent
    // is -3 and the scale is 0.001.
    int exp = (int)Math.floor(Math.log10(range.doubleValue()) / 3) * 3;
    double scale = Math.pow(10, exp);
    // Counts the integer digits of the scaled range. The 1e-9 keeps an exact power of ten from
    // landing just under its integer after log10: 10 gives 2 digits, and 0.1 scaled to 100 gives
    // 3.
    int intDigits = (int)Math.floor(Math.log10(range.doubleValue() / scale) + 1e-9) + 1;
    // The whole digits plus the half digit, minus the integer digits. 6.5 on a range of 10 gives
    // 6+1-2 = 5 decimals, so 1.0 prints as "1.00000 V". A range scaled to 100 at 6.5 digits gets 4
    // decimals.
    int decimals = Math.max(0, (int)Math.floor(digits.doubleValue()) + 1 - intDigits);
    // Only the exponents -6, -3, 3 and 6 get a prefix letter; any other exponent prints the scaled
    // value with no prefix.
    String prefix = exp == -6 ? "u" : exp == -3 ? "m" : exp == 3 ? "k" : exp == 6 ? "M" : "";
    return String.format("%." + decimals + "f %s%s", data / scale, prefix, unit);
  }

  /** The digits setting of a reading. */
  public interface DigitsEnumInterface
  {
    /**
     * The digits that an aperture (s) gives at a power line frequency (Hz); null with the slow
     * and medium AC filters, where the aperture does not apply.
     */
    DigitsEnumInterface calculate(double aperture, double powerLine, VTEXDmmFunctionOptionEnum option);

    /** The number of digits, e.g. 6.5. */
    double doubleValue();
  }

  /** Digits of revision A: an integration of at least plc power line cycles gives them. */
  public enum DigitsEnumA implements DigitsEnumInterface
  {
    /**
     * Entries must stay in ascending plc order, because digitsFor keeps the last entry whose plc
     * the integration reaches.
     */
    Digits3_5(3.5, 0.02), Digits4_5(4.5, 0.2), Digits5_5(5.5, 1.0), Digits6_5(6.5, 10.0);

    private final double digits;
    private final double plc;

    DigitsEnumA(double digits, double plc)
    {
      this.digits = digits;
      this.plc = plc;
    }

    @Override
    public DigitsEnumInterface calculate(double aperture, double powerLine,
        VTEXDmmFunctionOptionEnum option)
    {
      // Always searches this enum's own values(), so the result is a revision-A setting whichever
      // constant it is called on.
      return digitsFor(values(), aperture, powerLine, option);
    }

    @Override
    public double doubleValue()
    {
      return digits;
    }

    @Override
    public String toString()
    {
      return Double.toString(digits);
    }
  }

  /** Digits of revision B, one more than revision A for the same integration. */
  public enum DigitsEnumB implements DigitsEnumInterface
  {
    /**
     * Same plc steps as revision A, each one mapped half a decade higher.
     */
    Digits4_5(4.5, 0.02), Digits5_5(5.5, 0.2), Digits6_5(6.5, 1.0), Digits7_5(7.5, 10.0);

    private final double digits;
    private final double plc;

    DigitsEnumB(double digits, double plc)
    {
      this.digits = digits;
      this.plc = plc;
    }

    @Override
    public DigitsEnumInterface calculate(double aperture, double powerLine,
        VTEXDmmFunctionOptionEnum option)
    {
      return digitsFor(values(), aperture, powerLine, option);
    }

    @Override
    public double doubleValue()
    {
      return digits;
    }

    @Override
    public String toString()
    {
      return Double.toString(digits);
    }
  }

  /**
   * Shared search for both revisions. Aperture times line frequency gives the number of power line
   * cycles integrated.
   */
  private static DigitsEnumInterface digitsFor(DigitsEnumInterface[] all, double aperture,
      double powerLine, VTEXDmmFunctionOptionEnum option)
  {
    // Returns null for the low and medium AC filter options, before any aperture is considered.
    if (option == VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow
        || option == VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterMedium)
      return null;
    // Falls back to the lowest setting when the integration reaches none of the thresholds.
    DigitsEnumInterface best = all[0];
    // The factor 1 - 1e-6 lets a product that should equal a threshold still count despite
    // rounding. For example, 0.02 s at 50 Hz is 1 PLC, which passes 0.02, 0.2 and 1.0 but not 10,
    // so revision A gives 5.5 digits and revision B gives 6.5.
    for (DigitsEnumInterface d : all)
      if (aperture * powerLine >= plc(d) * (1 - 1e-6))
        best = d;
    return best;
  }

  /** The power line cycles of integration that a digits setting needs. */
  public static double plc(DigitsEnumInterface digits)
  {
    // Anything that is not a DigitsEnumA is cast to DigitsEnumB, so only these two enums may be
    // passed; any other implementation throws ClassCastException.
    return digits instanceof DigitsEnumA ? ((DigitsEnumA)digits).plc : ((DigitsEnumB)digits).plc;
  }

  /** Temperature resolution steps in °C. */
  public enum TemperatureResolutionEnum
  {
    /**
     * Steps are listed from finest to coarsest.
     */
    C_0_001(0.001), C_0_01(0.01), C_0_1(0.1), C_1_0(1.0), C_10_0(10.0);

    private final double value;

    TemperatureResolutionEnum(double value)
    {
      this.value = value;
    }

    public double doubleValue()
    {
      return value;
    }

    /** The step equal to a reported resolution, or null. */
    public static TemperatureResolutionEnum valueOf(double resolution)
    {
      // Uses exact double equality, so the reported resolution must be bit-identical to a step's
      // literal, or the result is null. This overloads the enum's built-in valueOf(String) by
      // parameter type.
      for (TemperatureResolutionEnum r : values())
        if (r.value == resolution)
          return r;
      return null;
    }

    @Override
    public String toString()
    {
      return value + " \u00B0C";
    }
  }

  /**
   * Every operation in this class goes through here: one request and one reply per round trip. A
   * negative return value surfaces as Client.RetvalException.
   */
  private static Client.Operation call(Client client, int slot, Req req, Object... args)
      throws IOException
  {
    // The reply operation is named by the Resp constant spelled the same as the request, so each
    // Req used here needs a matching Resp name, or valueOf throws IllegalArgumentException.
    Client.Operation[] response = { Client.opCreate(Resp.valueOf(req.name())) };
    client.opSendRecv(slot, new Client.Operation[] { Client.opCreate(req, args) }, response);
    return response[0];
  }

  /**
   * Unboxes a reply element; the element must be an Integer, or the cast throws ClassCastException
   * (and a Double reply element is needed by d below).
   */
  private static int i(Client.Operation r, int n)
  {
    return (Integer)r.getArg(n);
  }

  private static double d(Client.Operation r, int n)
  {
    return (Double)r.getArg(n);
  }

  /** The range of a function with a reported value; null when the function has none such. */
  private static VTEXDmmRangeEnum range(VTEXDmmFunctionEnum function, double value)
  {
    // Negative values are searched among the auto entries only, and other values among the
    // function's own list. A null function or one missing from RANGES makes the lookup fail rather
    // than return null.
    for (VTEXDmmRangeEnum r : value < 0 ? AUTO : RANGES.get(function))
      if (r.doubleValue() == value)
        return r;
    return null;
  }

  /**
   * The wire code is used as the enum's ordinal index, so a code outside the enum throws
   * ArrayIndexOutOfBoundsException.
   */
  private static VTEXDmmFunctionEnum function(int code)
  {
    return VTEXDmmFunctionEnum.values()[code];
  }

  private static VTEXDmmFunctionOptionEnum option(int code)
  {
    return VTEXDmmFunctionOptionEnum.values()[code];
  }

  public static Slot.Type query(Client client, int slot) throws IOException
  {
    return PlatformCore.getModuleType(client, slot);
  }

  /** Reads the hardware revision into {@link #hwrev}, then runs onDone. */
  public static void init(Sfp sfp, Client client, int slot, Runnable onDone) throws IOException
  {
    // The revision arrives as a String at payload index 1.
    String rev = (String)call(client, slot, Req.getHardwareRevision).getArg(1);
    // An exact match on "B" selects revision B; any other text, including different case, selects
    // revision A.
    hwrev = rev.equals("B") ? VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB
        : VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;
    // Runs on the calling thread, only after hwrev is set; if the call throws, onDone never runs.
    onDone.run();
  }

  /** The module's internal temperature in °C. */
  public static double getTemperature(Client client, int slot) throws IOException
  {
    return d(call(client, slot, Req.getTemperature), 1);
  }

  public static class Status
  {
    public VTEXDmmStateEnum state;
    /** The latest reading. */
    public double data;
    public VTEXDmmRangeEnum range;
    public VTEXDmmFunctionOptionEnum option;
    /** The limit state of the latest reading, see {@link DmmCore#decodeLimits}. */
    public int limit;
    /** The readings waiting in the FIFO. */
    public int fifoCount;

    public void get(Client client, int slot) throws IOException
    {
      // Payload layout: 1 state code, 2 reading, 3 function code, 4 range value, 5 option code, 6
      // limit bits, 7 FIFO count.
      Client.Operation r = call(client, slot, Req.getStatus);
      state = VTEXDmmStateEnum.values()[i(r, 1)];
      data = d(r, 2);
      // The function at index 3 is used only to resolve the range here and is not stored; a range
      // value with no match leaves range null.
      range = range(function(i(r, 3)), d(r, 4));
      option = option(i(r, 5));
      limit = i(r, 6);
      fifoCount = i(r, 7);
    }
  }

  public static class BasicSettings
  {
    public VTEXDmmFunctionEnum function;
    public VTEXDmmFunctionOptionEnum functionOption;
    public VTEXDmmInputSelectEnum input;
    public VTEXDmmRangeEnum range;
    /** The range in use while auto-ranging. */
    public VTEXDmmRangeEnum actualRange;
    /** Seconds. */
    public double aperture;
    /** Hz. */
    public double powerLine;
    /** The temperature resolution in °C. */
    public double resolution;

    public void get(Client client, int slot) throws IOException
    {
      Client.Operation r = call(client, slot, Req.getBasicSettings);
      function = function(i(r, 1));
      functionOption = option(i(r, 2));
      input = VTEXDmmInputSelectEnum.values()[i(r, 3)];
      range = range(function, d(r, 4));
      // The actual range is resolved against the same function as the set range, so it is null
      // when the value matches none of that function's entries.
      actualRange = range(function, d(r, 5));
      aperture = d(r, 6);
      powerLine = d(r, 7);
      resolution = d(r, 8);
    }
  }

  public static class AdvancedSettings
  {
    public double aperture;
    public VTEXDmmAutoZeroEnum autoZero;
    /** Seconds, or the auto-delay marker. */
    public double rangeDelay;
    public double gain;
    public double offset;
    public double powerLine;

    public void get(Client client, int slot) throws IOException
    {
      Client.Operation r = call(client, slot, Req.getAdvancedSettings);
      aperture = d(r, 1);
      autoZero = VTEXDmmAutoZeroEnum.values()[i(r, 2)];
      rangeDelay = d(r, 3);
      gain = d(r, 4);
      offset = d(r, 5);
      powerLine = d(r, 6);
    }
  }

  public static class ModalSettings
  {
    public double minFrequency;
    public double maxFrequency;
    public VTEXDmmInternalFrequencyVoltageRangeEnum voltageRange;

    public void get(Client client, int slot) throws IOException
    {
      Client.Operation r = call(client, slot, Req.getModalSettings);
      minFrequency = d(r, 1);
      maxFrequency = d(r, 2);
      // Reset first, so a value matching no enum constant leaves null instead of the previous
      // result.
      voltageRange = null;
      // The loop has no break, so the last constant with an equal doubleValue() wins.
      for (VTEXDmmInternalFrequencyVoltageRangeEnum v : VTEXDmmInternalFrequencyVoltageRangeEnum.values())
        if (v.doubleValue() == d(r, 3))
          voltageRange = v;
    }
  }

  public static class TemperatureSettings
  {
    public VTEXDmmTransducerTypeEnum transducer;
    public VTEXDmmThermocoupleTypeEnum thermocouple;
    public VTEXDmmRefJunctionTypeEnum referenceJunction;
    public double fixedReference;
    public boolean isCJC;
    public VTEXDmmRtdTypeEnum rtdType;
    public double rtdResistance;
    public double rtdAlpha;
    public double rtdBeta;
    public double rtdDelta;
    public VTEXDmmThermistorResistanceEnum thermistorResistance;
    public double thermistorA;
    public double thermistorB;
    public double thermistorC;

    public void get(Client client, int slot) throws IOException
    {
      Client.Operation r = call(client, slot, Req.getTemperatureSettings);
      transducer = VTEXDmmTransducerTypeEnum.values()[i(r, 1)];
      thermocouple = VTEXDmmThermocoupleTypeEnum.values()[i(r, 2)];
      referenceJunction = VTEXDmmRefJunctionTypeEnum.values()[i(r, 3)];
      fixedReference = d(r, 4);
      isCJC = (Boolean)r.getArg(5);
      rtdType = VTEXDmmRtdTypeEnum.values()[i(r, 6)];
      rtdResistance = d(r, 7);
      rtdAlpha = d(r, 8);
      rtdBeta = d(r, 9);
      rtdDelta = d(r, 10);
      thermistorResistance = null;
      // Same exact-match lookup as the voltage range: null when index 11 equals no thermistor
      // constant.
      for (VTEXDmmThermistorResistanceEnum t : VTEXDmmThermistorResistanceEnum.values())
        if (t.doubleValue() == d(r, 11))
          thermistorResistance = t;
      thermistorA = d(r, 12);
      thermistorB = d(r, 13);
      thermistorC = d(r, 14);
    }
  }

  public static class TriggerSettings
  {
    public VTEXDmmTriggerSourceEnum triggerSource;
    public VTEXDmmTriggerSlopeEnum triggerSlope;
    public int triggerCount;
    /** Seconds, or the auto-delay marker. */
    public double triggerDelay;
    public VTEXDmmSampleTriggerEnum sampleTriggerSource;
    public VTEXDmmSampleTriggerSlopeEnum sampleTriggerSlope;
    public int sampleCount;
    public double sampleDelay;
    public double sampleInterval;
    public VTEXDmmMeasCompleteDestEnum measCompleteDest;
    public VTEXDmmSampleLimitDestEnum limitExceededDest;
    public double highLimit;
    public double lowLimit;

    public void get(Client client, int slot) throws IOException
    {
      Client.Operation r = call(client, slot, Req.getTriggerSettings);
      triggerSource = VTEXDmmTriggerSourceEnum.values()[i(r, 1)];
      triggerSlope = VTEXDmmTriggerSlopeEnum.values()[i(r, 2)];
      triggerCount = i(r, 3);
      triggerDelay = d(r, 4);
      sampleTriggerSource = VTEXDmmSampleTriggerEnum.values()[i(r, 5)];
      sampleTriggerSlope = VTEXDmmSampleTriggerSlopeEnum.values()[i(r, 6)];
      sampleCount = i(r, 7);
      sampleDelay = d(r, 8);
      sampleInterval = d(r, 9);
      measCompleteDest = VTEXDmmMeasCompleteDestEnum.values()[i(r, 10)];
      limitExceededDest = VTEXDmmSampleLimitDestEnum.values()[i(r, 11)];
      highLimit = d(r, 12);
      lowLimit = d(r, 13);
    }
  }

  /** Readings taken from the FIFO (they leave it). */
  public static class BufferReadings
  {
    public double[] data = new double[0];

    /**
     * Waits up to timeout seconds until maxCount readings are there or the measurement has ended,
     * then takes up to maxCount; returns how many.
     */
    public int get(Client client, int slot, int maxCount, double timeout) throws IOException
    {
      // Replaces the array with the reply's, so its length is the count taken, which may be below
      // maxCount or zero.
      data = (double[])fetch(client, slot, maxCount, timeout).getArg(1);
      return data.length;
    }
  }

  /**
   * Readings with what each was taken with. times (s since initiate) only with the data type
   * DataAndTimestamp, the raw counts only with Debug; the other arrays hold one entry per reading.
   */
  public static class BufferReadingsEx
  {
    public double[] data = new double[0];
    public double[] times = new double[0];
    public VTEXDmmFunctionEnum[] functions = new VTEXDmmFunctionEnum[0];
    public VTEXDmmFunctionOptionEnum[] options = new VTEXDmmFunctionOptionEnum[0];
    public VTEXDmmRangeEnum[] ranges = new VTEXDmmRangeEnum[0];
    public int[] limits = new int[0];
    public int[] sigCnts = new int[0];
    public int[] refCnts = new int[0];
    public int[] zeroCnts = new int[0];
    public int[] senseLoCnts = new int[0];

    /** As {@link BufferReadings#get}. */
    public int get(Client client, int slot, int maxElements, double timeout) throws IOException
    {
      // Payload: 1 data, 2 times, 3 function codes, 4 option codes, 5 range values, 6 limit bits,
      // and 7 to 10 the raw counts.
      Client.Operation r = fetch(client, slot, maxElements, timeout);
      data = (double[])r.getArg(1);
      times = (double[])r.getArg(2);
      int[] f = (int[])r.getArg(3);
      int[] o = (int[])r.getArg(4);
      double[] rg = (double[])r.getArg(5);
      // The three decoded arrays are sized by the function-code array, and the option and range
      // arrays in the reply must be at least that long.
      functions = new VTEXDmmFunctionEnum[f.length];
      options = new VTEXDmmFunctionOptionEnum[f.length];
      ranges = new VTEXDmmRangeEnum[f.length];
      for (int n = 0; n < f.length; n++) {
        functions[n] = function(f[n]);
        options[n] = option(o[n]);
        ranges[n] = range(functions[n], rg[n]);
      }
      limits = (int[])r.getArg(6);
      sigCnts = (int[])r.getArg(7);
      refCnts = (int[])r.getArg(8);
      zeroCnts = (int[])r.getArg(9);
      senseLoCnts = (int[])r.getArg(10);
      return data.length;
    }
  }

  /** The fetch may wait for the module, so the connection's timeout covers the wait too. */
  private static Client.Operation fetch(Client client, int slot, int maxCount, double timeout)
      throws IOException
  {
    // Locks the same monitor that Client.opSendRecv synchronizes on. The monitor is reentrant, so
    // the timeout change, the request and the restore form one unit that other synchronized users
    // of this client cannot interleave.
    synchronized (client) {
      // Converts the wait to milliseconds and adds the default margin for the round trip. For
      // example, a 2.5 s wait gives 2500 + 20000 = 22500 ms.
      client.setTimeout((int)(timeout * 1000) + Client.DEFAULT_TIMEOUT);
      try {
        return call(client, slot, Req.fetchReadings, maxCount, timeout);
      } finally {
        // Restores the default in finally, so a failed or timed-out fetch still leaves later calls
        // on the normal timeout.
        client.setDefaultTimeout();
      }
    }
  }

  public static class SavedConfigurations
  {
    public int numOfConfigs;
    /** The names, comma-separated. */
    public String configList = "";

    public void get(Client client, int slot) throws IOException
    {
      Client.Operation r = call(client, slot, Req.getConfigurations);
      numOfConfigs = i(r, 1);
      configList = (String)r.getArg(2);
    }
  }

  /**
   * A null function throws NullPointerException before anything is sent; the other setters that
   * take an enum do the same.
   */
  public static void setFunction(Client client, int slot, VTEXDmmFunctionEnum function) throws IOException
  {
    call(client, slot, Req.setFunction, function.intValue());
  }

  public static void setRange(Client client, int slot, VTEXDmmRangeEnum range) throws IOException
  {
    call(client, slot, Req.setRange, range.doubleValue());
  }

  public static void setFunctionOption(Client client, int slot, VTEXDmmFunctionOptionEnum option)
      throws IOException
  {
    call(client, slot, Req.setFunctionOption, option.intValue());
  }

  /** Sets the aperture that gives the digits on the function. */
  public static void setDigits(Client client, int slot, DigitsEnumInterface digits,
      VTEXDmmFunctionEnum function) throws IOException
  {
    // Sends the digits count as a double together with the function code; the module picks the
    // aperture.
    call(client, slot, Req.setDigits, digits.doubleValue(), function.intValue());
  }

  public static void setResolution(Client client, int slot, double resolution) throws IOException
  {
    call(client, slot, Req.setResolution, resolution);
  }

  public static void setInput(Client client, int slot, VTEXDmmInputSelectEnum input) throws IOException
  {
    call(client, slot, Req.setInput, input.intValue());
  }

  public static void setAperture(Client client, int slot, double seconds) throws IOException
  {
    call(client, slot, Req.setAperture, seconds);
  }

  public static void setAutoZero(Client client, int slot, VTEXDmmAutoZeroEnum autoZero) throws IOException
  {
    call(client, slot, Req.setAutoZero, autoZero.intValue());
  }

  /** Seconds, or the auto-delay marker. */
  public static void setRangeDelay(Client client, int slot, double delay) throws IOException
  {
    call(client, slot, Req.setRangeDelay, delay);
  }

  public static void setGain(Client client, int slot, double gain) throws IOException
  {
    call(client, slot, Req.setGain, gain);
  }

  public static void setOffset(Client client, int slot, double offset) throws IOException
  {
    call(client, slot, Req.setOffset, offset);
  }

  public static void setPowerLine(Client client, int slot, double hz) throws IOException
  {
    call(client, slot, Req.setPowerLine, hz);
  }

  public static void setVoltageRange(Client client, int slot,
      VTEXDmmInternalFrequencyVoltageRangeEnum range) throws IOException
  {
    // Delegates to the volts overload, so both forms send the same request.
    setVoltageRange(client, slot, range.doubleValue());
  }

  /** The module takes the smallest voltage range that holds the volts. */
  public static void setVoltageRange(Client client, int slot, double volts) throws IOException
  {
    call(client, slot, Req.setVoltageRange, volts);
  }

  public static void setMinFrequency(Client client, int slot, double hz) throws IOException
  {
    call(client, slot, Req.setMinFrequency, hz);
  }

  public static void setMaxFrequency(Client client, int slot, double hz) throws IOException
  {
    call(client, slot, Req.setMaxFrequency, hz);
  }

  public static void setTransducer(Client client, int slot, VTEXDmmTransducerTypeEnum type) throws IOException
  {
    call(client, slot, Req.setTransducer, type.intValue());
  }

  public static void setThermocouple(Client client, int slot, VTEXDmmThermocoupleTypeEnum type)
      throws IOException
  {
    call(client, slot, Req.setThermocouple, type.intValue());
  }

  public static void setReferenceJunction(Client client, int slot, VTEXDmmRefJunctionTypeEnum type)
      throws IOException
  {
    call(client, slot, Req.setReferenceJunction, type.intValue());
  }

  public static void setFixedReference(Client client, int slot, double celsius) throws IOException
  {
    call(client, slot, Req.setFixedReference, celsius);
  }

  public static void setIsCJC(Client client, int slot, boolean isCJC) throws IOException
  {
    call(client, slot, Req.setIsCJC, isCJC);
  }

  /** Ohms, as a {@link VTEXDmmThermistorResistanceEnum} value. */
  public static void setThermistorResistance(Client client, int slot, double ohms) throws IOException
  {
    call(client, slot, Req.setThermistorResistance, ohms);
  }

  public static void setThermistorA(Client client, int slot, double a) throws IOException
  {
    call(client, slot, Req.setThermistorA, a);
  }

  public static void setThermistorB(Client client, int slot, double b) throws IOException
  {
    call(client, slot, Req.setThermistorB, b);
  }

  public static void setThermistorC(Client client, int slot, double c) throws IOException
  {
    call(client, slot, Req.setThermistorC, c);
  }

  public static void setRtdType(Client client, int slot, VTEXDmmRtdTypeEnum type) throws IOException
  {
    call(client, slot, Req.setRtdType, type.intValue());
  }

  public static void setRtdResistance(Client client, int slot, double ohms) throws IOException
  {
    call(client, slot, Req.setRtdResistance, ohms);
  }

  public static void setRtdAlpha(Client client, int slot, double alpha) throws IOException
  {
    call(client, slot, Req.setRtdAlpha, alpha);
  }

  public static void setRtdBeta(Client client, int slot, double beta) throws IOException
  {
    call(client, slot, Req.setRtdBeta, beta);
  }

  public static void setRtdDelta(Client client, int slot, double delta) throws IOException
  {
    call(client, slot, Req.setRtdDelta, delta);
  }

  public static void setTriggerSource(Client client, int slot, VTEXDmmTriggerSourceEnum source)
      throws IOException
  {
    call(client, slot, Req.setTriggerSource, source.intValue());
  }

  public static void setTriggerSlope(Client client, int slot, VTEXDmmTriggerSlopeEnum slope)
      throws IOException
  {
    call(client, slot, Req.setTriggerSlope, slope.intValue());
  }

  public static void setTriggerCount(Client client, int slot, int count) throws IOException
  {
    call(client, slot, Req.setTriggerCount, count);
  }

  /** Seconds, or the auto-delay marker. */
  public static void setTriggerDelay(Client client, int slot, double delay) throws IOException
  {
    call(client, slot, Req.setTriggerDelay, delay);
  }

  public static void setSampleTriggerSource(Client client, int slot, VTEXDmmSampleTriggerEnum source)
      throws IOException
  {
    call(client, slot, Req.setSampleTriggerSource, source.intValue());
  }

  public static void setSampleTriggerSlope(Client client, int slot, VTEXDmmSampleTriggerSlopeEnum slope)
      throws IOException
  {
    call(client, slot, Req.setSampleTriggerSlope, slope.intValue());
  }

  public static void setSampleCount(Client client, int slot, int count) throws IOException
  {
    call(client, slot, Req.setSampleCount, count);
  }

  public static void setSampleDelay(Client client, int slot, double delay) throws IOException
  {
    call(client, slot, Req.setSampleDelay, delay);
  }

  public static void setSampleInterval(Client client, int slot, double interval) throws IOException
  {
    call(client, slot, Req.setSampleInterval, interval);
  }

  public static void setHighLimit(Client client, int slot, double limit) throws IOException
  {
    call(client, slot, Req.setHighLimit, limit);
  }

  public static void setLowLimit(Client client, int slot, double limit) throws IOException
  {
    call(client, slot, Req.setLowLimit, limit);
  }

  public static void setMeasurementCompleteDestination(Client client, int slot,
      VTEXDmmMeasCompleteDestEnum dest) throws IOException
  {
    call(client, slot, Req.setMeasCompleteDest, dest.intValue());
  }

  public static void setLimitExceededDestination(Client client, int slot,
      VTEXDmmSampleLimitDestEnum dest) throws IOException
  {
    call(client, slot, Req.setLimitExceededDest, dest.intValue());
  }

  public static void setDataType(Client client, int slot, VTEXDmmDataTypeEnum type) throws IOException
  {
    call(client, slot, Req.setDataType, type.intValue());
  }

  public static void initiate(Client client, int slot) throws IOException
  {
    call(client, slot, Req.initiate);
  }

  public static void abort(Client client, int slot) throws IOException
  {
    call(client, slot, Req.abort);
  }

  public static void sendSoftwareTrig(Client client, int slot) throws IOException
  {
    call(client, slot, Req.sendSoftwareTrigger);
  }

  public static void clearFifo(Client client, int slot) throws IOException
  {
    call(client, slot, Req.clearFifo);
  }

  public static void loadConfiguration(Client client, int slot, String name) throws IOException
  {
    call(client, slot, Req.loadConfiguration, name);
  }

  public static void saveConfiguration(Client client, int slot, String name) throws IOException
  {
    call(client, slot, Req.saveConfiguration, name);
  }

  public static void deleteConfiguration(Client client, int slot, String name) throws IOException
  {
    call(client, slot, Req.deleteConfiguration, name);
  }

  public static void deleteAllConfigurations(Client client, int slot) throws IOException
  {
    call(client, slot, Req.deleteAllConfigurations);
  }

  /** A working calibration constant. */
  public static double getCalibrationData(Client client, int slot,
      VTEXDmmCalibrationFunctionEnum function, VTEXDmmCalibrationFunctionOptionEnum option,
      VTEXDmmCalibrationItemEnum item, double range) throws IOException
  {
    // The reply carries a Float, which is widened to double when returned.
    return (Float)call(client, slot, Req.dmmGetCalData, function.intValue(), option.intValue(),
        item.intValue(), range).getArg(1);
  }

  public static void setCalibrationData(Client client, int slot,
      VTEXDmmCalibrationFunctionEnum function, VTEXDmmCalibrationFunctionOptionEnum option,
      VTEXDmmCalibrationItemEnum item, double range, float value) throws IOException
  {
    // The value is sent as a float, matching the Float that the getter reads back.
    call(client, slot, Req.dmmSetCalData, function.intValue(), option.intValue(), item.intValue(),
        range, value);
  }

  /** Month 1-12. */
  public static void setCalibrationDate(Client client, int slot, int year, int month, int day)
      throws IOException
  {
    // Year, month and day go as three separate Integers, with no date object and no check on the
    // ranges here.
    call(client, slot, Req.dmmSetCalDate, year, month, day);
  }

  public static void setCalibrationDueDate(Client client, int slot, int year, int month, int day)
      throws IOException
  {
    call(client, slot, Req.dmmSetCalDueDate, year, month, day);
  }

  /** Stored set 0-7 into the working constants. */
  public static void loadCalibrationData(Client client, int slot, int set) throws IOException
  {
    // The set number is sent unchecked; an out-of-range set comes back as a negative return value
    // and is thrown.
    call(client, slot, Req.dmmLoadCalData, set);
  }

  /** The working constants into stored set 0-7. */
  public static void saveCalibrationData(Client client, int slot, int set) throws IOException
  {
    call(client, slot, Req.dmmSaveCalData, set);
  }

  /**
   * Sends the flag as a boxed Boolean, like setIsCJC.
   */
  public static void setLowFreqACCalBypassK2(Client client, int slot, boolean bypass) throws IOException
  {
    call(client, slot, Req.dmmSetLowFreqACCalBypassK2, bypass);
  }
}
