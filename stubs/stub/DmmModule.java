package stub;

/**
 * Stand-in for the DMM module in its slot.
 */
public class DmmModule extends Module
{
  @Override
  public String type()
  {
    return "Dmm";
  }

  @Override
  public String firmwareVersion()
  {
    return "2.4.1";
  }

  @Override
  public String moduleVersion()
  {
    return "B";
  }

  @Override
  public Object[] call(String op, Object[] args) throws Fault
  {
    throw new Fault(E_UNKNOWN_OPERATION);
  }
}
