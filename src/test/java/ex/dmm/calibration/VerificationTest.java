package ex.dmm.calibration;

import static ex.StandIn.*;
import static org.junit.Assert.*;

import ex.StandIn;
import ex.dmm.calibration.CalFunctionsPanel.ActionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Calibration tab's verification jobs as a user runs them against the stand-in chassis and
 * bench (revision B): the bench found and connected once, then per run the action and function
 * chosen, Initiate pressed and its dialogs confirmed.
 */
public class VerificationTest
{
  static StandIn program;
  static CalibrationPanel panel;
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void connect() throws Exception
  {
    System.setProperty("stub.timeScale", "0.02");
    program = new StandIn(true, 5);
    panel = program.tab(CalibrationPanel.class);
    // Instruments are connected only once the tab is enabled and its Edit button exists.
    waitFor("the calibration tab", () -> panel.isEnabled() && button(panel, "Edit") != null);
    connectInstruments(panel);
    // Typed once, so every run in this class uses 23 as the external temperature.
    type(panel.getTempPanel().getExternalTemp(), "23");
  }

  @AfterClass
  public static void close() throws Exception
  {
    try {
      // Cleared first, with the save question declined, so no dialog is left open when the program
      // closes.
      clear();
      program.close();
    } finally {
      // In finally, so the property is removed even when closing throws.
      System.clearProperty("stub.timeScale");
    }
  }

  /** Clear, declining to save what is shown. */
  static void clear() throws Exception
  {
    // Clicked later on the event thread, because Clear can raise a modal question that would block
    // a direct click; this thread stays free to answer it.
    EventQueue.invokeLater(panel.getResultsPanel().getClearButton()::doClick);
    waitFor("an empty table", () -> {
      // The question appears only while results are unsaved; whenever it is up, it is answered No.
      if (optionPane() != null)
        button(optionPane(), "No").doClick();
      return panel.getResultsPanel().getModel().getRowCount() == 0;
    });
  }

  /** A run of the action on the function so described; the rows shown. */
  static List<String[]> run(ActionEnum action, String function) throws Exception
  {
    List<String[]> rows = StandIn.run(panel, action, function);
    // Each run must end with the progress text reading "<action> completed.".
    assertEquals(action + " completed.", panel.getStatusPanel().getCalProgress().getString());
    return rows;
  }

  static double number(String[] row, String column)
  {
    // The column is found by its name in the report head; an unknown name gives index -1 and
    // throws.
    return Double.parseDouble(row[Arrays.asList(VerificationTestCase.reportHead()).indexOf(column)]);
  }

  static String passFail(List<String[]> rows)
  {
    StringBuilder s = new StringBuilder();
    // The first character of the cell at index 11, so "P" or "F" per row, in table order.
    for (String[] row : rows)
      s.append(row[11].charAt(0));
    return s.toString();
  }

  /**
   * Each action runs its function's points; 24-hour and one-year limits as the code computes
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

    // A constant offset of 100 uA on the input; it is removed in finally so later runs measure
    // without it.
    System.setProperty("stub.inputOffset", "1e-4");
    try {
      List<String[]> disturbed = run(ActionEnum.Verify24, CalDci.description);
      // the limit on the 3 A range at 2 A is 0.8 (2 A 0.0095 % + 3 A 0.001 %) = 176 uA
      assertEquals("FFFFFP", passFail(disturbed));
      // The first point's error is the offset itself, to 1 nA.
      assertEquals(1e-4, number(disturbed.get(0), "Error"), 1e-9);
    } finally {
      System.clearProperty("stub.inputOffset");
    }
  }

  /** The simple table, every function once, within five times the limits. */
  @Test
  public void simpleVerifyRunsItsTable() throws Exception
  {
    // No function is given: the simple table spans every function.
    List<String[]> rows = run(ActionEnum.SimpleVerify, null);
    assertEquals(VerificationTestCase.loadDefaults("Simple").size(), rows.size());
    assertEquals("PPPPPPPPPP", passFail(rows));
    assertEquals("Period", rows.get(rows.size() - 1)[0]);
    assertEquals(1e-3, number(rows.get(rows.size() - 1), "Reading"), 1e-12);
    // five times the limit VerificationTestCase computes for the point
    VerificationTestCase dcv = VerificationTestCase.loadDefaults("Simple").get(0);
    // The limit is computed at the reference the run actually used.
    dcv.reference = number(rows.get(0), "Reference");
    // For example, a limit L at reference R gives a maximum of R + 5L.
    assertEquals(dcv.reference + 5 * dcv.findSpec(), number(rows.get(0), "Maximum"), 1e-12);
  }

  /** Saving asks for the technician and the reason and is refused without; Clear empties. */
  @Test
  public void resultsAreSavedWithTechnicianAndReason() throws Exception
  {
    List<String[]> rows = run(ActionEnum.Verification, CalAci.description);
    ResultsPanel results = panel.getResultsPanel();
    for (String missing : new String[] { "Enter a technician name", "Enter a reason" }) {
      // The first pass has no technician and the second has no reason; each is answered Cancel and
      // must not save.
      assertEquals(missing, answer(results.getSaveButton(), null, "Cancel").getMessage());
      // Gives a refused save time to show before checking that nothing was saved and no second
      // dialog is open.
      Thread.sleep(300);
      assertFalse("refused", StandIn.<Boolean>field(results, "saved"));
      assertNull(optionPane());
      type(results.getTechName(), "A. Smith");
    }
    type(results.getReason(), "Yearly check");
    // Clicked later, since the file chooser is modal.
    EventQueue.invokeLater(results.getSaveButton()::doClick);
    // Chosen without an extension; the file written is aci.csv.
    choose(new File(tmp.getRoot(), "aci"));
    waitFor("the save", () -> StandIn.<Boolean>field(results, "saved"));
    assertEquals("Calibration results saved.", program.status());
    List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "aci.csv").toPath());
    assertEquals("Technician, A. Smith", lines.get(0));
    assertEquals("Reason, Yearly check", lines.get(1));
    // The head and every row end with a trailing ", ".
    int head = lines.indexOf(String.join(", ", VerificationTestCase.reportHead()) + ", ");
    // Rows follow the head in table order, so row 3 is four lines below it.
    assertEquals(String.join(", ", rows.get(0)) + ", ", lines.get(head + 1));
    assertEquals(String.join(", ", rows.get(3)) + ", ", lines.get(head + 4));

    // the overwrite question closed, not answered: the file is kept
    File aci = new File(tmp.getRoot(), "aci.csv");
    // Known content, so a second write would show.
    Files.write(aci.toPath(), "kept".getBytes("UTF-8"));
    EventQueue.invokeLater(results.getSaveButton()::doClick);
    choose(new File(tmp.getRoot(), "aci"));
    closeQuestion();
    // Gives a wrongly written overwrite time to happen before the content is checked.
    Thread.sleep(500);
    assertEquals("kept", new String(Files.readAllBytes(aci.toPath()), "UTF-8"));

    // The results are saved, so Clear asks nothing.
    click(results.getClearButton());
    assertNull(optionPane());
    assertEquals(0, results.getModel().getRowCount());
  }

  /** A point edited in the editor is exported to CSV and measured by the next verification. */
  @Test
  public void editedTestPointIsExportedAndUsed() throws Exception
  {
    // Index 4 is the editor whose table holds the ACI defaults, as checked below.
    TestPointEditor editor = StandIn.<TestPointEditor[]>field(panel.getFuncPanel(), "editors")[4];
    AbstractButton edit = editor.getLaunchButton();
    EventQueue.invokeLater(edit::doClick);
    waitFor("the editor", editor::isShowing);
    JTable table = editor.getTable();
    assertEquals(VerificationTestCase.loadDefaults("ACI").size(), table.getRowCount());
    // Kept so the finally block can restore the shared panel for later tests.
    Object before = table.getValueAt(0, 3);
    edt(() -> {
      // the option and range editors show the cell's value, so leaving them keeps it
      table.setValueAt(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterMedium, 2, 1);
      for (int column = 1; column <= 2; column++) {
        Object value = table.getValueAt(2, column);
        table.editCellAt(2, column);
        assertEquals(value, ((JComboBox<?>)table.getEditorComponent()).getSelectedItem());
        table.getCellEditor().stopCellEditing();
        assertEquals(value, table.getValueAt(2, column));
      }
      // Row 2's option is set back to Low; the row 2 edits only check the editors.
      table.setValueAt(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow, 2, 1);
      table.editCellAt(0, 3);
      ((JTextField)table.getEditorComponent()).setText("0.005");
      table.getCellEditor().stopCellEditing();
    });
    try {
      File csv = new File(tmp.getRoot(), "aci.csv");
      EventQueue.invokeLater(button(editor, "Export Tests")::doClick);
      choose(new File(tmp.getRoot(), "aci"));
      // The file exists before it is written, so wait until it has content.
      waitFor("the export", () -> csv.length() > 0);
      // The edited row 0 is the first line.
      assertEquals("AC Current,Low Filter,10 mA,0.005,1000.0", Files.readAllLines(csv.toPath()).get(0));
      click(button(editor, "Done"));

      List<String[]> rows = run(ActionEnum.Verification, CalAci.description);
      // Exact, since the reference is the typed value.
      assertEquals(5e-3, number(rows.get(0), "Reference"), 0);
      assertEquals("PPPP", passFail(rows));
    } finally {
      edt(() -> table.setValueAt(before, 0, 3));
    }
  }
}
