package stub;

import static ex.util.vxi11Instruments.Vxi11Device.*;

import ex.util.vxi11Instruments.Vxi11Device.Xdr;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransport;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;
import org.acplt.oncrpc.server.OncRpcUdpServerTransport;

/**
 * Stand-in for the LAN side of one bench instrument: on one loopback address, a portmapper (UDP
 * and TCP, GETPORT only) and the VXI-11 core channel (create_link, device_write, device_read,
 * destroy_link, device "inst0"). Each written line goes to {@link #command}, except the queries
 * every instrument answers: *IDN? ("Stand-in,MODEL,SERIAL,1.0", the serial number made from the
 * address) and CAL:DATE? (the bench's calibration date). A query's reply waits for device_read. A
 * refused command answers its error code in device_write.
 */
public abstract class Vxi11Server implements OncRpcDispatchable
{
  public static final int E_SYNTAX = 1;
  public static final int E_NO_DEVICE = 3;
  public static final int E_BAD_LINK = 4;
  public static final int E_PARAMETER = 5;
  public static final int E_TIMEOUT = 15;

  protected final InetAddress address;
  private final String identity;
  private final OncRpcServerTransport core;
  private final OncRpcServerTransport[] portmap;
  /** Per open link, the pending reply (empty when none). */
  private final Map<Integer, byte[]> links = new ConcurrentHashMap<Integer, byte[]>();
  private int nextLink = 1;

  protected Vxi11Server(String model, InetAddress address, int portmapPort) throws IOException
  {
    if (!address.isLoopbackAddress())
      throw new IOException(address + " is not a loopback address");
    this.address = address;
    identity = String.format("Stand-in,%s,SN%08X,1.0", model,
        ByteBuffer.wrap(address.getAddress()).getInt());
    try {
      core = new OncRpcTcpServerTransport(this, address, 0, info(DEVICE_CORE, DEVICE_CORE_VERSION), 8192);
      portmap = new OncRpcServerTransport[] {
          new OncRpcUdpServerTransport(this, address, portmapPort, info(PORTMAP, PORTMAP_VERSION), 8192),
          new OncRpcTcpServerTransport(this, address, portmapPort, info(PORTMAP, PORTMAP_VERSION), 8192) };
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

  /** "a,b": two numbers, a within min0..max0 and b within min1..max1. */
  protected static double[] pair(String argument, double min0, double max0, double min1, double max1)
      throws Module.Fault
  {
    String[] p = argument == null ? new String[0] : argument.split(",");
    if (p.length != 2)
      throw new Module.Fault(E_PARAMETER);
    return new double[] { number(p[0], min0, max0), number(p[1], min1, max1) };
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
    if (program == PORTMAP && procedure == PORTMAP_GETPORT) {
      Xdr q = new Xdr(0, 0, 0, 0);
      call.retrieveCall(q);
      call.reply(new Xdr(q.i(0) == DEVICE_CORE && q.i(1) == DEVICE_CORE_VERSION
          && q.i(2) == OncRpcProtocols.ONCRPC_TCP ? core.getPort() : 0));
    } else if (program == PORTMAP) {
      // Only GETPORT is served here. A real portmapper also answers NULL, SET, UNSET, DUMP and
      // CALLIT, which this stub fails as unavailable.
      call.failProcedureUnavailable();
    } else if (program != DEVICE_CORE) {
      call.failProgramUnavailable();
    } else if (procedure == CREATE_LINK) {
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
        // The abort port is 0 and the lockDevice flag is ignored. A real VXI-11 core channel
        // offers an abort channel and takes the device lock when asked.
        call.reply(new Xdr(0, link, 0, 1024));
      }
    } else if (procedure == DEVICE_WRITE) {
      Xdr q = new Xdr(0, 0, 0, 0, new byte[0]);
      call.retrieveCall(q);
      byte[] data = (byte[])q.values[4];
      call.reply(new Xdr(write(q.i(0), new String(data, StandardCharsets.US_ASCII)), data.length));
    } else if (procedure == DEVICE_READ) {
      Xdr q = new Xdr(0, 0, 0, 0, 0, 0);
      call.retrieveCall(q);
      byte[] pending = links.get(q.i(0));
      if (pending == null || pending.length == 0) {
        // With no pending reply this answers I/O timeout (15) at once. In VXI-11, device_read
        // waits up to its io_timeout instead.
        call.reply(new Xdr(pending == null ? E_BAD_LINK : E_TIMEOUT, 0, new byte[0]));
      } else {
        int n = Math.min(pending.length, q.i(1));
        links.put(q.i(0), Arrays.copyOfRange(pending, n, pending.length));
        call.reply(new Xdr(0, n == pending.length ? REASON_END : 1, Arrays.copyOf(pending, n)));
      }
    } else if (procedure == DESTROY_LINK) {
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
        reply = header.equals("*IDN?") ? identity : header.equals("CAL:DATE?") ? Bench.CAL_DATE
            : command(header, space < 0 ? null : line.substring(space + 1).trim());
      }
      if (reply != null)
        links.put(link, (reply + "\n").getBytes(StandardCharsets.US_ASCII));
      return 0;
    } catch (Module.Fault e) {
      return e.code;
    }
  }
}
