package ex.util.vxi11Instruments;

import static org.junit.Assert.*;

import ex.TestSfp;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.Bench;
import stub.Chassis;
import stub.Signal;

public class InstrumentTest
{
  static Chassis chassis;
  static Bench bench;

  @BeforeClass
  public static void startBench() throws Exception
  {
    chassis = Chassis.standard(0);
    chassis.start();
    bench = Bench.startForTests(chassis.input);
  }

  @AfterClass
  public static void stopBench() throws Exception
  {
    bench.stop();
    chassis.stop();
  }

  /** J15 as InstrumentsPanel drives the rows: discover, connect, identities, disconnect. */
  @Test
  public void discoversConnectsAndDisconnectsTheBench() throws Exception
  {
    TestSfp sfp = new TestSfp(chassis.getPort(), 5);
    Instrument[] rows = { new Instrument(sfp, Instrument.Type.InstrumentTypeCalibrator),
        new Instrument(sfp, Instrument.Type.InstrumentTypeDmm),
        new Instrument(sfp, Instrument.Type.InstrumentTypeFuncGen) };
    JPanel panel = new JPanel(new GridBagLayout());
    for (int i = 0; i < 3; i++)
      rows[i].addInRow(panel, i + 1);

    Map<String, Map<String, ?>> shared = new HashMap<String, Map<String, ?>>();
    List<Runnable> runs = new ArrayList<Runnable>();
    for (Instrument row : rows)
      runs.add(row.discoverDevices(shared));
    EventQueue.invokeAndWait(() -> runs.forEach(Runnable::run));
    assertEquals("127.0.0.2", rows[0].getHost().getText());
    assertEquals("127.0.0.3", rows[1].getHost().getText());
    assertEquals("127.0.0.4", rows[2].getHost().getText());

    for (Instrument row : rows)
      row.connect();
    EventQueue.invokeAndWait(() -> { });
    String[] idn = rows[1].getStatus().getText().trim().split(",");
    assertEquals(4, idn.length);
    assertEquals("Reference DMM", idn[1]);
    assertEquals("2025-01-15", rows[1].calInfo);
    assertTrue(rows[0].getDevice() instanceof Calibrator);
    assertTrue(rows[1].getDevice() instanceof SlaveDMM);
    assertTrue(rows[2].getDevice() instanceof FunctionGenerator);

    for (Instrument row : rows)
      row.disconnect();
    assertNull(rows[0].getDevice());
    assertEquals("", rows[0].getStatus().getText());
    sfp.client.close();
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
    row.getHost().setText("127.0.0.9");
    try {
      row.connect();
      fail("connected to a host without an instrument");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("127.0.0.9: "));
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
