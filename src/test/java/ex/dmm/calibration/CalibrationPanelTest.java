package ex.dmm.calibration;

import static ex.StandIn.*;
import static org.junit.Assert.*;

import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.*;

import ex.StandIn;
import ex.dmm.DmmCore;
import ex.dmm.calibration.CalFunctionsPanel.ActionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Calibration tab as the program shows it, against the stand-in chassis and bench: the user
 * connects the instruments, picks the action and functions, starts the run and answers its
 * dialogs (a helper thread confirms each one; it declines to save earlier results).
 */
public class CalibrationPanelTest
{
  StandIn program;
  CalibrationPanel panel;
  /**
   * volatile so the answering thread sees close stop it.
   */
  volatile boolean answering = true;
  Thread answerer;
  List<String[]> rows;
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  void start(String rev, String... settings) throws Exception
  {
    System.setProperty("stub.hwrev", rev);
    System.setProperty("stub.timeScale", "0.02");
    // Settings are name and value pairs, set after the defaults so they can override
    // stub.timeScale.
    for (int i = 0; i < settings.length; i += 2)
      System.setProperty(settings[i], settings[i + 1]);
    // Started before the program so panes shown while it starts are answered too.
    answerer = new Thread(() -> {
      while (answering) {
        try {
          edt(() -> {
            JOptionPane pane = optionPane();
            // Overwrite questions ("exists") are left to the test.
            if (pane != null && !String.valueOf(pane.getMessage()).contains("exists")) {
              JButton b = button(pane, String.valueOf(pane.getMessage()).contains("unsaved") ? "No" : "OK");
              (b != null ? b : button(pane, "Yes")).doClick();
            }
          });
          Thread.sleep(50);
        } catch (Exception e) {
          // the next round tries again
        }
      }
    });
    answerer.start();
    program = new StandIn(true, 5);
    panel = program.tab(CalibrationPanel.class);
    // Initiate being enabled marks the tab as ready.
    waitFor("the calibration tab", () -> panel.getStatusPanel().getCalibrateButton().isEnabled());
    // the chamber at 23 °C, once the module's temperature shows
    type(panel.getTempPanel().getExternalTemp(), "23");
    // "0.000" is shown until the module's temperature arrives.
    waitFor("the internal temperature", () -> !panel.getTempPanel().getInternalTemp().getText().equals("0.000"));
  }

  @After
  public void close() throws Exception
  {
    try {
      // The program closes while the answerer still runs, so panes raised on the way out are
      // answered. The finally then stops the thread and clears the properties for the next test.
      if (program != null)
        program.close();
    } finally {
      answering = false;
      answerer.join();
      for (String s : new String[] { "stub.hwrev", "stub.timeScale", "stub.input", "stub.inputOffset", "stub.temperature" })
        System.clearProperty(s);
    }
  }

  /** A calibration of these functions; its last message (its rows in rows). */
  String run(String... functions) throws Exception
  {
    rows = StandIn.run(panel, ActionEnum.Calibration, functions);
    // The run's last message is the progress bar's text.
    return panel.getStatusPanel().getCalProgress().getString();
  }

  float working(VTEXDmmCalibrationFunctionEnum function, VTEXDmmCalibrationItemEnum item, double range)
      throws Exception
  {
    // Read from the module, not from the panel's tables.
    return (float)DmmCore.getCalibrationData(program.client(), 5, function, VTEXDmmCalibrationFunctionOptionNone, item, range);
  }

  float dciOffset1mA() throws Exception
  {
    return working(VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationItemOffset, 1e-3);
  }

  /** On rev A (fewer resistance settings): every routine runs, its constants are shown and stored. */
  @Test
  public void calibratesAllFunctions() throws Exception
  {
    start("A");
    connectInstruments(panel);
    assertEquals("Calibration completed. Constants saved to slot 0.", run(CalDcv.description, CalDci.description,
        CalAcv.description, CalAcvDac.description, CalAci.description, CalOhm.description, CalLfac.description));

    List<String[]> shown = new ArrayList<String[]>();
    for (CalConstantArray table : new CalConstantArray[] { CalConstantArray.temperatureConstants,
        CalConstantArray.dcvConstants, CalConstantArray.dciConstants, CalConstantArray.acvConstants,
        CalConstantArray.acvDacConstants, CalConstantArray.aciConstants, CalConstantArray.ohmConstants,
        CalConstantArray.lfacConstants, CalConstantArray.dateConstants }) {
      String[][] computed = table.reportCells(true);
      table.get(program.sfp);
      // The cells computed by the run must equal those read back from the module.
      assertArrayEquals("stored on the module", computed, table.reportCells(true));
      shown.addAll(Arrays.asList(computed));
    }
    // all but the dates are shown
    assertArrayEquals(shown.subList(0, shown.size() - 2).toArray(), rows.toArray());
    assertFalse(Arrays.deepToString(rows.toArray()).contains("Fail"));
    assertEquals(23.5f, working(VTEXDmmCalibrationFunctionInfo, VTEXDmmCalibrationItemInternalTemp, 0), 0);
    // each routine recovers the stand-in's front end, which is built from its rev A factory constants
    assertEquals(6.9509, CalConstantArray.dcvConstants.find(VTEXDmmCalibrationFunctionDCVolts,
        VTEXDmmCalibrationFunctionOptionNoProbe, VTEXDmmCalibrationItemPositiveGain, 10).value, 7e-5);
    assertEquals(1.7012, CalConstantArray.dciConstants.find(VTEXDmmCalibrationFunctionDCCurrent,
        VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemPositiveGain, 0.01).value, 1.7e-5);
    assertEquals(35.72, CalConstantArray.acvConstants.find(VTEXDmmCalibrationFunctionACVolts,
        VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemGain, 10).value, 3.6e-4);
    assertEquals(7421, CalConstantArray.acvDacConstants.find(VTEXDmmCalibrationFunctionACVolts,
        VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemDACCompensation, 1).value, 2);
    assertEquals(0.8950, CalConstantArray.aciConstants.find(VTEXDmmCalibrationFunctionACCurrent,
        VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemGain, 0.1).value, 9e-6);
    assertEquals(750.41, CalConstantArray.ohmConstants.find(VTEXDmmCalibrationFunction4WireRes,
        VTEXDmmCalibrationFunctionOptionLowTestCurrent, VTEXDmmCalibrationItemGain, 1000).value, 7.5e-3);
    assertEquals(1.2, CalConstantArray.lfacConstants.find(VTEXDmmCalibrationFunctionACFilter,
        VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemK1, 1).value, 0.012);
    assertEquals(0.5, CalConstantArray.lfacConstants.find(VTEXDmmCalibrationFunctionACFilter,
        VTEXDmmCalibrationFunctionOptionSlowFilter, VTEXDmmCalibrationItemK4, 4).value, 0.005);
  }

  /** Abort stops the run at the next point and the calibrator goes to standby. */
  @Test
  public void abortStopsTheRun() throws Exception
  {
    // With stub.timeScale at 1 the run is slow enough to abort mid-way.
    start("B", "stub.timeScale", "1", "stub.input", "7.5");
    connectInstruments(panel);
    JToggleButton b = select(panel, ActionEnum.Calibration, CalDci.description);
    click(b);
    // The calibrator driving zero shows the run is under way.
    waitFor("the calibrator's zero", () -> program.chassis.input.level() == 0);
    // The second click on the toggle aborts.
    click(b);
    waitFor("the end of the run", () -> b.getText().equals("Initiate"));
    assertEquals("Error while running Calibration: Operation aborted by user",
        panel.getStatusPanel().getCalProgress().getString());
    // nothing drives the input: the node is back at the stand-in's own level
    assertEquals(7.5, program.chassis.input.level(), 0);
  }

  /** The module's temperature is shown; a chamber outside 18-28 °C stops the run. */
  @Test
  public void temperatureOutsideTheWindowStopsTheRun() throws Exception
  {
    start("B", "stub.temperature", "26.25");
    // The module's temperature shows with three decimals.
    assertEquals("26.250", panel.getTempPanel().getInternalTemp().getText());
    type(panel.getTempPanel().getExternalTemp(), "28.5");
    // 28.5 is above the 28.0 upper limit.
    assertEquals("External Temperature out of tolerance (18.0 - 28.0)", run(CalDci.description));
  }

  /** A set saved and loaded back, the calibration auto-saved, the working constants dumped. */
  @Test
  public void calibrationDataIsSavedLoadedAndDumped() throws Exception
  {
    start("B", "stub.inputOffset", "5e-7");
    CalDataPanel data = panel.getDataPanel();
    // Dataset 2 is saved before the calibration, holding the constants as they were.
    pick(data.getDatasetBox(), 2);
    click(data.getSaveButton());
    connectInstruments(panel);
    pick(data.getDatasetBox(), 1);
    assertEquals("Calibration completed. Constants saved to slot 1.", run(CalDci.description));
    // calibrated is expected at 2e-7 − 5e-7 = −3e-7.
    float calibrated = dciOffset1mA();
    // the factory offset less the disturbance
    assertEquals(2e-7 - 5e-7, calibrated, 1e-9);

    pick(data.getDatasetBox(), 2);
    click(data.getLoadButton());
    // Exact float comparisons: the loaded constant must be the stored float itself.
    waitFor("dataset 2", () -> dciOffset1mA() == 2e-7f);
    pick(data.getDatasetBox(), 1);
    click(data.getLoadButton());
    waitFor("dataset 1", () -> dciOffset1mA() == calibrated);

    File csv = new File(tmp.getRoot(), "constants.csv");
    EventQueue.invokeLater(data.getDumpButton()::doClick);
    // Named without extension; the dump lands in constants.csv.
    choose(new File(tmp.getRoot(), "constants"));
    waitFor("the dump", () -> csv.length() > 0);
    String dump = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
    assertTrue(dump.startsWith(CalConstant.csvHeadNoCheck));
    assertTrue(dump.contains(String.format("Offset, 1mA, %.08e, ", calibrated)));

    // the overwrite question closed, not answered: the file is kept
    Files.write(csv.toPath(), "kept".getBytes("UTF-8"));
    EventQueue.invokeLater(data.getDumpButton()::doClick);
    choose(new File(tmp.getRoot(), "constants"));
    closeQuestion();
    // Gives a write, if one came, time to land before the check.
    Thread.sleep(500);
    assertEquals("kept", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
    // a dump that cannot be written is reported
    EventQueue.invokeLater(data.getDumpButton()::doClick);
    // The directory does not exist, so the write fails.
    choose(new File(tmp.getRoot(), "missing/constants"));
    waitFor("the warning", () -> program.status().startsWith("Failed to dump all cal constants: "));
  }

  /** A constant outside its window fails the calibration and is not saved. */
  @Test
  public void constantOutsideItsWindowIsNotSaved() throws Exception
  {
    start("B", "stub.inputOffset", "5e-6");
    connectInstruments(panel);
    assertEquals("Calibration completed. Some values were out of tolerance. Constants not saved.", run(CalDci.description));
    // 2e-7 − 5e-6 = −4.8e-6, outside the ±1e-6 window.
    assertTrue(Arrays.deepToString(rows.toArray()).contains("Offset, 1mA, -1.000e-06, 1.000e-06, -4.8"));
    // the 1 mA gain window of rev B is a hundredth of rev A's at both ends
    assertTrue(Arrays.deepToString(rows.toArray()).contains("Positive Gain, 1mA, 9.700e-04, 1.070e-03, 1.02"));
  }

  /** A function whose instrument is not connected stops the run with a message. */
  @Test
  public void missingInstrumentStopsTheRun() throws Exception
  {
    start("B");
    // No instruments are connected in this test.
    assertEquals("Error while running Calibration: A calibrator must be specified", run(CalDci.description));
  }

  /** The run's steps and raw counts are written to the debug log. */
  @Test
  public void debugLogRecordsTheRun() throws Exception
  {
    start("B");
    connectInstruments(panel);
    run(CalAci.description);
    Calendar d = panel.getStatusPanel().calDate;
    // The log is named by serial and calibration time; Calendar months start at 0, hence + 1. It
    // lies in the working directory and is deleted once read.
    File log = new File(String.format("Calibration_%s_%d_%d_%d__%d_%02d_%02d.log", panel.getResultsPanel().serial,
        d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH),
        d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE), d.get(Calendar.SECOND)));
    List<String> lines = Files.readAllLines(log.toPath());
    log.delete();
    assertEquals("Running Calibration: AC Current", lines.get(1));
    assertEquals("Range 10 mA", lines.get(2));
    assertTrue(lines.get(3).startsWith("sigCnt "));
    assertEquals("Calibration completed. Constants saved to slot 0.", lines.get(lines.size() - 1));
  }
}
