package ex.dmm.calibration;

import static ex.StandIn.*;
import static org.junit.Assert.*;

import ex.StandIn;
import ex.dmm.calibration.CalFunctionsPanel.ActionEnum;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Calibration tab's verification jobs as a user runs them against the stand-in chassis and
 * bench (revision B): the bench found and connected once, then per run the action and function
 * chosen, Initiate pressed and its dialogs confirmed.
 */
public class VerificationTest
{
  static StandIn program;
  static CalibrationPanel panel;

  @BeforeClass
  public static void connect() throws Exception
  {
    System.setProperty("stub.timeScale", "0.02");
    program = new StandIn(true, 5);
    panel = program.tab(CalibrationPanel.class);
    waitFor("the calibration tab", () -> panel.isEnabled() && button(panel, "Edit") != null);
    connectInstruments(panel);
    type(panel.getTempPanel().getExternalTemp(), "23");
  }

  @AfterClass
  public static void close() throws Exception
  {
    clear();
    program.close();
    System.clearProperty("stub.timeScale");
  }

  /** Clear, declining to save what is shown. */
  static void clear() throws Exception
  {
    EventQueue.invokeLater(panel.getResultsPanel().getClearButton()::doClick);
    waitFor("an empty table", () -> {
      if (optionPane() != null)
        button(optionPane(), "No").doClick();
      return panel.getResultsPanel().getModel().getRowCount() == 0;
    });
  }

  /** The action and only the function so described chosen, Initiate; the rows shown. */
  static List<String[]> run(ActionEnum action, String function) throws Exception
  {
    clear();
    pick(StandIn.<JComboBox<?>>field(panel.getFuncPanel(), "actionBox"), action);
    for (JCheckBox check : StandIn.<JCheckBox[]>field(panel.getFuncPanel(), "checks"))
      if (check.isSelected() != check.getText().equals(function))
        click(check);
    JToggleButton b = panel.getStatusPanel().getCalibrateButton();
    click(b);
    // confirms the short uptime and the setup pictures
    waitFor("the end of the run", 60000, () -> {
      if (optionPane() != null)
        button(optionPane(), "OK").doClick();
      return b.getText().equals("Initiate");
    });
    assertEquals(action + " completed.", panel.getStatusPanel().getCalProgress().getString());
    List<String[]> rows = new ArrayList<String[]>();
    edt(() -> {
      JTable t = panel.getResultsPanel().getTable();
      for (int r = 0; r < t.getRowCount(); r++) {
        String[] row = new String[t.getColumnCount()];
        for (int c = 0; c < row.length; c++)
          row[c] = t.getValueAt(r, c).toString();
        rows.add(row);
      }
    });
    return rows;
  }

  static double number(String[] row, String column)
  {
    return Double.parseDouble(row[Arrays.asList(VerificationTestCase.reportHead()).indexOf(column)]);
  }

  static String passFail(List<String[]> rows)
  {
    StringBuilder s = new StringBuilder();
    for (String[] row : rows)
      s.append(row[11].charAt(0));
    return s.toString();
  }

  /**
   * J17: each action runs its function's points; 24-hour and one-year limits as the code computes
   * them; a module whose input is offset fails where the offset exceeds the limit.
   */
  @Test
  public void verifiesAgainstTheLimitsOfTheInterval() throws Exception
  {
    List<String[]> dcv = run(ActionEnum.Verification, CalDcv.description);
    assertEquals(7, dcv.size());
    assertEquals("PPPPPPP", passFail(dcv));

    List<String[]> day = run(ActionEnum.Verify24, CalDci.description);
    List<String[]> year = run(ActionEnum.VerifyYear, CalDci.description);
    assertEquals("PPPPPP", passFail(day));
    assertEquals("PPPPPP", passFail(year));
    // 1 mA: 0.8 (1 mA 0.0076 % + 1 mA 0.0009 %) for 24 hours, 0.8 (0.0087 % + 0.0009 %) for a year
    assertEquals(1e-3 + 0.8 * 8.5e-8, number(day.get(0), "Maximum"), 1e-15);
    assertEquals(1e-3 + 0.8 * 9.6e-8, number(year.get(0), "Maximum"), 1e-15);

    System.setProperty("stub.inputOffset", "1e-4");
    try {
      List<String[]> disturbed = run(ActionEnum.Verify24, CalDci.description);
      // the limit on the 3 A range at 2 A is 0.8 (2 A 0.0095 % + 3 A 0.001 %) = 176 uA
      assertEquals("FFFFFP", passFail(disturbed));
      assertEquals(1e-4, number(disturbed.get(0), "Error"), 1e-9);
    } finally {
      System.clearProperty("stub.inputOffset");
    }
  }

  /** J18: the simple table, every function once, within five times the limits. */
  @Test
  public void simpleVerifyRunsItsTable() throws Exception
  {
    List<String[]> rows = run(ActionEnum.SimpleVerify, null);
    assertEquals(VerificationTestCase.loadDefaults("Simple").size(), rows.size());
    assertEquals("PPPPPPPPPP", passFail(rows));
    assertEquals("Period", rows.get(rows.size() - 1)[0]);
    assertEquals(1e-3, number(rows.get(rows.size() - 1), "Reading"), 1e-12);
  }

  /** J22: saving asks for the technician and the reason and is refused without; Clear empties. */
  @Test
  public void resultsAreSavedWithTechnicianAndReason() throws Exception
  {
    List<String[]> rows = run(ActionEnum.Verification, CalAci.description);
    ResultsPanel results = panel.getResultsPanel();
    File dir = Files.createTempDirectory("results").toFile();
    File csv = new File(dir, "aci.csv");
    try {
      for (String missing : new String[] { "Enter a technician name", "Enter a reason" }) {
        EventQueue.invokeLater(results.getSaveButton()::doClick);
        waitFor("the question", () -> optionPane() != null);
        assertEquals(missing, optionPane().getMessage());
        edt(() -> button(optionPane(), "Cancel").doClick());
        Thread.sleep(300);
        assertFalse("refused", StandIn.<Boolean>field(results, "saved"));
        assertNull(optionPane());
        type(results.getTechName(), "A. Smith");
      }
      type(results.getReason(), "Yearly check");
      EventQueue.invokeLater(results.getSaveButton()::doClick);
      choose(new File(dir, "aci"));
      waitFor("the save", () -> StandIn.<Boolean>field(results, "saved"));
      assertEquals("Calibration results saved.", program.status());
      List<String> lines = Files.readAllLines(csv.toPath());
      assertEquals("Technician, A. Smith", lines.get(0));
      assertEquals("Reason, Yearly check", lines.get(1));
      int head = lines.indexOf(String.join(", ", VerificationTestCase.reportHead()) + ", ");
      assertEquals(String.join(", ", rows.get(0)) + ", ", lines.get(head + 1));
      assertEquals(String.join(", ", rows.get(3)) + ", ", lines.get(head + 4));

      click(results.getClearButton());
      assertNull(optionPane());
      assertEquals(0, results.getModel().getRowCount());
    } finally {
      csv.delete();
      dir.delete();
    }
  }

  /** J23: a point edited in the editor is exported to CSV and measured by the next verification. */
  @Test
  public void editedTestPointIsExportedAndUsed() throws Exception
  {
    TestPointEditor editor = StandIn.<TestPointEditor[]>field(panel.getFuncPanel(), "editors")[4];
    AbstractButton edit = editor.getLaunchButton();
    EventQueue.invokeLater(edit::doClick);
    waitFor("the editor", editor::isShowing);
    JTable table = editor.getTable();
    assertEquals(VerificationTestCase.loadDefaults("ACI").size(), table.getRowCount());
    edt(() -> {
      table.editCellAt(0, 3);
      ((JTextField)table.getEditorComponent()).setText("0.005");
      table.getCellEditor().stopCellEditing();
    });
    File dir = Files.createTempDirectory("points").toFile();
    File csv = new File(dir, "aci.csv");
    try {
      EventQueue.invokeLater(button(editor, "Export Tests")::doClick);
      choose(new File(dir, "aci"));
      waitFor("the export", () -> csv.length() > 0);
      assertEquals("AC Current,Low Filter,10 mA,0.005,1000.0", Files.readAllLines(csv.toPath()).get(0));
      click(button(editor, "Done"));

      List<String[]> rows = run(ActionEnum.Verification, CalAci.description);
      assertEquals(5e-3, number(rows.get(0), "Reference"), 0);
      assertEquals("PPPP", passFail(rows));
    } finally {
      csv.delete();
      dir.delete();
    }
  }
}
