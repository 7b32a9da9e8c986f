package ex.lxisync;

import static ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum.*;
import static org.junit.Assert.*;

import ex.Client;
import ex.Sfp;
import ex.StandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


public class LxisyncRouteButtonTest
{
  StandIn program;
  Sfp sfp;

  @Before
  public void start() throws Exception
  {
    program = new StandIn(false, 5);
    sfp = program.sfp;
  }

  @After
  public void stop() throws Exception
  {
    program.close();
  }

  static Component find(Component c, Predicate<Component> p)
  {
    if (p.test(c))
      return c;
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents()) {
        Component found = find(child, p);
        if (found != null)
          return found;
      }
    return null;
  }

  static LxisyncRouteButton button(Sfp sfp, LxisyncRouteButton.Direction dir, String line)
  {
    JComboBox<String> lines = new JComboBox<>(new String[] { "BPL0", "BPL1", "BPL2", "BPL3", "BPL4", "BPL5", "BPL6", "BPL7" });
    lines.setSelectedItem(line);
    return new LxisyncRouteButton(sfp, lines, dir);
  }

  /** Presses the button, then in its dialog picks item and OK (null: Cancel); returns "preselected [items]". */
  static String choose(LxisyncRouteButton button, String item) throws Exception
  {
    EventQueue.invokeLater(button::doClick);
    JDialog dialog = null;
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(50);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          dialog = (JDialog)w;
    }
    assertNotNull("no dialog", dialog);
    JDialog d = dialog;
    String[] shown = new String[1];
    EventQueue.invokeAndWait(() -> {
      JComboBox<?> combo = (JComboBox<?>)find(d, JComboBox.class::isInstance);
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < combo.getItemCount(); i++)
        items.add(combo.getItemAt(i));
      shown[0] = combo.getSelectedItem() + " " + items;
      combo.setSelectedItem(item);
      String text = UIManager.getString(item == null ? "OptionPane.cancelButtonText" : "OptionPane.okButtonText");
      ((JButton)find(d, c -> c instanceof JButton && text.equals(((JButton)c).getText()))).doClick();
    });
    return shown[0];
  }

  void set(String line, String sources, String inverted, boolean driven) throws IOException
  {
    LxiSyncCore.setRouteDestinationSourcesList(sfp.getConnectedClient(), 7, line, sources);
    LxiSyncCore.setRouteDestinationInvertedSourcesList(sfp.getConnectedClient(), 7, line, inverted);
    LxiSyncCore.setRouteDestinationDriveMode(sfp.getConnectedClient(), 7, line, driven ? VTEXSystemEventDriveModeDriven : VTEXSystemEventDriveModeOff);
  }

  /** Waits until the card holds expected ("LINE=sources/inverted/on|off ...") for lines. */
  void await(String expected, String... lines) throws Exception
  {
    String s = null;
    for (int i = 0; i < 100 && !expected.equals(s); i++) {
      Thread.sleep(50);
      LxiSyncCore.Destinations d = new LxiSyncCore.Destinations();
      d.setDests(lines);
      d.get(sfp.getConnectedClient(), 7);
      s = "";
      for (String l : lines) {
        LxiSyncCore.Destinations.Destination x = d.destinations.get(l);
        s += " " + l + "=" + x.sourcesList + "/" + x.invertedSourcesList + "/" + (x.driveMode == VTEXSystemEventDriveModeDriven ? "on" : "off");
      }
      s = s.trim();
    }
    assertEquals(expected, s);
  }

  @Test
  public void routesAnExternalTriggerInToABackplaneLine() throws Exception
  {
    set("BPL2", "EXT1", "EXT3", true);
    LxisyncRouteButton button = button(sfp, LxisyncRouteButton.Direction.IN, "BPL2");
    assertEquals("EXT1 [None, ALARM0, ALARM1, EXT0, EXT1, EXT2, EXT3]", choose(button, "ALARM1"));
    await("BPL2=ALARM1//on", "BPL2");
    assertEquals("ALARM1 [None, ALARM0, ALARM1, EXT0, EXT1, EXT2, EXT3]", choose(button, null));
  }

  @Test
  public void inStartsAtNoneUnlessOneSourceDrivesTheLineAndNoneSwitchesItOff() throws Exception
  {
    set("BPL0", "EXT1,EXT2", "", true);
    assertTrue(choose(button(sfp, LxisyncRouteButton.Direction.IN, "BPL0"), "None").startsWith("None "));
    await("BPL0=//off", "BPL0");
    set("BPL1", "EXT0", "", false);
    assertTrue(choose(button(sfp, LxisyncRouteButton.Direction.IN, "BPL1"), null).startsWith("None "));
    await("BPL1=EXT0//off", "BPL1");
  }

  @Test
  public void outDrivesTheChosenLineAndReleasesOnlyThoseTakenFromThisLine() throws Exception
  {
    set("EXT0", "BPL4", "", true);
    set("EXT1", "", "BPL4", true);
    set("EXT2", "BPL5", "", true);
    LxisyncRouteButton button = button(sfp, LxisyncRouteButton.Direction.OUT, "BPL4");
    assertEquals("EXT0 [None, EXT0, EXT1, EXT2, EXT3]", choose(button, "EXT3"));
    await("EXT0=//off EXT1=//off EXT2=BPL5//on EXT3=BPL4//on", "EXT0", "EXT1", "EXT2", "EXT3");
    assertTrue(choose(button, null).startsWith("EXT3 "));
  }

  @Test
  public void saysSoWhenNoCardIsThere() throws Exception
  {
    program.chassis.remove(7);
    EventQueue.invokeLater(button(sfp, LxisyncRouteButton.Direction.IN, "BPL0")::doClick);
    StandIn.waitFor("the warning", 20000, () -> program.status().startsWith("Error while getting"));
    assertEquals("Error while getting list of external triggers: No LxiSync slot found.", program.status());
  }

  @Test
  public void coreFindsOnlyTheCardAndUnknownLinesAreRefused() throws Exception
  {
    LxiSyncCore.query(sfp.getConnectedClient(), 7);
    try {
      LxiSyncCore.query(sfp.getConnectedClient(), 5);
      fail("the DMM taken for an LxiSync");
    } catch (IOException e) {
      assertFalse(e instanceof Client.RetvalException);
    }
    try {
      LxiSyncCore.setRouteDestinationSourcesList(sfp.getConnectedClient(), 7, "BPL2", "EXT1,EXT9");
      fail("unknown source accepted");
    } catch (Client.RetvalException e) {
      await("BPL2=//off", "BPL2");
    }
  }
}
