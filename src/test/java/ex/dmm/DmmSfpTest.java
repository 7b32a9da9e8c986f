package ex.dmm;

import static ex.StandIn.*;
import static org.junit.Assert.*;

import ex.StandIn;
import ex.dmm.calibration.CalibrationPanel;
import ex.dmm.control.ControlPanel;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import org.junit.Test;

import stub.Chassis;

/** The program started as the README starts it: its window, its tabs, and what it reports. */
public class DmmSfpTest
{
  @Test
  public void opensItsWindowWithThreeTabsAndShowsTheDeviceInformation() throws Exception
  {
    StandIn program = new StandIn(false, 5);
    try {
      // The version in the title matches the Soft Front Panel Version line checked below.
      assertEquals("VTI DMM Soft Front Panel 3.12.43", program.frame.getTitle());
      JTabbedPane tabs = field(program.sfp, "tabbedPane");
      assertEquals(3, tabs.getTabCount());
      assertEquals("Device Information", tabs.getTitleAt(0));
      assertEquals("Monitor and Control", tabs.getTitleAt(1));
      assertEquals("Calibration", tabs.getTitleAt(2));
      assertTrue(tabs.getSelectedComponent() instanceof ControlPanel);
      assertTrue(program.tab(ControlPanel.class).isStarted());
      assertTrue(program.tab(CalibrationPanel.class).isStarted());

      JTextPane text = find(program.tab(InfoPanel.class), JTextPane.class);
      // Polled, because the version text may not be filled in yet when the window first shows.
      waitFor("the versions", () -> text.getText().contains("Firmware Version: <tt>2.4.1</tt>"));
      assertTrue(text.getText().contains("Hardware Version: <tt>B</tt>"));
      assertTrue(text.getText().contains("Soft Front Panel Version: <tt>3.12.43</tt>"));
    } finally {
      program.close();
    }
  }

  @Test
  public void reportsASlotWithoutADmmAndAChassisThatIsNotThere() throws Exception
  {
    // This chassis is separate from StandIn's, because refusal starts the program directly on the
    // given port and restores sfp.port afterwards.
    Chassis chassis = Chassis.standard(0);
    chassis.start();
    assertEquals("Slot 7 holds no module for this panel (Lxisync).", refusal(chassis.getPort(), 7));
    assertTrue(refusal(chassis.getPort(), 3).toString().startsWith("Cannot reach the module at localhost:"));
    // Once the chassis is stopped, its port refuses the connection, so the message carries the
    // socket error.
    chassis.stop();
    assertTrue(refusal(chassis.getPort(), 5).toString().contains("Connection refused"));
  }
}
