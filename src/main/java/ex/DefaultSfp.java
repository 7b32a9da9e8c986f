package ex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;

/**
 * The host of a module's panel when it runs on its own: connects to the chassis, checks the
 * module in the slot, and shows the tabs with a status line and a busy indicator.
 */
public abstract class DefaultSfp extends JPanel implements Sfp
{
  public static final long serialVersionUID = -1;

  private String host = null;
  private int port = 0;
  private int slot = 0;
  private int chassis = 0;
  private Client client = null;
  private int busy = 0;

  private final JTabbedPane tabbedPane = new JTabbedPane();
  private final JLabel statusLabel = new JLabel(" ");
  private final JProgressBar progressBar = new JProgressBar();

  /**
   * Runs the panel as a program. The arguments are HOST SLOT [CHASSIS]; the chassis is 0 when it
   * is not given. A failed connection or a slot without the module is shown to the user.
   */
  public static void initStandalone(final DefaultSfp sfp, String[] args)
  {
    if (args.length < 2) {
      System.err.println("Usage: Sfp HOST SLOT [CHASSIS]");
      return;
    }
    sfp.host = args[0];
    // A non-numeric SLOT or CHASSIS throws NumberFormatException here, before any window opens.
    sfp.slot = Integer.parseInt(args[1]);
    sfp.chassis = args.length > 2 ? Integer.parseInt(args[2]) : 0;
    // open() builds Swing components, so it runs on the event thread.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run()
      {
        sfp.open();
      }
    });
  }

  private void open()
  {
    Slot.Type type;
    // The chassis's TCP port is a setting; the host comes from the command line.
    port = Integer.getInteger("sfp.port", 7700);
    try {
      client = new Client();
      client.connect(host, port);
      type = query(client, slot, chassis);
    } catch (IOException e) {
      // client is already set here even when connect failed, and close does nothing without a
      // socket.
      client.close();
      JOptionPane.showMessageDialog(null, "Cannot reach the module at " + host + ":" + port
          + ", slot " + slot + ": " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (type != Slot.Type.Dmm) {
      client.close();
      JOptionPane.showMessageDialog(null, "Slot " + slot + " holds no module for this panel ("
          + type + ").", getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }

    final Component[] tabs = getTabs();
    for (Component tab : tabs)
      tabbedPane.addTab(tab.getName(), tab);
    // getDefaultTab() must return one of the tabs, or JTabbedPane throws IllegalArgumentException.
    tabbedPane.setSelectedComponent(getDefaultTab());
    JPanel statusBar = new JPanel(new BorderLayout());
    statusBar.add(statusLabel, BorderLayout.CENTER);
    progressBar.setVisible(false);
    statusBar.add(progressBar, BorderLayout.EAST);
    setLayout(new BorderLayout());
    add(tabbedPane, BorderLayout.CENTER);
    add(statusBar, BorderLayout.SOUTH);

    JFrame frame = new JFrame(getTitle() + " " + getVersion());
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // The listener runs before EXIT_ON_CLOSE ends the program. Each tab is stopped and closed
    // first and the shared connection last, since the tabs may still be using it.
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e)
      {
        for (Component tab : tabs) {
          ((SfpPanel)tab).stop();
          ((SfpPanel)tab).close();
        }
        client.close();
      }
    });
    frame.setContentPane(this);
    frame.pack();
    frame.setVisible(true);

    // Tabs start only once the frame is shown, and each must be an SfpPanel.
    for (Component tab : tabs)
      ((SfpPanel)tab).start();
    showSelectedTab(tabs);
    // The listener is added after the first call, so the initial visibility is sent only once.
    tabbedPane.addChangeListener(e -> showSelectedTab(tabs));
  }

  /** Tells the hidden tabs first, then the one shown. */
  private void showSelectedTab(Component[] tabs)
  {
    Component selected = tabbedPane.getSelectedComponent();
    for (Component tab : tabs)
      if (tab != selected)
        ((SfpPanel)tab).visible(false);
    ((SfpPanel)selected).visible(true);
  }

  /** The kind of module in the slot. */
  protected abstract Slot.Type query(Client client, int slot, int chassis) throws IOException;

  /** The tabs in the order shown; each is an SfpPanel whose name is its title. */
  protected abstract Component[] getTabs();

  protected abstract Component getDefaultTab();

  @Override
  public Client getConnectedClient() throws IOException
  {
    return client;
  }

  @Override
  public void dupConnectedClient(Client target) throws IOException
  {
    // A separate socket to the same host and port, with its own lock, so a long call on it does
    // not hold the main connection.
    target.connect(host, port);
  }

  @Override
  public int getSlot()
  {
    return slot;
  }

  @Override
  public int getChassis()
  {
    return chassis;
  }

  @Override
  public void statusWarning(final String message)
  {
    EventQueue.invokeLater(() -> {
      statusLabel.setForeground(java.awt.Color.RED);
      statusLabel.setText(message);
    });
  }

  @Override
  public void statusInfo(final String message)
  {
    EventQueue.invokeLater(() -> {
      statusLabel.setForeground(java.awt.Color.BLACK);
      statusLabel.setText(message);
    });
  }

  /** Busy periods may overlap; the indicator shows until the last one ends. */
  @Override
  public synchronized void progressStart()
  {
    busy++;
    // showBusy reads the count when it runs on the event thread, so every queued call shows the
    // latest state.
    EventQueue.invokeLater(this::showBusy);
  }

  @Override
  public synchronized void progressFinish()
  {
    // Clamped so that an unmatched finish cannot drive the count below zero.
    busy = Math.max(0, busy - 1);
    EventQueue.invokeLater(this::showBusy);
  }

  private synchronized void showBusy()
  {
    progressBar.setIndeterminate(busy > 0);
    progressBar.setVisible(busy > 0);
  }
}
