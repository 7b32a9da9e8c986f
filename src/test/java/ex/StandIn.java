package ex;

import static org.junit.Assert.assertTrue;

import ex.dmm.DmmSfp;
import ex.dmm.calibration.CalFunctionsPanel.ActionEnum;
import ex.dmm.calibration.CalibrationPanel;
import ex.dmm.calibration.InstrumentsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import stub.Bench;
import stub.Chassis;

/**
 * The program as the README runs it: the stand-in chassis (and, if asked, the bench) in-process,
 * and DmmSfp started against it through DefaultSfp.initStandalone; plus the steps a user takes.
 */
public class StandIn
{
  public interface Action { void run() throws Exception; }

  public final Chassis chassis;
  public Bench bench = null;
  public DmmSfp sfp = null;
  public JFrame frame = null;
  /**
   * Kept so close can put sfp.port back for later tests.
   */
  private final String portBefore = System.getProperty("sfp.port");

  /** Starts the stand-in, then the program against the given slot. */
  public StandIn(boolean withBench, int slot) throws Exception
  {
    chassis = Chassis.standard(0);
    chassis.start();
    if (withBench)
      bench = startBench(chassis);
    // The program takes its port from sfp.port, so it is set before the launch.
    System.setProperty("sfp.port", Integer.toString(chassis.getPort()));
    DmmSfp program = launch(slot);
    // The window is the shown JFrame whose content pane is this program; the wait lasts up to 12
    // s.
    waitFor("the program's window", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && w.isShowing() && ((JFrame)w).getContentPane() == program)
          frame = (JFrame)w;
      return frame != null;
    });
    sfp = program;
  }

  /** The program started as the README starts it, against the chassis on sfp.port. */
  static DmmSfp launch(int slot)
  {
    DmmSfp program = new DmmSfp();
    DmmSfp.initStandalone(program, new String[] { "localhost", Integer.toString(slot) });
    return program;
  }

  /** Starts the program and returns the message it shows instead of a window. */
  public static Object refusal(int port, int slot) throws Exception
  {
    String before = System.getProperty("sfp.port");
    System.setProperty("sfp.port", Integer.toString(port));
    launch(slot);
    // No button is clicked first: the pane showing now is answered with OK.
    Object message = answer(null, null).getMessage();
    restorePort(before);
    return message;
  }

  static void restorePort(String before)
  {
    if (before == null)
      System.clearProperty("sfp.port");
    else
      System.setProperty("sfp.port", before);
  }

  /**
   * Picks a free portmapper port, sets vxi11.portmapPort to it and vxi11.discover to the three
   * instruments' addresses, then starts the bench.
   */
  private static Bench startBench(Chassis chassis) throws IOException
  {
    InetAddress a = Bench.address("stub.calibratorAddress", "127.0.0.2");
    // Binding port 0 on the calibrator's address yields a free UDP port. The socket is closed
    // again so the bench can take it.
    try (DatagramSocket s = new DatagramSocket(0, a)) {
      System.setProperty("vxi11.portmapPort", Integer.toString(s.getLocalPort()));
    }
    // Discovery asks these three addresses instead of the broadcast.
    System.setProperty("vxi11.discover", a.getHostAddress() + ","
        + Bench.address("stub.refDmmAddress", "127.0.0.3").getHostAddress() + ","
        + Bench.address("stub.funcGenAddress", "127.0.0.4").getHostAddress());
    return Bench.start(chassis.input);
  }

  public Client client() throws Exception
  {
    return sfp.getConnectedClient();
  }

  /** The status line's text. */
  public String status() throws Exception
  {
    String[] text = { null };
    edt(() -> text[0] = StandIn.<JLabel>field(sfp, "statusLabel").getText());
    return text[0];
  }

  /** Shows the tab that is a T, as a click on it does, and returns it. */
  public <T extends Component> T tab(Class<T> type) throws Exception
  {
    JTabbedPane tabs = field(sfp, "tabbedPane");
    Component[] found = { null };
    edt(() -> {
      for (Component c : tabs.getComponents())
        if (type.isInstance(c))
          tabs.setSelectedComponent(found[0] = c);
    });
    return type.cast(found[0]);
  }

  /** The program's own exit path, without ending the JVM; then the stand-in stops. */
  public void close() throws Exception
  {
    edt(() -> {
      // The listeners are called directly and no event is posted, so the frame's default close
      // operation never runs.
      for (WindowListener l : frame.getWindowListeners())
        l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      frame.dispose();
    });
    if (bench != null)
      bench.stop();
    chassis.stop();
    restorePort(portBefore);
  }

  public static void edt(Action a) throws Exception
  {
    // invokeAndWait throws when called on the dispatch thread, so the action runs here.
    if (EventQueue.isDispatchThread()) {
      a.run();
      return;
    }
    Exception[] e = { null };
    // Exceptions thrown on the dispatch thread are carried back and rethrown in this thread.
    EventQueue.invokeAndWait(() -> { try { a.run(); } catch (Exception x) { e[0] = x; } });
    if (e[0] != null)
      throw e[0];
  }

  public static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    waitFor(what, 12000, condition);
  }

  public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception
  {
    boolean[] ok = { false };
    // The deadline is checked before each try. The condition then runs on the dispatch thread,
    // followed by a 50 ms pause.
    for (long end = System.currentTimeMillis() + ms; !ok[0]; Thread.sleep(50)) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      edt(() -> ok[0] = condition.call());
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T field(Object o, String name) throws Exception
  {
    // Walks up to Object, so private fields of superclasses are found. The last lookup's
    // NoSuchFieldException is thrown.
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(o);
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null)
          throw e;
      }
  }

  /** A choice made through the open popup, as a user makes it. */
  public static void pick(JComboBox<?> box, Object item) throws Exception
  {
    edt(() -> { box.showPopup(); box.setSelectedItem(item); box.hidePopup(); });
  }

  /** Text typed into a field, then the focus leaves it. */
  public static void type(JTextField field, String text) throws Exception
  {
    edt(() -> {
      field.setText(text);
      // Only listeners whose class is under ex. get the focus loss; Swing's own do not.
      for (FocusListener l : field.getFocusListeners())
        if (l.getClass().getName().startsWith("ex."))
          l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    });
  }

  public static void click(AbstractButton b) throws Exception
  {
    edt(b::doClick);
  }

  /** Discovery from the calibrator's host field, then Connect, as a user does. */
  public static void connectInstruments(CalibrationPanel panel) throws Exception
  {
    InstrumentsPanel instruments = panel.getInstPanel();
    type(instruments.getCalibrator().getHost(), "127.0.0.2");
    // Discovery counts as done once the function generator's host, the last of the three, is
    // filled; the wait lasts up to 30 s.
    waitFor("discovery", 30000, () -> instruments.getArb().getHost().getText().equals("127.0.0.4"));
    click(instruments.getConnectButton());
    waitFor("the connection", () -> instruments.getConnectButton().getText().equals("Disconnect"));
  }

  /** The action and only these functions chosen in the Calibration tab; returns Initiate. */
  public static JToggleButton select(CalibrationPanel panel, ActionEnum action, String... functions) throws Exception
  {
    pick(field(panel.getFuncPanel(), "actionBox"), action);
    for (JCheckBox check : StandIn.<JCheckBox[]>field(panel.getFuncPanel(), "checks"))
      if (check.isSelected() != Arrays.asList(functions).contains(check.getText()))
        click(check);
    return panel.getStatusPanel().getCalibrateButton();
  }

  /**
   * A run as a user makes it: selected, Initiate, its dialogs confirmed (declining to save earlier
   * results) until the button reads Initiate again. Returns the rows shown.
   */
  public static List<String[]> run(CalibrationPanel panel, ActionEnum action, String... functions) throws Exception
  {
    JToggleButton b = select(panel, action, functions);
    click(b);
    waitFor("the end of the run", 120000, () -> {
      JOptionPane pane = optionPane();
      if (pane != null)
        button(pane, String.valueOf(pane.getMessage()).contains("unsaved") ? "No" : "OK").doClick();
      return b.getText().equals("Initiate");
    });
    List<String[]> rows = new ArrayList<String[]>();
    edt(() -> {
      // Each row is a Vector; a cell that is not a String fails the copy.
      for (Object row : panel.getResultsPanel().getModel().getDataVector())
        rows.add(((Vector<?>)row).toArray(new String[0]));
    });
    return rows;
  }

  /** The file chooser showing now: f chosen in it. */
  public static void choose(File f) throws Exception
  {
    JFileChooser[] chooser = { null };
    waitFor("the file chooser", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && find(w, JFileChooser.class) != null)
          chooser[0] = find(w, JFileChooser.class);
      return chooser[0] != null;
    });
    edt(() -> { chooser[0].setSelectedFile(f); chooser[0].approveSelection(); });
  }

  /** The option pane showing now, or null. */
  public static JOptionPane optionPane()
  {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null)
        return find(w, JOptionPane.class);
    return null;
  }

  /** Waits for an option pane and closes its window instead of answering it. */
  public static void closeQuestion() throws Exception
  {
    waitFor("the question", () -> optionPane() != null);
    edt(() -> {
      Window w = SwingUtilities.getWindowAncestor(optionPane());
      // Sent as the window's close box sends it, so the pane closes without a chosen value.
      w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
    });
  }

  /** Answers with OK the option pane that the button opens; see below. */
  public static JOptionPane answer(AbstractButton b, Object value) throws Exception
  {
    return answer(b, value, "OK");
  }

  /**
   * Answers the option pane that the button opens (null: the one showing now): a value to type or
   * choose, or null to leave what it shows; then the pane's button so named. Returns the pane.
   */
  public static JOptionPane answer(AbstractButton b, Object value, String button) throws Exception
  {
    if (b != null)
      EventQueue.invokeLater(b::doClick);
    JOptionPane[] pane = { null };
    waitFor("a dialog", () -> (pane[0] = optionPane()) != null);
    edt(() -> {
      if (value != null) {
        // A combo box wins over a list, and a list over a text field.
        JTextField text = find(pane[0], JTextField.class);
        JComboBox<?> box = find(pane[0], JComboBox.class);
        JList<?> list = find(pane[0], JList.class);
        if (box != null)
          box.setSelectedItem(value);
        else if (list != null)
          list.setSelectedValue(value, false);
        else
          text.setText(value.toString());
      }
      button(pane[0], button).doClick();
    });
    // Waiting for the close keeps the next step from seeing this pane.
    waitFor("the dialog to close", () -> !pane[0].isShowing());
    return pane[0];
  }

  /** The showing button with this text inside c. */
  public static JButton button(Container c, String text)
  {
    for (Component child : c.getComponents()) {
      if (child instanceof JButton && text.equals(((JButton)child).getText()) && child.isShowing())
        return (JButton)child;
      // Depth first, in component order; the first match wins.
      JButton b = child instanceof Container ? button((Container)child, text) : null;
      if (b != null)
        return b;
    }
    return null;
  }

  /** The first showing component of the type inside c. */
  @SuppressWarnings("unchecked")
  public static <T extends Component> T find(Component c, Class<T> type)
  {
    // Hidden components are skipped.
    if (type.isInstance(c) && c.isShowing())
      return (T)c;
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents()) {
        T found = find(child, type);
        if (found != null)
          return found;
      }
    return null;
  }
}
