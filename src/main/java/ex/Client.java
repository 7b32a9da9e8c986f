package ex;

import ex.platform.Errors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * One TCP connection to the chassis. Each request carries the slot, the operation's name and its
 * arguments as boxed values; each reply is an array whose element 0 is the Integer return value
 * (negative = error code) and whose rest is the payload read through {@link Operation#getArg}.
 */
public class Client
{
  public static final int DEFAULT_TIMEOUT = 20000;

  private Socket socket = null;
  private ObjectOutputStream out = null;
  private ObjectInputStream in = null;

  /**
   * A request or a response. A request holds its arguments; a response is filled by the receive
   * with the return value at index 0 and the payload from index 1.
   */
  public static class Operation
  {
    private final String name;
    private Object[] args;

    private Operation(String name, Object[] args)
    {
      this.name = name;
      this.args = args;
    }

    public Object getArg(int i)
    {
      return args[i];
    }
  }

  /** A negative return value from the chassis. */
  public static class RetvalException extends IOException
  {
    public static final long serialVersionUID = -1;

    private final int retval;

    public RetvalException(int retval)
    {
      super(Errors.toString(retval));
      this.retval = retval;
    }

    public Integer getRetval()
    {
      return retval;
    }
  }

  public Client()
  { }

  public static Operation opCreate(Enum<?> op, Object... args)
  {
    return new Operation(op.name(), args);
  }

  public void connect(String host, int port) throws IOException
  {
    socket = new Socket(host, port);
    socket.setTcpNoDelay(true);
    socket.setSoTimeout(DEFAULT_TIMEOUT);
    // The output header goes out before the input stream is made, because the ObjectInputStream
    // constructor blocks until it reads the peer's header. Without this flush both ends could wait
    // on each other.
    out = new ObjectOutputStream(socket.getOutputStream());
    out.flush();
    in = new ObjectInputStream(socket.getInputStream());
  }

  /** Queues a request; {@link #send()} flushes it. */
  public void opSend(int slot, Operation op) throws IOException
  {
    out.writeObject(new Object[] { slot, op.name, op.args });
    // Clears the stream's record of written objects. An args array sent again is then written with
    // its current contents rather than as a back-reference, and the record does not grow.
    out.reset();
  }

  public void send() throws IOException
  {
    out.flush();
  }

  /** Waits for the next reply and fills resp with it; a negative return value is thrown. */
  public void opRecv(int slot, Operation resp) throws IOException
  {
    try {
      resp.args = (Object[])in.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
    int retval = (Integer)resp.args[0];
    if (retval < 0)
      throw new RetvalException(retval);
  }

  /** Sends one batch and fills resp[i] with the reply to req[i]; the first error is thrown. */
  public synchronized void opSendRecv(int slot, Operation[] req, Operation[] resp) throws IOException
  {
    // Synchronized so that batches from several threads do not interleave. Every reply is read
    // even after an error, which keeps the stream in step, so resp needs one entry per req entry.
    for (Operation op : req)
      opSend(slot, op);
    send();
    RetvalException error = null;
    for (Operation op : resp) {
      try {
        opRecv(slot, op);
      } catch (RetvalException e) {
        if (error == null)
          error = e;
      }
    }
    if (error != null)
      throw error;
  }

  public void setTimeout(int ms)
  {
    // Does nothing before connect, and a failure to set the timeout is ignored.
    try {
      if (socket != null)
        socket.setSoTimeout(ms);
    } catch (IOException e) {
    }
  }

  public void setDefaultTimeout()
  {
    setTimeout(DEFAULT_TIMEOUT);
  }

  /** Closes the connection; a thread blocked in opRecv gets a SocketException. */
  public void close()
  {
    try {
      if (socket != null)
        socket.close();
    } catch (IOException e) {
    }
  }
}
