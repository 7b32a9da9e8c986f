package stub;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the test and measurement chassis: listens on loopback for ex.Client connections
 * and answers each request at its slot. Slot 0 holds the platform services (identity, lock,
 * reset, self test, uptime, eventWait); the other slots hold stand-in modules. Each connection is
 * served by its own thread, so one may block in eventWait while another reads.
 * <p>
 * Settings (system properties): sfp.port (7700), stub.dmmSlot (5), stub.lxiSlot (7); main also
 * starts the {@link Bench} (see its settings).
 */
public class Chassis
{
  public static final int E_NO_MODULE = 0xBAAD0001;
  public static final int E_LOCKED_BY_OTHER = 0xBAAD0029;

  final Map<Integer, Module> modules = new ConcurrentHashMap<Integer, Module>();
  final PlatformServices platform = new PlatformServices(this);
  /** The DMM's input, driven by the bench sources. */
  public final Signal input = new Signal();
  private final ServerSocket server;

  public Chassis(int port) throws IOException
  {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  /** The chassis with the stand-in DMM and LXI sync card in their slots. */
  public static Chassis standard(int port) throws IOException
  {
    Chassis chassis = new Chassis(port);
    chassis.add(Integer.getInteger("stub.dmmSlot", 5), new DmmModule(chassis.input));
    chassis.add(Integer.getInteger("stub.lxiSlot", 7), new LxiSyncCard());
    return chassis;
  }

  public static void main(String[] args) throws IOException, InterruptedException
  {
    Chassis chassis = standard(Integer.getInteger("sfp.port", 7700));
    chassis.start();
    System.out.println("Stand-in chassis listening on " + chassis.server.getLocalSocketAddress()
        + ", modules in slots " + chassis.modules.keySet());
    System.out.println("Stand-in bench: " + Bench.start(chassis.input));
    Thread.currentThread().join();
  }

  public void add(int slot, Module module)
  {
    modules.put(slot, module);
  }

  /** Takes the module out of its slot. */
  public void remove(int slot)
  {
    modules.remove(slot);
  }

  public Module get(int slot)
  {
    return modules.get(slot);
  }

  public int getPort()
  {
    return server.getLocalPort();
  }

  public void start()
  {
    Thread t = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          Thread c = new Thread(() -> serve(s));
          c.setDaemon(true);
          c.start();
        }
      } catch (IOException e) {
        // closed
      }
    });
    t.setDaemon(true);
    t.start();
  }

  public void stop() throws IOException
  {
    server.close();
  }

  private void serve(Socket socket)
  {
    Object connection = new Object();
    try (Socket s = socket) {
      s.setTcpNoDelay(true);
      ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
      out.flush();
      ObjectInputStream in = new ObjectInputStream(s.getInputStream());
      while (true) {
        Object[] request = (Object[])in.readObject();
        out.writeObject(answer(connection, (Integer)request[0], (String)request[1], (Object[])request[2]));
        out.reset();
        out.flush();
      }
    } catch (IOException | ClassNotFoundException e) {
      // connection closed
    } finally {
      platform.release(connection);
    }
  }

  /** The reply array: the return value, then the payload. */
  Object[] answer(Object connection, int slot, String op, Object[] args)
  {
    try {
      Object[] payload;
      if (slot == 0) {
        payload = platform.call(connection, op, args);
      } else {
        Module module = modules.get(slot);
        if (module == null)
          throw new Module.Fault(E_NO_MODULE);
        if (!op.startsWith("get") && !platform.mayChange(connection, slot))
          throw new Module.Fault(E_LOCKED_BY_OTHER);
        payload = module.call(op, args);
      }
      Object[] reply = new Object[payload.length + 1];
      reply[0] = 0;
      System.arraycopy(payload, 0, reply, 1, payload.length);
      return reply;
    } catch (Module.Fault e) {
      return new Object[] { e.code };
    } catch (RuntimeException e) {
      return new Object[] { Module.E_BAD_ARGUMENT };
    }
  }
}
