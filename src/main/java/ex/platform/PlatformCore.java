/*
 * Wraps each chassis platform service as one static call. The private call helper builds a single
 * request from a Req constant and its arguments. It pairs that request with the Resp constant of
 * the same name, sends both to slot 0 through Client.opSendRecv and returns the filled response.
 * The public methods then cast that response's arguments to their result types. Their slot
 * argument names the module being asked about, not the address the request goes to.
 */
package ex.platform;

import ex.Client;
import ex.Slot;
import ex.spec.Platform.Req;
import ex.spec.Platform.Resp;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

/**
 * Calls to the chassis platform services, which answer at slot 0.
 */
public class PlatformCore
{
  private PlatformCore() {}

  public static class SelfTestResult
  {
    public int code;
    public String message;
  }

  /** Readable text for a failure; the cause of an ExecutionException is the one described. */
  public static String getMessage(Throwable e)
  {
    // An ExecutionException with no cause is described by itself.
    if (e instanceof ExecutionException && e.getCause() != null)
      e = e.getCause();
    String message = e.getMessage();
    // Some exceptions carry no message, so their class name is shown through toString instead.
    return message != null ? message : e.toString();
  }

  private static Client.Operation call(Client client, Req req, Object... args)
      throws IOException
  {
    // Resp.valueOf throws IllegalArgumentException when Resp has no constant named like the
    // request, so each Req used here needs a matching Resp.
    Client.Operation[] response = { Client.opCreate(Resp.valueOf(req.name())) };
    // The response array is filled in place, so its first element holds the answer once this
    // returns.
    client.opSendRecv(0, new Client.Operation[] { Client.opCreate(req, args) }, response);
    return response[0];
  }

  public static Slot.Type getModuleType(Client client, int slot) throws IOException
  {
    // The module reports its type as text, and Slot.Type.valueOf throws IllegalArgumentException
    // for a name that Slot.Type does not declare.
    return Slot.Type.valueOf((String)call(client, Req.getModuleType, slot).getArg(1));
  }

  public static String getFirmwareVersion(Client client, int slot) throws IOException
  {
    return (String)call(client, Req.getFirmwareVersion, slot).getArg(1);
  }

  public static String getModuleVersion(Client client, int slot, int chassis) throws IOException
  {
    return (String)call(client, Req.getModuleVersion, slot, chassis).getArg(1);
  }

  public static String getDeviceName(Client client) throws IOException
  {
    return (String)call(client, Req.getDeviceName).getArg(1);
  }

  public static String getSerialNumber(Client client) throws IOException
  {
    return (String)call(client, Req.getSerialNumber).getArg(1);
  }

  public static void lock(Client client, int slot) throws IOException
  {
    call(client, Req.lock, slot);
  }

  public static void unlock(Client client, int slot) throws IOException
  {
    call(client, Req.unlock, slot);
  }

  public static void reset(Client client, int slot, int chassis) throws IOException
  {
    call(client, Req.reset, slot, chassis);
  }

  public static SelfTestResult selfTest(Client client, int slot) throws IOException
  {
    Client.Operation resp = call(client, Req.selfTest, slot);
    SelfTestResult result = new SelfTestResult();
    // Argument 1 is the numeric result and argument 2 its text, as read here.
    result.code = (Integer)resp.getArg(1);
    result.message = (String)resp.getArg(2);
    return result;
  }

  /** Time since the chassis was powered on, as a Date counted from the epoch. */
  public static Date uptime(Client client) throws IOException
  {
    // The reply carries milliseconds as a Long; unboxing a null reply would throw
    // NullPointerException.
    return new Date((Long)call(client, Req.uptime).getArg(1));
  }
}
