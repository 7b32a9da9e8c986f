package stub;

import java.util.function.ToIntFunction;

/**
 * Stand-in: one module of the stand-in chassis. A module answers the operations sent to its slot
 * from its own state; {@link #changed()} wakes the platform's eventWait.
 */
public abstract class Module
{
  /** A failed operation, answered with its negative code. */
  public static class Fault extends Exception
  {
    public static final long serialVersionUID = -1;

    public final int code;

    public Fault(int code)
    {
      super(String.format("0x%08X", code));
      this.code = code;
    }
  }

  public static final int E_UNKNOWN_OPERATION = 0xBAAD0002;
  public static final int E_BAD_ARGUMENT = 0xBAAD0003;

  private long changes = 0;

  /** The name of this module's kind, as ex.Slot.Type spells it. */
  public abstract String type();

  public abstract String firmwareVersion();

  public abstract String moduleVersion();

  /** Answers an operation: the payload that follows the return value 0. */
  public abstract Object[] call(String op, Object[] args) throws Fault;

  public void reset() throws Fault
  {
    throw new Fault(E_UNKNOWN_OPERATION);
  }

  /** The self-test code (0 = passed) and message. */
  public Object[] selfTest() throws Fault
  {
    throw new Fault(E_UNKNOWN_OPERATION);
  }

  protected synchronized void changed()
  {
    changes++;
    notifyAll();
  }

  /** The number of changes so far. */
  public synchronized long changes()
  {
    return changes;
  }

  /** Waits up to ms while the number of changes is seen; the number then (seen when none came). */
  public synchronized long awaitChange(long seen, long ms) throws InterruptedException
  {
    long end = System.currentTimeMillis() + ms;
    for (long left; changes == seen && (left = end - System.currentTimeMillis()) > 0; )
      wait(left);
    return changes;
  }

  public static Object[] ok(Object... payload)
  {
    return payload;
  }

  /** The value whose wire code is arg's; error when none is. */
  public static <E> E decode(E[] values, ToIntFunction<E> code, Object arg, int error) throws Fault
  {
    for (E e : values)
      if (code.applyAsInt(e) == i(arg))
        return e;
    throw new Fault(error);
  }

  public static int i(Object o) throws Fault
  {
    if (!(o instanceof Number))
      throw new Fault(E_BAD_ARGUMENT);
    return ((Number)o).intValue();
  }

  public static double d(Object o) throws Fault
  {
    if (!(o instanceof Number))
      throw new Fault(E_BAD_ARGUMENT);
    return ((Number)o).doubleValue();
  }
}
