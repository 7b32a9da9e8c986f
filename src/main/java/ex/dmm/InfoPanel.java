/*
 * Shows device and version information as an HTML page in a read-only text pane inside a scroll
 * pane. start raises the busy indicator and launches a SwingWorker that reads the firmware and
 * hardware versions from the device in the background. Its done callback, which runs on the event
 * thread, clears the busy indicator and then either redraws the page or posts a status warning if
 * the query failed. stop clears the identity and version fields and redraws at once. The isStarted
 * flag keeps a query that finishes late from redrawing after a stop.
 */
package ex.dmm;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

public class InfoPanel extends JPanel implements SfpPanel
{
  public static final long serialVersionUID = -1;

  /**
   * Set once by the constructor; the source of the client, slot, chassis, panel version, progress
   * and status calls.
   */
  private Sfp sfpCalls = null;
  /**
   * True from start until stop; done reads it to decide whether freshly queried data is drawn.
   */
  private boolean isStarted = false;

  /**
   * Each of these is optional: updateTextPane leaves out any that is null or empty.
   */
  private URL logoUrl = null;
  private String firmwareVersion = null;
  private String hardwareVersion = null;
  private String manufacturer = null;
  private String model = null;
  private String description = null;

  private JScrollPane scrollPane = null;
  private JTextPane  textPane = null;

  public InfoPanel(Sfp sfpCalls)
  {
    super();
    this.sfpCalls = sfpCalls;
    initialize();
  }

  private void initialize()
  {
    this.setLayout(new BorderLayout());
    add(getScrollPane(), BorderLayout.CENTER);
    // Draws the page once before any query, so until start completes only the panel version
    // appears.
    updateTextPane();
  }

  @Override
  public void start()
  {
    isStarted = true;
    // Balanced by progressFinish at the top of done, which runs whether the query succeeded or
    // failed.
    sfpCalls.progressStart();

    new SwingWorker<Void , Void>() {
      @Override
      public Void doInBackground() throws IOException
      {
        // query the device off the UI thread
        updateGlobals();
        return null;
      }

      @Override
      public void done()
      {
        sfpCalls.progressFinish();
        // get rethrows an IOException from doInBackground wrapped in an ExecutionException, which
        // is caught below.
        try {
          get();
          // update UI after busy cursor; a panel stopped meanwhile keeps its cleared page
          if (isStarted)
            updateTextPane();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
          // The page is not redrawn on failure, so it keeps whatever it showed before.
          sfpCalls.statusWarning("Failed to query device information: "
              + PlatformCore.getMessage(e));
        }
      }
    }.execute();
  }

  @Override
  public boolean isStarted()
  {
    return isStarted;
  }

  @Override
  public void stop()
  {
    isStarted = false;

    firmwareVersion = null;
    hardwareVersion = null;
    manufacturer = null;
    model = null;
    description = null;

    // After the clears, only the panel version and any logo remain on the page.
    updateTextPane();
  }

  @Override
  public void close()
  { }

  @Override
  public void visible(boolean isVisible)
  { }

  @Override
  public void locked(boolean isLocked)
  { }

  private JScrollPane getScrollPane()
  {
    if (scrollPane == null) {
      scrollPane = new JScrollPane();
      scrollPane.setViewportView(getTextPane());
    }
    return scrollPane;
  }

  private JTextPane getTextPane()
  {
    if (textPane == null) {
      // created only for its side effect of preparing the HTML parser
      new ParserDelegator();
      textPane = new JTextPane();
      textPane.setEditable(false);
      textPane.setContentType("text/html");
    }
    return textPane;
  }

  private void updateGlobals() throws IOException
  {
    Client client = sfpCalls.getConnectedClient();
    int slot = sfpCalls.getSlot();
    int chassis = sfpCalls.getChassis();

    // An IOException here ends the worker before the hardware version is read, and done reports it
    // as a warning.
    firmwareVersion = PlatformCore.getFirmwareVersion(client, slot);

    try {
      // A RetvalException is swallowed and leaves hardwareVersion unchanged, so the page omits it
      // when it is still null.
      hardwareVersion = PlatformCore.getModuleVersion(client, slot, chassis);
    } catch (Client.RetvalException e) {
    }
  }

  @SuppressWarnings("null")
  private void updateTextPane()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("<html>\n<head>\n");
    sb.append("<title>Device Info</title>\n");
    sb.append("</head>\n<body>\n");

    if (logoUrl != null)
      sb.append("<p><img src='" + logoUrl + "' alt='logo'></p>\n");

    // Builds a heading that joins the present names with a line break. With manufacturer "A" and
    // model "B": header becomes "A", breaker becomes "A<br>", then header becomes "A<br>B". With
    // only model "B", header is just "B".
    String header = null;
    String breaker = "";
    if (manufacturer != null && !manufacturer.isEmpty()) {
      header = breaker + manufacturer;
      breaker = header + "<br>";
    }
    if (model != null && !model.isEmpty()) {
      header = breaker + model;
      breaker = header + "<br>";
    }

    // header stays null when both names are missing, and then no heading is written.
    if (header != null)
      sb.append("<h2>" + header + "</h2>\n");

    if (description != null && !description.isEmpty())
      sb.append("<p>" + description + "</p>\n");

    sb.append("<p><b><u>Version Information</u></b></p>\n<ul>\n");
    // The panel version comes from the Sfp and needs no device query, so this line is always
    // present.
    sb.append("<li>Soft Front Panel Version: <tt>" + sfpCalls.getVersion() + "</tt>\n");

    if (firmwareVersion != null && !firmwareVersion.isEmpty())
      sb.append("<li>Firmware Version: <tt>" + firmwareVersion + "</tt>\n");

    if (hardwareVersion != null && !hardwareVersion.isEmpty())
      sb.append("<li>Hardware Version: <tt>" + hardwareVersion + "</tt>\n");

    sb.append("</ul>\n");

    sb.append("</body>\n</html>\n");

    getTextPane().setText(sb.toString());
  }
}
