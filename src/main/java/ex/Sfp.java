package ex;

import java.io.IOException;

/**
 * What the host program offers every panel: the connection to the module and the status line.
 */
public interface Sfp
{
  Client getConnectedClient() throws IOException;

  /** Connects target to the same chassis as the main connection. */
  void dupConnectedClient(Client target) throws IOException;

  int getSlot();

  int getChassis();

  void statusWarning(String message);

  void statusInfo(String message);

  /**
   * Each call is paired with one progressFinish(), and periods may overlap.
   */
  void progressStart();

  void progressFinish();

  String getVersion();

  String getTitle();
}
