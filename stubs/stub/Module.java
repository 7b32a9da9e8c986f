package stub;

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

  public void reset()
  { }

  /** The self-test code (0 = passed) and message. */
  public Object[] selfTest()
  {
    return new Object[] { 0, "Self test passed" };
  }

  protected synchronized void changed()
  {
    changes++;
    notifyAll();
  }

  /** Waits up to ms for a change after this call; false when none came. */
  public synchronized boolean awaitChange(long ms) throws InterruptedException
  {
    long start = changes;
    long end = System.currentTimeMillis() + ms;
    while (changes == start) {
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        return false;
      wait(left);
    }
    return true;
  }

  public static Object[] ok(Object... payload)
  {
    return payload;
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
