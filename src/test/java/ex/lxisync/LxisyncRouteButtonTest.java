package ex.lxisync;

import static ex.StandIn.*;
import static ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum.*;
import static org.junit.Assert.*;

import ex.Client;
import ex.StandIn;
import ex.dmm.control.ControlPanel;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants.VTEXDmmMeasCompleteDestEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;

import java.awt.EventQueue;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Backplane routing through the route buttons of the Monitor and Control tab's trigger settings. */
public class LxisyncRouteButtonTest
{
  StandIn program;
  Object triggers;

  @Before
  public void start() throws Exception
  {
    program = new StandIn(false, 5);
    triggers = field(program.tab(ControlPanel.class), "triggerSettingsPanel");
  }

  @After
  public void stop() throws Exception
  {
    program.close();
  }

  /** The route button beside the combo box once the BPL line is picked in it. */
  JButton route(String box, Object line, String button) throws Exception
  {
    pick(field(triggers, box), line);
    JButton b = field(triggers, button);
    // Waits until the button shows, so it is never returned hidden.
    waitFor("the route button", b::isShowing);
    return b;
  }

  JButton in(VTEXDmmTriggerSourceEnum line) throws Exception
  {
    return route("triggerSourceComboBox", line, "routeTrigButton");
  }

  JButton out(VTEXDmmMeasCompleteDestEnum line) throws Exception
  {
    return route("measCompleteDestComboBox", line, "routeCompleteButton");
  }

  void set(String line, String sources, String inverted, boolean driven) throws Exception
  {
    LxiSyncCore.setRouteDestinationSourcesList(program.client(), 7, line, sources);
    LxiSyncCore.setRouteDestinationInvertedSourcesList(program.client(), 7, line, inverted);
    LxiSyncCore.setRouteDestinationDriveMode(program.client(), 7, line, driven ? VTEXSystemEventDriveModeDriven : VTEXSystemEventDriveModeOff);
  }

  /** The lines as the card holds them: "LINE=sources/inverted/on|off ...". */
  String card(String... lines) throws Exception
  {
    LxiSyncCore.Destinations d = new LxiSyncCore.Destinations();
    d.setDests(lines);
    d.get(program.client(), 7);
    String s = "";
    for (String l : lines) {
      LxiSyncCore.Destinations.Destination x = d.destinations.get(l);
      s += " " + l + "=" + x.sourcesList + "/" + x.invertedSourcesList + "/" + (x.driveMode == VTEXSystemEventDriveModeDriven ? "on" : "off");
    }
    return s.trim();
  }

  void await(String expected, String... lines) throws Exception
  {
    // The card is polled rather than read once, because the route may be written after the answer
    // returns.
    waitFor(expected, () -> expected.equals(card(lines)));
  }

  /** A trigger routed in to the line the DMM waits on, and the line it drives routed out. */
  @Test
  public void routesTheTriggerLinesOfTheDmm() throws Exception
  {
    JOptionPane pane = answer(in(VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceBPL2), "EXT1");
    assertEquals("Choose an external trigger to route to BPL2", pane.getMessage());
    assertEquals("[None, ALARM0, ALARM1, EXT0, EXT1, EXT2, EXT3]", Arrays.toString(pane.getSelectionValues()));
    // The format is LINE=sources/inverted/drive, so this reads "BPL2 takes EXT1, nothing inverted,
    // driven".
    await("BPL2=EXT1//on", "BPL2");
    pane = answer(out(VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestBPL5), "EXT3");
    assertEquals("[None, EXT0, EXT1, EXT2, EXT3]", Arrays.toString(pane.getSelectionValues()));
    // OUT works the other way round from IN: it makes the chosen external line take BPL5 as its
    // source.
    await("EXT3=BPL5//on", "EXT3");
  }

  /**
   * IN starts at the one source driving the line, else at None; a choice replaces sources and
   * inverted sources, None switches the line off, Cancel leaves it. OUT starts at the output the
   * line drives and releases only the outputs taken from this line.
   */
  @Test
  public void routesStartFromTheCardAndChangeOnlyThisLine() throws Exception
  {
    JButton in = in(VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceBPL0);
    set("BPL0", "EXT1", "EXT3", true);
    // Only EXT1 counts as the driving source, not the inverted EXT3, yet choosing ALARM1 clears
    // the inverted list too.
    assertEquals("EXT1", answer(in, "ALARM1").getInitialSelectionValue());
    await("BPL0=ALARM1//on", "BPL0");
    set("BPL0", "EXT1,EXT2", "", true);
    // With two sources there is no single one to start at, so the dialog starts at None.
    assertEquals("None", answer(in, "None").getInitialSelectionValue());
    await("BPL0=//off", "BPL0");
    set("BPL0", "EXT0", "", false);
    // The line is not driven, so it starts at None even though EXT0 is listed.
    assertEquals("None", answer(in, "EXT2", "Cancel").getInitialSelectionValue());
    // Cancel leaves nothing to wait for, so a fixed pause gives any late write time to show before
    // the card is checked.
    Thread.sleep(300);
    assertEquals("BPL0=EXT0//off", card("BPL0"));

    set("EXT0", "BPL4", "", true);
    set("EXT1", "", "BPL4", true);
    set("EXT2", "BPL5", "", true);
    // EXT1 takes BPL4 only as an inverted source, and it is released as well; EXT2 takes BPL5 and
    // stays.
    assertEquals("EXT0", answer(out(VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestBPL4), "EXT3").getInitialSelectionValue());
    await("EXT0=//off EXT1=//off EXT2=BPL5//on EXT3=BPL4//on", "EXT0", "EXT1", "EXT2", "EXT3");
  }

  /** A route the card refuses (it is locked to another client) is reported, not taken as set. */
  @Test
  public void saysSoWhenTheCardRefusesTheRoute() throws Exception
  {
    JButton in = in(VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceBPL1);
    Client other = new Client();
    other.connect("localhost", program.chassis.getPort());
    try {
      PlatformCore.lock(other, 7);
      answer(in, "EXT0");
      waitFor("the warning", () -> program.status().startsWith("Error while setting route"));
      assertTrue(program.status(), program.status().contains("BAAD0029"));
    } finally {
      other.close();
    }
  }

  @Test
  public void saysSoWhenNoCardIsThere() throws Exception
  {
    JButton in = in(VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceBPL0);
    // The card is removed only after the button has been found, so the failure comes on the click.
    program.chassis.remove(7);
    // The click is queued on the event thread so the test thread stays free to poll the status.
    EventQueue.invokeLater(in::doClick);
    waitFor("the warning", 20000, () -> program.status().startsWith("Error while getting"));
    assertEquals("Error while getting list of external triggers: No LxiSync slot found.", program.status());
  }
}
