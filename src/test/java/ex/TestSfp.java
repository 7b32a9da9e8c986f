package ex;

import java.io.IOException;

/**
 * The smallest host for a panel in tests: a connection to the stand-in chassis and the slot.
 */
public class TestSfp implements Sfp
{
  public final Client client = new Client();
  public final int slot;
  public volatile String warning = null;
  public volatile String info = null;

  public TestSfp(int port, int slot) throws IOException
  {
    client.connect("localhost", port);
    this.slot = slot;
  }

  public Client getConnectedClient() { return client; }
  public void dupConnectedClient(Client target) throws IOException { target.connect("localhost", client.getPort()); }
  public int getSlot() { return slot; }
  public int getChassis() { return 0; }
  public void statusWarning(String message) { warning = message; }
  public void statusInfo(String message) { info = message; }
  public void progressStart() { }
  public void progressFinish() { }
  public String getVersion() { return "test"; }
  public String getTitle() { return "test"; }
}
