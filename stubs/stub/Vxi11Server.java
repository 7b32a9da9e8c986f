package stub;

import ex.util.vxi11Instruments.Vxi11Device.Xdr;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransport;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;
import org.acplt.oncrpc.server.OncRpcUdpServerTransport;

/**
 * Stand-in for the LAN side of one bench instrument: on one loopback address, a portmapper (UDP
 * and TCP, GETPORT only) and the VXI-11 core channel (create_link, device_write, device_read,
 * destroy_link, device "inst0"). Each written line goes to {@link #command}; a query's reply waits
 * for device_read. A refused command answers its error code in device_write.
 */
public abstract class Vxi11Server implements OncRpcDispatchable
{
  public static final int E_SYNTAX = 1;
  public static final int E_NO_DEVICE = 3;
  public static final int E_BAD_LINK = 4;
  public static final int E_PARAMETER = 5;
  public static final int E_TIMEOUT = 15;

  static final int CORE = 0x0607AF;
  static final int PORTMAP = 100000;
  static final int TCP = 6;

  protected final InetAddress address;
  private final OncRpcServerTransport core;
  private final OncRpcServerTransport[] portmap;
  /** Per open link, the pending reply (empty when none). */
  private final Map<Integer, byte[]> links = new ConcurrentHashMap<Integer, byte[]>();
  private int nextLink = 1;

  protected Vxi11Server(InetAddress address, int portmapPort) throws IOException
  {
    if (!address.isLoopbackAddress())
      throw new IOException(address + " is not a loopback address");
    this.address = address;
    try {
      core = new OncRpcTcpServerTransport(this, address, 0, info(CORE, 1), 8192);
      portmap = new OncRpcServerTransport[] {
          new OncRpcUdpServerTransport(this, address, portmapPort, info(PORTMAP, 2), 8192),
          new OncRpcTcpServerTransport(this, address, portmapPort, info(PORTMAP, 2), 8192) };
    } catch (OncRpcException e) {
      throw new IOException(e);
    }
    core.listen();
    portmap[0].listen();
    portmap[1].listen();
  }

  private static OncRpcServerTransportRegistrationInfo[] info(int program, int version)
  {
    return new OncRpcServerTransportRegistrationInfo[] {
        new OncRpcServerTransportRegistrationInfo(program, version) };
  }

  public void stop()
  {
    core.close();
    portmap[0].close();
    portmap[1].close();
  }

  /** "Stand-in,MODEL,SERIAL,1.0", the serial number made from the address. */
  protected String identity(String model)
  {
    return String.format("Stand-in,%s,SN%08X,1.0", model, ByteBuffer.wrap(address.getAddress()).getInt());
  }

  /**
   * Answers one command: header (upper case) and argument (null when none). Returns the reply of a
   * query, null for a plain command; throws Module.Fault with a VXI-11 error code.
   */
  protected abstract String command(String header, String argument) throws Module.Fault;

  /** The argument as a number within min..max. */
  protected static double number(String argument, double min, double max) throws Module.Fault
  {
    try {
      double v = Double.parseDouble(argument.trim());
      if (v >= min && v <= max)
        return v;
    } catch (RuntimeException e) {
      // not a number
    }
    throw new Module.Fault(E_PARAMETER);
  }

  protected static boolean onOff(String argument) throws Module.Fault
  {
    if ("ON".equalsIgnoreCase(argument))
      return true;
    if ("OFF".equalsIgnoreCase(argument))
      return false;
    throw new Module.Fault(E_PARAMETER);
  }

  public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
      throws OncRpcException, IOException
  {
    if (program == PORTMAP && procedure == 3) {
      Xdr q = new Xdr(0, 0, 0, 0);
      call.retrieveCall(q);
      call.reply(new Xdr(q.i(0) == CORE && q.i(1) == 1 && q.i(2) == TCP ? core.getPort() : 0));
    } else if (program == PORTMAP) {
      call.failProcedureUnavailable();
    } else if (program != CORE) {
      call.failProgramUnavailable();
    } else if (procedure == 10) {
      Xdr q = new Xdr(0, 0, 0, "");
      call.retrieveCall(q);
      if (!"inst0".equals(q.values[3])) {
        call.reply(new Xdr(E_NO_DEVICE, 0, 0, 0));
      } else {
        int link;
        synchronized (this) {
          link = nextLink++;
        }
        links.put(link, new byte[0]);
        call.reply(new Xdr(0, link, 0, 1024));
      }
    } else if (procedure == 11) {
      Xdr q = new Xdr(0, 0, 0, 0, new byte[0]);
      call.retrieveCall(q);
      byte[] data = (byte[])q.values[4];
      call.reply(new Xdr(write(q.i(0), new String(data, StandardCharsets.US_ASCII)), data.length));
    } else if (procedure == 12) {
      Xdr q = new Xdr(0, 0, 0, 0, 0, 0);
      call.retrieveCall(q);
      byte[] pending = links.get(q.i(0));
      if (pending == null || pending.length == 0) {
        call.reply(new Xdr(pending == null ? E_BAD_LINK : E_TIMEOUT, 0, new byte[0]));
      } else {
        int n = Math.min(pending.length, q.i(1));
        links.put(q.i(0), Arrays.copyOfRange(pending, n, pending.length));
        call.reply(new Xdr(0, n == pending.length ? 4 : 1, Arrays.copyOf(pending, n)));
      }
    } else if (procedure == 23) {
      Xdr q = new Xdr(0);
      call.retrieveCall(q);
      call.reply(new Xdr(links.remove(q.i(0)) == null ? E_BAD_LINK : 0));
    } else {
      call.failProcedureUnavailable();
    }
  }

  /** Runs one written command on a link; the VXI-11 error code, 0 when done. */
  private int write(int link, String text)
  {
    if (!links.containsKey(link))
      return E_BAD_LINK;
    String line = text.trim();
    int space = line.indexOf(' ');
    String header = (space < 0 ? line : line.substring(0, space)).toUpperCase();
    try {
      String reply;
      synchronized (this) {
        reply = command(header, space < 0 ? null : line.substring(space + 1).trim());
      }
      if (reply != null)
        links.put(link, (reply + "\n").getBytes(StandardCharsets.US_ASCII));
      return 0;
    } catch (Module.Fault e) {
      return e.code;
    }
  }
}
