package ex.util.vxi11Instruments;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcGetPortResult;
import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.OncRpcServerIdent;
import org.acplt.oncrpc.OncRpcTcpClient;
import org.acplt.oncrpc.OncRpcUdpClient;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * One VXI-11 link to a bench instrument. The portmapper on the host (port: setting
 * vxi11.portmapPort, 111) gives the TCP port of the core channel (program 0x0607AF version 1);
 * create_link opens the device "inst0", device_write sends a text command, device_read fetches
 * the reply of a query, destroy_link closes.
 */
public class Vxi11Device
{
  public static final int DEVICE_CORE = 0x0607AF;
  public static final int DEVICE_CORE_VERSION = 1;
  public static final int CREATE_LINK = 10;
  public static final int DEVICE_WRITE = 11;
  public static final int DEVICE_READ = 12;
  public static final int DESTROY_LINK = 23;
  public static final int PORTMAP = 100000;
  public static final int PORTMAP_VERSION = 2;
  public static final int PORTMAP_GETPORT = 3;
  /**
   * Bit 8 of device_write's flags is END: the data ends the message. Bit 4 of device_read's reason
   * says the last chunk of the reply has come.
   */
  static final int FLAG_END = 8;
  public static final int REASON_END = 4;
  /** io_timeout of reads and writes, ms; a reference DMM may average for a while. */
  static final int IO_TIMEOUT = 60000;
  static final int CONNECT_TIMEOUT = 5000;
  static final int DISCOVERY_TIMEOUT = 1000;

  private final String host;
  private final OncRpcClient client;
  private final int link;

  protected Vxi11Device(String host) throws IOException
  {
    this.host = host;
    InetAddress address = InetAddress.getByName(host);
    try {
      client = new OncRpcTcpClient(address, DEVICE_CORE, DEVICE_CORE_VERSION, corePort(address), 8192,
          CONNECT_TIMEOUT);
    } catch (OncRpcException | IOException e) {
      throw new IOException(host + ": " + e.getMessage(), e);
    }
    // The RPC timeout is the io_timeout plus the connect time, 65000 ms, so the instrument's own
    // timeout answer can arrive before the client gives up.
    client.setTimeout(IO_TIMEOUT + CONNECT_TIMEOUT);
    // Create_LinkResp is four ints: error, link id, abort port and largest write size; only the
    // first two are read.
    Xdr reply = new Xdr(0, 0, 0, 0);
    try {
      // Create_LinkParms: client id 0, no lock, lock timeout 0, device name.
      call(CREATE_LINK, new Xdr(0, 0, 0, "inst0"), reply);
      check(reply.i(0), "create_link");
    } catch (IOException e) {
      // The constructor throws, so no caller could close this connection later.
      close(client);
      throw e;
    }
    link = reply.i(1);
  }

  static int portmapPort()
  {
    // Falls back to 111 when the property is absent or not a number.
    return Integer.getInteger("vxi11.portmapPort", 111);
  }

  /** The TCP port of the core channel, asked of the portmapper at address over TCP. */
  private static int corePort(InetAddress address) throws OncRpcException, IOException
  {
    OncRpcClient portmap = new OncRpcTcpClient(address, PORTMAP, PORTMAP_VERSION, portmapPort(), 8192,
        CONNECT_TIMEOUT);
    try {
      OncRpcGetPortResult result = new OncRpcGetPortResult();
      portmap.setTimeout(CONNECT_TIMEOUT);
      portmap.call(PORTMAP_GETPORT, new OncRpcServerIdent(DEVICE_CORE, DEVICE_CORE_VERSION,
          OncRpcProtocols.ONCRPC_TCP, 0), result);
      // The portmapper answers port 0 when the program is not registered.
      if (result.port == 0)
        throw new IOException("no VXI-11 instrument");
      return result.port;
    } finally {
      portmap.close();
    }
  }

  /**
   * The hosts whose portmapper knows a VXI-11 core channel, asked over UDP at each address of the
   * setting vxi11.discover (comma-separated; default the LAN broadcast 255.255.255.255).
   */
  static List<String> discover() throws IOException
  {
    List<String> found = new ArrayList<String>();
    // Every address is asked in turn. An unknown host name ends discovery with its
    // UnknownHostException, which is not wrapped.
    for (String a : System.getProperty("vxi11.discover", "255.255.255.255").split(",")) {
      try {
        OncRpcUdpClient portmap = new OncRpcUdpClient(InetAddress.getByName(a.trim()), PORTMAP,
            PORTMAP_VERSION, portmapPort());
        try {
          portmap.setTimeout(DISCOVERY_TIMEOUT);
          portmap.broadcastCall(PORTMAP_GETPORT, new OncRpcServerIdent(DEVICE_CORE, DEVICE_CORE_VERSION,
              OncRpcProtocols.ONCRPC_TCP, 0), new OncRpcGetPortResult(), e -> {
                String host = e.getReplyAddress().getHostAddress();
                // Port 0 means that host has no core channel. A host answering again, or to
                // several addresses, is listed once, in order of first answer.
                if (((OncRpcGetPortResult)e.getReply()).port != 0 && !found.contains(host))
                  found.add(host);
              });
        } finally {
          portmap.close();
        }
      } catch (OncRpcException e) {
        throw new IOException(a + ": " + e.getMessage(), e);
      }
    }
    return found;
  }

  /** Sends one command; an error answered by the instrument is thrown. */
  protected synchronized void write(String command) throws IOException
  {
    // Device_WriteResp: error, bytes written.
    Xdr reply = new Xdr(0, 0);
    // Device_WriteParms: link, io_timeout, lock timeout, flags with END, data. The line end is
    // part of the data.
    call(DEVICE_WRITE, new Xdr(link, IO_TIMEOUT, 0, FLAG_END,
        (command + "\n").getBytes(StandardCharsets.US_ASCII)), reply);
    check(reply.i(0), command);
  }

  /** Sends a query and returns its reply, without the line end. */
  protected synchronized String query(String command) throws IOException
  {
    write(command);
    StringBuilder text = new StringBuilder();
    // Device_ReadResp: error, reason, data. It is reused for each chunk, as decoding replaces the
    // slots.
    Xdr reply = new Xdr(0, 0, new byte[0]);
    do {
      // Device_ReadParms: link, at most 4096 bytes, io_timeout, lock timeout, flags, term char. A
      // longer reply takes several reads.
      call(DEVICE_READ, new Xdr(link, 4096, IO_TIMEOUT, 0, 0, 0), reply);
      check(reply.i(0), command);
      text.append(new String((byte[])reply.values[2], StandardCharsets.US_ASCII));
    } while ((reply.i(1) & REASON_END) == 0);
    // trim also drops the line end and any other whitespace at either end.
    return text.toString().trim();
  }

  /** The identity: manufacturer, model, serial number, revision. */
  String identity() throws IOException
  {
    return query("*IDN?");
  }

  /** The instrument's own calibration date. */
  String calibrationInfo() throws IOException
  {
    return query("CAL:DATE?");
  }

  /** Destroys the link and closes the connection. */
  public synchronized void close() throws IOException
  {
    try {
      // The connection is closed even when destroy_link fails.
      call(DESTROY_LINK, new Xdr(link), new Xdr(0));
    } finally {
      close(client);
    }
  }

  /**
   * Used by the constructor's failure path and by close. An error while closing is dropped so it
   * cannot hide the one being thrown.
   */
  private static void close(OncRpcClient client)
  {
    try {
      client.close();
    } catch (OncRpcException e) {
      // already closed
    }
  }

  private void call(int procedure, Xdr params, Xdr reply) throws IOException
  {
    try {
      client.call(procedure, params, reply);
    } catch (OncRpcException e) {
      throw new IOException(host + ": " + e.getMessage(), e);
    }
  }

  private void check(int error, String what) throws IOException
  {
    if (error != 0)
      throw new IOException(host + ": VXI-11 error " + error + " on " + what);
  }

  /**
   * XDR values in a row: ints, strings and opaque byte arrays; decoding keeps each slot's type.
   * The bench stand-in speaks through it too.
   */
  public static class Xdr implements XdrAble
  {
    /**
     * Each slot's type picks its XDR form: an Integer is an int and a String is a string. Anything
     * else must be a byte[] or the cast fails.
     */
    public final Object[] values;

    public Xdr(Object... values)
    {
      this.values = values;
    }

    /**
     * Throws ClassCastException when slot n does not hold an Integer.
     */
    public int i(int n)
    {
      return (Integer)values[n];
    }

    public void xdrEncode(XdrEncodingStream x) throws OncRpcException, IOException
    {
      for (Object v : values)
        if (v instanceof Integer)
          x.xdrEncodeInt((Integer)v);
        else if (v instanceof String)
          x.xdrEncodeString((String)v);
        else
          x.xdrEncodeDynamicOpaque((byte[])v);
    }

    public void xdrDecode(XdrDecodingStream x) throws OncRpcException, IOException
    {
      // The value in a slot only chooses what to read there, and the decoded value replaces it. So
      // an Xdr built with placeholders serves as a reply.
      for (int n = 0; n < values.length; n++)
        if (values[n] instanceof Integer)
          values[n] = x.xdrDecodeInt();
        else if (values[n] instanceof String)
          values[n] = x.xdrDecodeString();
        else
          values[n] = x.xdrDecodeDynamicOpaque();
    }
  }
}
