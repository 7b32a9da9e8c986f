package ex.util.vxi11Instruments;

import static ex.StandIn.*;
import static org.junit.Assert.*;

import ex.StandIn;
import ex.dmm.calibration.CalibrationPanel;
import ex.dmm.calibration.InstrumentsPanel;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.Chassis;
import stub.Signal;

public class InstrumentTest
{
  static StandIn program;
  static Chassis chassis;

  @BeforeClass
  public static void startBench() throws Exception
  {
    program = new StandIn(true, 5);
    chassis = program.chassis;
  }

  @AfterClass
  public static void stopBench() throws Exception
  {
    program.close();
  }

  /** J15 in the Calibration tab: discover, connect, identities recorded, disconnect, a wrong host. */
  @Test
  public void discoversConnectsAndDisconnectsTheBench() throws Exception
  {
    CalibrationPanel tab = program.tab(CalibrationPanel.class);
    InstrumentsPanel panel = tab.getInstPanel();
    Instrument cal = panel.getCalibrator(), dmm = panel.getDmm(), arb = panel.getArb();
    waitFor("the tab enabled", panel.getConnectButton()::isEnabled);
    // leaving a host field copies it to the empty ones and starts discovery
    type(cal.getHost(), "127.0.0.2");
    waitFor("the hosts", 20000, () -> arb.getHost().getText().equals("127.0.0.4"));
    assertEquals("127.0.0.2", cal.getHost().getText());
    assertEquals("127.0.0.3", dmm.getHost().getText());

    click(panel.getConnectButton());
    waitFor("connected", () -> panel.getConnectButton().getText().equals("Disconnect"));
    String[] idn = dmm.getStatus().getText().trim().split(",");
    assertEquals(4, idn.length);
    assertEquals("Reference DMM", idn[1]);
    assertEquals(cal.getStatus().getText().trim(), field(tab.getResultsPanel(), "calIDN"));
    assertEquals("2025-01-15", field(tab.getResultsPanel(), "dmmCal"));
    assertTrue(cal.getDevice() instanceof Calibrator);
    assertTrue(dmm.getDevice() instanceof SlaveDMM);
    assertTrue(arb.getDevice() instanceof FunctionGenerator);

    click(panel.getConnectButton());
    assertNull(cal.getDevice());
    assertEquals("", cal.getStatus().getText());

    edt(() -> { cal.getHost().setText("127.0.0.9"); panel.getConnectButton().doClick(); });
    waitFor("the warning", () -> program.status().startsWith("Failed to connect to helper instruments: 127.0.0.9: "));
    assertEquals("Connect", panel.getConnectButton().getText());
    assertTrue(panel.getConnectButton().isEnabled());
    edt(() -> cal.getHost().setText("127.0.0.2"));
  }

  @Test
  public void noHostOrNoInstrumentFailsButAnUnusedRowIsSkipped() throws Exception
  {
    Instrument row = new Instrument(null, Instrument.Type.InstrumentTypeCalibrator);
    try {
      row.connect();
      fail("connected without a host");
    } catch (Exception e) {
      assertEquals("No host given for the Calibrator", e.getMessage());
    }
    row.setUsed(false);
    row.connect();
    assertNull(row.getDevice());
  }

  @Test
  public void sourcesDriveTheInputTheReferenceDmmReads() throws Exception
  {
    Calibrator cal = new Calibrator("127.0.0.2");
    SlaveDMM dmm = new SlaveDMM("127.0.0.3");
    FunctionGenerator arb = new FunctionGenerator("127.0.0.4");
    dmm.reset();
    cal.setDCV(-5.0);
    assertEquals(-5.0, dmm.read(), 0.0);
    assertEquals(Signal.Kind.DCV, chassis.input.kind());
    assertEquals(-5.0, chassis.input.level(), 0.0);

    // the generator's amplitude is peak; standby of the calibrator leaves the generator driving
    arb.setSine(1.414, 100);
    cal.standby();
    dmm.setFunction(SlaveDMM.DMMFunction.DmmFunctionAcv);
    assertEquals(1.0, dmm.read(), 1e-3);
    assertEquals(100.0, chassis.input.frequency(), 0.0);

    // as VerificationTester uses them: the expected reading in the DUT function's units
    dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod);
    assertEquals(0.02, cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod, 1.0, 50), 0.0);
    assertEquals(0.02, dmm.read(), 1e-12);

    // 60 V at 35.25 kHz needs the boost; an out-of-range level is refused
    try {
      cal.setACV(60, 35250);
      fail("no boost needed");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("error 5"));
    }
    cal.requireBoost();
    cal.setACV(60, 35250);
    assertEquals(60.0, chassis.input.level(), 0.0);
    try {
      cal.setDCV(2000);
      fail("2 kV accepted");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("error 5"));
    }
    cal.reset();
    cal.close();
    dmm.close();
    arb.close();
  }
}
