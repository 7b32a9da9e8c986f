package ex.util.vxi11Instruments;

import static ex.StandIn.*;
import static org.junit.Assert.*;

import ex.StandIn;
import ex.dmm.DmmCore;
import ex.dmm.calibration.CalibrationPanel;
import ex.dmm.calibration.InstrumentsPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InstrumentTest
{
  static StandIn program;

  @BeforeClass
  public static void startBench() throws Exception
  {
    program = new StandIn(true, 5);
  }

  @AfterClass
  public static void stopBench() throws Exception
  {
    program.close();
  }

  /** In the Calibration tab: discover, connect, identities recorded, disconnect, a wrong or no host. */
  @Test
  public void discoversConnectsAndDisconnectsTheBench() throws Exception
  {
    CalibrationPanel tab = program.tab(CalibrationPanel.class);
    InstrumentsPanel panel = tab.getInstPanel();
    Instrument cal = panel.getCalibrator(), dmm = panel.getDmm(), arb = panel.getArb();
    waitFor("the tab enabled", panel.getConnectButton()::isEnabled);
    // leaving a host field copies it to the empty ones and starts discovery
    type(cal.getHost(), "127.0.0.2");
    // Discovery fills the other host fields in the background, so the test waits up to 20 s for
    // the function generator's host before checking the rest.
    waitFor("the hosts", 20000, () -> arb.getHost().getText().equals("127.0.0.4"));
    assertEquals("127.0.0.2", cal.getHost().getText());
    assertEquals("127.0.0.3", dmm.getHost().getText());

    click(panel.getConnectButton());
    waitFor("connected", () -> panel.getConnectButton().getText().equals("Disconnect"));
    // The DMM status holds its identity reply; split on commas it gives four fields, the second
    // being the instrument name.
    String[] idn = dmm.getStatus().getText().trim().split(",");
    assertEquals(4, idn.length);
    assertEquals("Reference DMM", idn[1]);
    assertEquals(cal.getStatus().getText().trim(), field(tab.getResultsPanel(), "calIDN"));
    assertEquals("2025-01-15", field(tab.getResultsPanel(), "dmmCal"));
    assertTrue(cal.getDevice() instanceof Calibrator);
    assertTrue(dmm.getDevice() instanceof SlaveDMM);
    assertTrue(arb.getDevice() instanceof FunctionGenerator);

    click(panel.getConnectButton());
    // These checks follow the click without waiting, so disconnecting must take effect before the
    // click returns.
    assertNull(cal.getDevice());
    assertEquals("", cal.getStatus().getText());
    assertTrue(cal.getHost().isEnabled());

    edt(() -> { cal.getHost().setText("127.0.0.9"); panel.getConnectButton().doClick(); });
    waitFor("the warning", () -> program.status().startsWith("Failed to connect to helper instruments: 127.0.0.9: "));
    assertEquals("Connect", panel.getConnectButton().getText());
    assertTrue(panel.getConnectButton().isEnabled());
    assertTrue(cal.getHost().isEnabled());
    // the calibrator used but no host given
    edt(() -> { cal.getHost().setText(""); panel.getConnectButton().doClick(); });
    waitFor("the warning", () -> program.status().equals("Failed to connect to helper instruments: No host given for the Calibrator"));
    assertEquals("Connect", panel.getConnectButton().getText());
    assertTrue(panel.getConnectButton().isEnabled());
    // Puts the default calibrator address back because the program and bench are shared across
    // tests.
    edt(() -> cal.getHost().setText("127.0.0.2"));
  }

  /** A calibrator's DC output is what the DMM in the chassis reads. */
  @Test
  public void theModuleReadsTheCalibratorsOutput() throws Exception
  {
    Calibrator cal = new Calibrator("127.0.0.2");
    try {
      // The calibrator's DC output drives the DMM input, so the module should read -5.0 within
      // 1e-6.
      cal.setDCV(-5.0);
      DmmCore.Status status = new DmmCore.Status();
      status.get(program.client(), 5);
      assertEquals(-5.0, status.data, 1e-6);
    } finally {
      cal.close();
    }
  }
}
