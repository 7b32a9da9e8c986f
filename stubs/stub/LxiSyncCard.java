package stub;

import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the LXI sync card in slot stub.lxiSlot: routes trigger lines. Every line (the
 * backplane lines BPL0..BPL7 and the front lines EXT0..EXT3) is a source and a destination; the
 * alarms ALARM0, ALARM1 are sources only. Each destination holds a sources list, an inverted
 * sources list (comma-separated source names, "" for none) and a drive mode, stored and read
 * back.
 */
public class LxiSyncCard extends Module
{
  public static final int E_UNKNOWN_LINE = 0xBAAD0040;

  static final List<String> LINES = Arrays.asList("BPL0", "BPL1", "BPL2", "BPL3", "BPL4", "BPL5",
      "BPL6", "BPL7", "EXT0", "EXT1", "EXT2", "EXT3");
  static final List<String> ALARMS = Arrays.asList("ALARM0", "ALARM1");

  /** Per destination: sources list, inverted sources list, drive mode. */
  private final Map<String, Object[]> routes = new LinkedHashMap<String, Object[]>();

  public LxiSyncCard()
  {
    for (String line : LINES)
      routes.put(line, new Object[] { "", "", VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff.intValue() });
  }

  @Override
  public String type()
  {
    return "Lxisync";
  }

  @Override
  public String firmwareVersion()
  {
    return "1.3.0";
  }

  @Override
  public String moduleVersion()
  {
    return "A";
  }

  private Object[] route(Object dest) throws Fault
  {
    Object[] route = routes.get(dest);
    if (route == null)
      throw new Fault(E_UNKNOWN_LINE);
    return route;
  }

  /** A sources list after checking that each name is a line or an alarm. */
  private static String sources(Object list) throws Fault
  {
    String s = (String)list;
    if (!s.isEmpty())
      for (String name : s.split(",", -1))
        if (!LINES.contains(name) && !ALARMS.contains(name))
          throw new Fault(E_UNKNOWN_LINE);
    return s;
  }

  @Override
  public synchronized Object[] call(String op, Object[] args) throws Fault
  {
    switch (op) {
    case "getRouteAlarmList":
      return ok(String.join(",", ALARMS));
    case "getRouteSourceList":
    case "getRouteDestinationList":
      return ok(String.join(",", LINES));
    case "getRouteDestinationSourcesList":
      return ok(route(args[0])[0]);
    case "getRouteDestinationInvertedSourcesList":
      return ok(route(args[0])[1]);
    case "getRouteDestinationDriveMode":
      return ok(route(args[0])[2]);
    case "setRouteDestinationSourcesList":
      route(args[0])[0] = sources(args[1]);
      return ok();
    case "setRouteDestinationInvertedSourcesList":
      route(args[0])[1] = sources(args[1]);
      return ok();
    case "setRouteDestinationDriveMode":
      route(args[0])[2] = decode(VTEXSystemEventDriveModeEnum.values(), VTEXSystemEventDriveModeEnum::intValue,
          args[1], E_BAD_ARGUMENT).intValue();
      return ok();
    default:
      throw new Fault(E_UNKNOWN_OPERATION);
    }
  }
}
