package stub;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the chassis platform services at slot 0: identity, module versions, lock and
 * unlock per connection, reset, self test, uptime and eventWait (it answers at once when the module
 * changed since this connection's last eventWait answer).
 */
public class PlatformServices
{
  public static final int E_NOT_LOCKED = 0xBAAD0027;
  public static final int E_ALREADY_LOCKED = 0xBAAD0028;
  public static final int E_EVENT_TIMEOUT = 0x80008004;

  private final Chassis chassis;
  private final long powerOn = System.currentTimeMillis();
  private final Map<Integer, Object> locks = new ConcurrentHashMap<Integer, Object>();
  /** Per connection and module, the module's number of changes that eventWait last reported. */
  private final Map<List<Object>, Long> reported = new ConcurrentHashMap<List<Object>, Long>();
  static final String DEVICE_NAME = "CHASSIS-1";
  static final String SERIAL_NUMBER = "SN100234";

  PlatformServices(Chassis chassis)
  {
    this.chassis = chassis;
  }

  private Module module(Object slot) throws Module.Fault
  {
    Module m = chassis.get(Module.i(slot));
    if (m == null)
      throw new Module.Fault(Chassis.E_NO_MODULE);
    return m;
  }

  Object[] call(Object connection, String op, Object[] args) throws Module.Fault
  {
    switch (op) {
    case "getModuleType":
      return Module.ok(module(args[0]).type());
    case "getFirmwareVersion":
      return Module.ok(module(args[0]).firmwareVersion());
    case "getModuleVersion":
      if (Module.i(args[1]) != 0)
        throw new Module.Fault(Chassis.E_NO_MODULE);
      return Module.ok(module(args[0]).moduleVersion());
    case "getDeviceName":
      return Module.ok(DEVICE_NAME);
    case "getSerialNumber":
      return Module.ok(SERIAL_NUMBER);
    case "lock": {
      module(args[0]);
      Object owner = locks.putIfAbsent(Module.i(args[0]), connection);
      if (owner == connection)
        throw new Module.Fault(E_ALREADY_LOCKED);
      if (owner != null)
        throw new Module.Fault(Chassis.E_LOCKED_BY_OTHER);
      return Module.ok();
    }
    case "unlock":
      module(args[0]);
      if (!locks.remove(Module.i(args[0]), connection))
        throw new Module.Fault(E_NOT_LOCKED);
      return Module.ok();
    case "reset": {
      Module m = module(args[0]);
      if (Module.i(args[1]) != 0)
        throw new Module.Fault(Chassis.E_NO_MODULE);
      if (!mayChange(connection, Module.i(args[0])))
        throw new Module.Fault(Chassis.E_LOCKED_BY_OTHER);
      m.reset();
      return Module.ok();
    }
    case "selfTest": {
      Module m = module(args[0]);
      if (!mayChange(connection, Module.i(args[0])))
        throw new Module.Fault(Chassis.E_LOCKED_BY_OTHER);
      return m.selfTest();
    }
    case "uptime":
      return Module.ok(System.currentTimeMillis() - powerOn);
    case "eventWait": {
      Module m = module(args[0]);
      long ms = Module.i(args[1]) * 1000L + Module.i(args[2]) / 1000000;
      List<Object> key = Arrays.asList(connection, m);
      long seen = reported.getOrDefault(key, m.changes()), now;
      try {
        now = m.awaitChange(seen, ms);
      } catch (InterruptedException e) {
        throw new Module.Fault(E_EVENT_TIMEOUT);
      }
      reported.put(key, now);
      if (now == seen)
        throw new Module.Fault(E_EVENT_TIMEOUT);
      return Module.ok();
    }
    default:
      throw new Module.Fault(Module.E_UNKNOWN_OPERATION);
    }
  }

  /** True when the slot is unlocked or locked by this connection. */
  boolean mayChange(Object connection, int slot)
  {
    Object owner = locks.get(slot);
    return owner == null || owner == connection;
  }

  /** Drops the locks and eventWait counts of a closed connection. */
  void release(Object connection)
  {
    locks.values().removeIf(owner -> owner == connection);
    reported.keySet().removeIf(key -> key.get(0) == connection);
  }
}
