package ex.dmm.control;

import static org.junit.Assert.*;

import ex.Client;
import ex.StandIn;
import static ex.StandIn.*;
import ex.dmm.DmmCore;
import ex.dmm.InfoPanel;
import ex.platform.PlatformCore;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Chassis;
import stub.Signal;

/** The Monitor and Control tab as the program shows it, driven against the stand-in. */
public class ControlPanelTest
{
  /**
   * Set to null by the test that closes the program itself, so that close does not close it a
   * second time.
   */
  StandIn program;
  ControlPanel panel;
  Chassis chassis;

  <T> T sub(String panelName, String name) throws Exception
  {
    // Reflects twice: first the named sub-panel field of the control panel, then the named field
    // of that sub-panel. T is inferred at the call site, so asking for the wrong type fails with a
    // ClassCastException only where the value is used.
    return field(field(panel, panelName), name);
  }

  /**
   * This and the four readers below build a new settings object and fetch it from the module on
   * every call, so each waitFor poll sees the module's current state rather than what the panel
   * shows.
   */
  DmmCore.BasicSettings basic() throws Exception
  {
    DmmCore.BasicSettings s = new DmmCore.BasicSettings();
    s.get(program.client(), 5);
    return s;
  }

  DmmCore.AdvancedSettings advanced() throws Exception
  {
    DmmCore.AdvancedSettings s = new DmmCore.AdvancedSettings();
    s.get(program.client(), 5);
    return s;
  }

  DmmCore.TemperatureSettings temperature() throws Exception
  {
    DmmCore.TemperatureSettings s = new DmmCore.TemperatureSettings();
    s.get(program.client(), 5);
    return s;
  }

  DmmCore.TriggerSettings trigger() throws Exception
  {
    DmmCore.TriggerSettings s = new DmmCore.TriggerSettings();
    s.get(program.client(), 5);
    return s;
  }

  DmmCore.Status status() throws Exception
  {
    DmmCore.Status s = new DmmCore.Status();
    s.get(program.client(), 5);
    return s;
  }

  /**
   * Returns the saved names as one comma-separated string in save order, compared as whole strings
   * such as "bench,ac".
   */
  String configs() throws Exception
  {
    DmmCore.SavedConfigurations c = new DmmCore.SavedConfigurations();
    c.get(program.client(), 5);
    return c.configList;
  }

  String text(String panelName, String name) throws Exception
  {
    return this.<JTextField>sub(panelName, name).getText();
  }

  /** Clicks the function's button on the basic settings panel. */
  void function(VTEXDmmFunctionEnum function) throws Exception
  {
    // Each function button carries its enum in an "item" field, compared by identity. If no button
    // matches, nothing is clicked, and the wait can succeed only if the module already has that
    // function.
    List<AbstractButton> buttons = field(sub("basicSettingsPanel", "functionButtons"), "buttons");
    for (AbstractButton b : buttons)
      if (field(b, "item") == function)
        click(b);
    waitFor(function.toString(), () -> basic().function == function);
  }

  static String[] display() throws Exception
  {
    // displayLines is a static field, so it is read with a null target and is shared by every
    // MeasurementPanel. The tests use index 0 for the state, 1 for the reading and 2 for the
    // temperature.
    Field f = MeasurementPanel.class.getDeclaredField("displayLines");
    f.setAccessible(true);
    return (String[])f.get(null);
  }

  /** The connections the stand-in serves, one thread each. */
  static int connections()
  {
    // Counts every frame of Chassis.serve in every live thread of the JVM, so a thread with serve
    // nested twice counts twice, and connections served for any program are counted.
    int n = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement frame : stack)
        if (frame.getClassName().equals(Chassis.class.getName()) && frame.getMethodName().equals("serve"))
          n++;
    return n;
  }

  @Before
  public void show() throws Exception
  {
    program = new StandIn(false, 5);
    chassis = program.chassis;
    panel = program.tab(ControlPanel.class);
    // the first monitor pass has shown the module's settings
    waitFor("the first refresh", () -> text("advancedSettingsPanel", "gainTextField").equals("1.0000"));
  }

  @After
  public void close() throws Exception
  {
    // Null only after a test has already closed the program itself.
    if (program != null)
      program.close();
  }

  @Test
  public void monitorFollowsTheInputAndStopsWhenHidden() throws Exception
  {
    System.setProperty("stub.temperature", "24.2");
    try {
      chassis.input.set(Signal.Kind.DCV, 2.5, 0);
      waitFor("2.5 V shown", () -> display()[1].equals("2.50000 V") && display()[0].equals("AUTO IDLE"));
      chassis.input.set(Signal.Kind.DCV, -0.05, 0);
      waitFor("-50 mV shown", () -> display()[1].equals("-50.0000 mV"));
      waitFor("the temperature", () -> display()[2].equals("24.2 \u00B0C"));
    } finally {
      System.clearProperty("stub.temperature");
    }
    Thread monitor = field(panel, "monitorThread");
    assertTrue(monitor.isAlive());
    // Taken while the monitor is running. Switching to another tab must stop the monitor thread at
    // once and null the field; the serving threads end a little later, so their drop by at least
    // two is polled.
    int shown = connections();
    program.tab(InfoPanel.class);
    assertFalse(monitor.isAlive());
    assertNull(field(panel, "monitorThread"));
    // both of the monitor's connections closed
    waitFor("the monitor's connections closed", () -> connections() <= shown - 2);
    // shown again it monitors again, until the program closes
    program.tab(ControlPanel.class);
    monitor = field(panel, "monitorThread");
    // Closing the program has to stop the monitor that showing the tab restarted. The field is
    // nulled so the @After method skips a second close.
    program.close();
    program = null;
    assertFalse(monitor.isAlive());
  }

  @Test
  public void monitorEndsOnAnEventWaitError() throws Exception
  {
    // Once slot 5 is gone the monitor's event wait fails: the status begins with "Monitor failed",
    // and the thread must end within the two-second join.
    chassis.remove(5);
    waitFor("the monitor to fail", () -> program.status().startsWith("Monitor failed"));
    Thread monitor = field(panel, "monitorThread");
    monitor.join(2000);
    assertFalse(monitor.isAlive());
  }

  @Test
  public void basicSettingsAreSetAndReadBack() throws Exception
  {
    function(VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
    pick(sub("basicSettingsPanel", "functionOptionBox"), VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterHigh);
    waitFor("the option", () -> basic().functionOption == VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterHigh);
    pick(sub("basicSettingsPanel", "rangeComboBox"), VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V);
    waitFor("the range", () -> basic().range == VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V);
    pick(sub("basicSettingsPanel", "inputComboBox"), VTEXDmmInputSelectEnum.VTEXDmmInputSelectRearPanel);
    waitFor("the input", () -> basic().input == VTEXDmmInputSelectEnum.VTEXDmmInputSelectRearPanel);
    pick(sub("basicSettingsPanel", "resolutionComboBox"), DmmCore.DigitsEnumB.Digits5_5);
    // Digits5_5 sets the aperture to 0.2 / 60, about 0.00333 s. A tolerance is used because the
    // value comes from floating-point arithmetic.
    waitFor("the digits", () -> Math.abs(basic().aperture - 0.2 / 60) < 1e-12);
    // after a full refresh (it shows a gain set on the module) the panel shows what the module holds
    DmmCore.setGain(program.client(), 5, 2.0);
    waitFor("a full refresh", () -> text("advancedSettingsPanel", "gainTextField").equals("2.0000"));
    assertSame(DmmCore.DigitsEnumB.Digits5_5, this.<JComboBox<?>>sub("basicSettingsPanel", "resolutionComboBox").getSelectedItem());
    assertSame(VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V, this.<JComboBox<?>>sub("basicSettingsPanel", "rangeComboBox").getSelectedItem());
    assertSame(VTEXDmmInputSelectEnum.VTEXDmmInputSelectRearPanel, this.<JComboBox<?>>sub("basicSettingsPanel", "inputComboBox").getSelectedItem());

    function(VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature);
    JComboBox<?> resolution = sub("basicSettingsPanel", "temperatureResolutionComboBox");
    // The temperature resolution box appears only once the function is temperature, and it has
    // four steps. It is a Swing component, so it is set on the event thread.
    waitFor("the resolution steps", () -> resolution.isShowing() && resolution.getItemCount() == 4);
    edt(() -> resolution.setSelectedItem(DmmCore.TemperatureResolutionEnum.C_0_1));
    waitFor("the resolution", () -> basic().resolution == 0.1);
    assertFalse(this.<Component>sub("basicSettingsPanel", "rangeComboBox").isShowing());
  }

  @Test
  public void advancedSettingsAreSetAndReadBackAndBadEntriesRefused() throws Exception
  {
    String p = "advancedSettingsPanel";
    // the module's automatic range delay: no delay can be typed
    JTextField delay = sub(p, "rangeDelayTextField");
    // Auto range delay starts on, which disables the delay field. The text 0.25 is placed first;
    // unchecking the box then makes the module take it as rangeDelay 0.25.
    assertTrue(this.<JCheckBox>sub(p, "autoRangeDelayCheckBox").isSelected());
    assertFalse(delay.isEnabled());
    type(sub(p, "gainTextField"), "2");
    type(sub(p, "offsetTextField"), "-0.5");
    type(sub(p, "apertureTimeTextField"), "0.1");
    pick(sub(p, "autoZeroComboBox"), VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOff);
    pick(sub(p, "powerLineFrequencyComboBox"), 50.0);
    edt(() -> delay.setText("0.25"));
    click(sub(p, "autoRangeDelayCheckBox"));
    waitFor("the module", () -> {
      DmmCore.AdvancedSettings a = advanced();
      return a.gain == 2 && a.offset == -0.5 && a.aperture == 0.1 && a.powerLine == 50
          && a.autoZero == VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOff && a.rangeDelay == 0.25;
    });
    // The read-back formats differ by field: gain and offset get four decimals, aperture five, and
    // the range delay is shown as typed.
    waitFor("the read back", () -> text(p, "gainTextField").equals("2.0000")
        && text(p, "offsetTextField").equals("-0.5000") && text(p, "apertureTimeTextField").equals("0.10000")
        && text(p, "rangeDelayTextField").equals("0.25") && delay.isEnabled());

    // An empty aperture fails in the panel itself, so the status is checked without waiting.
    // Twenty reaches the module, which refuses it; the field then returns to 0.10000 and the
    // module keeps 0.1.
    type(sub(p, "apertureTimeTextField"), "");
    assertTrue(program.status(), program.status().startsWith("Failed to set Aperture Time"));
    type(sub(p, "apertureTimeTextField"), "20");
    waitFor("the module's refusal", () -> program.status().contains("FWDMM_E_INVALID_APERTURE_TIME"));
    waitFor("the module's value", () -> text(p, "apertureTimeTextField").equals("0.10000"));
    assertEquals(0.1, advanced().aperture, 0);
  }

  @Test
  public void modalSettingsAreSetAndReadBack() throws Exception
  {
    String p = "modalSettingsPanel";
    function(VTEXDmmFunctionEnum.VTEXDmmFunctionFreq);
    // The voltage range is chosen under Freq and checked after the switch to AC volts, so it must
    // survive the change of function.
    pick(sub(p, "voltageRangeComboBox"), VTEXDmmInternalFrequencyVoltageRangeEnum.VTEXDmmInternalFrequencyVoltageRange1V);
    function(VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
    waitFor("the AC panel", () -> this.<JPanel>sub(p, "acPanel").isShowing());
    type(sub(p, "maxFrequencyTextField"), "1000");
    type(sub(p, "minFrequencyTextField"), "50");
    waitFor("the module", () -> {
      DmmCore.ModalSettings m = new DmmCore.ModalSettings();
      m.get(program.client(), 5);
      return m.maxFrequency == 1000 && m.minFrequency == 50
          && m.voltageRange == VTEXDmmInternalFrequencyVoltageRangeEnum.VTEXDmmInternalFrequencyVoltageRange1V;
    });

    function(VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature);
    waitFor("the thermocouple panel", () -> this.<JPanel>sub(p, "thermocouplePanel").isShowing());
    pick(sub(p, "thermocoupleTypeComboBox"), VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeJ);
    pick(sub(p, "refJunctionTypeComboBox"), VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed);
    type(sub(p, "fixedReferenceTextField"), "30");
    waitFor("the thermocouple", () -> {
      DmmCore.TemperatureSettings t = temperature();
      return t.thermocouple == VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeJ && t.fixedReference == 30
          && t.referenceJunction == VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed;
    });
    pick(sub(p, "transducerTypeComboBox"), VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor);
    waitFor("the thermistor", () -> temperature().transducer == VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor);
    pick(sub(p, "thermistorResistanceComboBox"), VTEXDmmThermistorResistanceEnum.VTEXDmmThermistor10K);
    click(sub(p, "isThermistorRefJunCheckBox"));
    // The 10K thermistor preset fills coefficient A with "0.001032". The same poll confirms that
    // the reference-junction checkbox reached the module as isCJC.
    waitFor("the preset's coefficients", () -> temperature().isCJC && text(p, "thermistorATextField").equals("0.001032"));
    pick(sub(p, "transducerTypeComboBox"), VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType4WireRtd);
    waitFor("the RTD", () -> temperature().transducer == VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType4WireRtd);
    pick(sub(p, "rtdTypeComboBox"), VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
    type(sub(p, "rtdResistanceTextField"), "1000");
    // Typing a resistance must leave the User RTD type selected.
    waitFor("the RTD resistance", () -> temperature().rtdResistance == 1000 && text(p, "rtdResistanceTextField").equals("1000")
        && ((JComboBox<?>)sub(p, "rtdTypeComboBox")).getSelectedItem() == VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
  }

  @Test
  public void triggerSettingsAreSetAndReadBack() throws Exception
  {
    String p = "triggerSettingsPanel";
    pick(sub(p, "triggerSourceComboBox"), VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc);
    pick(sub(p, "triggerSlopeComboBox"), VTEXDmmTriggerSlopeEnum.VTEXDmmTriggerSlopeNegative);
    type(sub(p, "triggerCountTextField"), "3");
    click(sub(p, "autoDelayCheckBox"));
    type(sub(p, "triggerDelayTextField"), "0.5");
    pick(sub(p, "sampleTriggerSourceComboBox"), VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerBPL2);
    pick(sub(p, "sampleTriggerSlopeComboBox"), VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopeNegative);
    type(sub(p, "sampleCountTextField"), "4");
    type(sub(p, "sampleDelayTextField"), "0.01");
    type(sub(p, "sampleIntervalTextField"), "0.02");
    pick(sub(p, "measCompleteDestComboBox"), VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestBPL5);
    pick(sub(p, "limitExceededDestComboBox"), VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestBPL1);
    type(sub(p, "triggerHighLimitTextField"), "5");
    type(sub(p, "triggerLowLimitTextField"), "-5");
    waitFor("the module", () -> {
      DmmCore.TriggerSettings t = trigger();
      return t.triggerSource == VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc
          && t.triggerSlope == VTEXDmmTriggerSlopeEnum.VTEXDmmTriggerSlopeNegative && t.triggerCount == 3
          && t.triggerDelay == 0.5 && t.sampleTriggerSource == VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerBPL2
          && t.sampleTriggerSlope == VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopeNegative
          && t.sampleCount == 4 && t.sampleDelay == 0.01 && t.sampleInterval == 0.02
          && t.measCompleteDest == VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestBPL5
          && t.limitExceededDest == VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestBPL1
          && t.highLimit == 5 && t.lowLimit == -5;
    });
    // The formats differ here too: the high limit reads "5.0" while the delay reads "0.5". After
    // these choices only the sample routing button is shown.
    waitFor("the read back", () -> text(p, "triggerDelayTextField").equals("0.5")
        && text(p, "triggerHighLimitTextField").equals("5.0") && text(p, "sampleIntervalTextField").equals("0.02")
        && this.<JButton>sub(p, "routeSampButton").isShowing() && !this.<JButton>sub(p, "routeTrigButton").isShowing());

    // An empty sample count is stopped by the panel. A trigger count of 0 reaches the module,
    // which refuses it, so both counts keep their earlier values of 4 and 3.
    type(sub(p, "sampleCountTextField"), "");
    type(sub(p, "triggerCountTextField"), "0");
    waitFor("the module's refusal", () -> program.status().contains("FWDMM_E_INVALID_COUNT"));
    assertEquals(4, trigger().sampleCount);
    assertEquals(3, trigger().triggerCount);
  }

  int rows() throws Exception
  {
    return this.<JTable>sub("readingPanel", "table").getRowCount();
  }

  @Test
  public void initiateFillsTheTableClearEmptiesItAbortStopsIt() throws Exception
  {
    // 1000 samples at 0.5 s keep the measurement running for about 500 s, long enough for Clear
    // and Abort to happen mid-run. The 0.75 V input reads on the 1 V range.
    DmmCore.setSampleCount(program.client(), 5, 1000);
    DmmCore.setSampleInterval(program.client(), 5, 0.5);
    chassis.input.set(Signal.Kind.DCV, 0.75, 0);
    JButton initiate = sub("buttonPanel", "initiateButton");
    click(initiate);
    waitFor("readings", () -> rows() >= 3 && initiate.getText().equals("Abort"));
    JTable table = sub("readingPanel", "table");
    // Columns used: 1 grows from row to row, 2 is the reading, 3 the unit, 4 the function and 6
    // the range.
    assertEquals(0.75, table.getValueAt(1, 2));
    assertEquals("V", table.getValueAt(1, 3));
    assertEquals(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, table.getValueAt(1, 4));
    assertEquals(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V, table.getValueAt(1, 6));
    assertTrue((Double)table.getValueAt(2, 1) > (Double)table.getValueAt(1, 1));
    // Clear between two readings of the running measurement
    int taken = rows();
    waitFor("the next reading", () -> rows() > taken);
    click(sub("readingPanel", "clearButton"));
    waitFor("an empty FIFO and table", () -> rows() == 0 && status().fifoCount == 0
        && status().state == VTEXDmmStateEnum.VTEXDmmStateMeasuring);
    // While running, the same button reads "Abort" and stops the measurement. It goes back to
    // "Initiate" once the module is idle.
    click(initiate);
    waitFor("the abort", () -> status().state == VTEXDmmStateEnum.VTEXDmmStateIdle && initiate.getText().equals("Initiate"));
    int left = rows();
    // The 600 ms sleep is longer than the 0.5 s interval, so an extra row would show that readings
    // still arrived after the abort.
    Thread.sleep(600);
    assertEquals(left, rows());
  }

  @Test
  public void softwareTriggerTakesAReading() throws Exception
  {
    JButton send = sub("buttonPanel", "sendSoftwareTriggerButton");
    // With another trigger source the panel refuses at once, so the status is checked without
    // waiting.
    click(send);
    assertEquals("SW Trigger is not selected in Trigger configuration", program.status());
    DmmCore.setTriggerSource(program.client(), 5, VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc);
    // The panel's static software-trigger flag follows the module only after a refresh.
    waitFor("the software source shown", TriggerSettingsPanel::isTriggerSettingSoftware);
    click(sub("buttonPanel", "initiateButton"));
    waitFor("the trigger wait", () -> status().state == VTEXDmmStateEnum.VTEXDmmStateWaitingForTrigger);
    assertEquals(0, rows());
    click(send);
    // A single trigger yields exactly one row, and the module goes idle afterwards.
    waitFor("one reading", () -> rows() == 1 && status().state == VTEXDmmStateEnum.VTEXDmmStateIdle);
  }

  @Test
  public void configurationsAreSavedLoadedAndDeleted() throws Exception
  {
    AbstractButton save = sub("buttonPanel", "saveConfigButton");
    AbstractButton load = sub("buttonPanel", "loadConfigButton");
    AbstractButton delete = sub("buttonPanel", "deleteConfigButton");
    // answer clicks the button and enters the name in its dialog. The second save follows a change
    // of function, so loading "bench" must bring back DC volts.
    answer(save, "bench");
    DmmCore.setFunction(program.client(), 5, VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
    answer(save, "ac");
    assertEquals("bench,ac", configs());
    answer(load, "bench");
    waitFor("the saved settings", () -> basic().function == VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
    answer(delete, "bench");
    waitFor("bench deleted", () -> configs().equals("ac"));
    // This name, given to delete, removes every stored configuration.
    answer(delete, "Delete All Stored Configurations");
    waitFor("all deleted", () -> configs().isEmpty());
  }

  @Test
  public void lockAndUnlock() throws Exception
  {
    AbstractButton lock = sub("systemButtonPanel", "lockButton");
    // A second connection to the same port. While the panel holds the lock, its setGain must fail
    // with return value 0xBAAD0029, compared as an int.
    Client other = new Client();
    other.connect("localhost", chassis.getPort());
    click(lock);
    waitFor("the lock", () -> lock.getText().equals("Unlock"));
    try {
      DmmCore.setGain(other, 5, 2.0);
      fail("changed while locked");
    } catch (Client.RetvalException e) {
      assertEquals(0xBAAD0029, (int)e.getRetval());
    }
    click(lock);
    waitFor("the unlock", () -> lock.getText().equals("Lock"));
    DmmCore.setGain(other, 5, 2.0);
    other.close();

    // The program's client locks the module first, so the panel's own lock attempt fails with
    // BAAD0028 in the status and the button keeps reading "Lock".
    PlatformCore.lock(program.client(), 5);
    click(lock);
    waitFor("the already-locked answer", () -> program.status().startsWith("Failed to lock DMM"));
    assertTrue(program.status(), program.status().contains("BAAD0028"));
    assertEquals("Lock", lock.getText());
  }

  @Test
  public void resetReturnsToDefaultsAndThePanelsFollow() throws Exception
  {
    // Gain 3 and Period are set off the defaults, so the reset has something to undo. Afterwards
    // the frequency panel must be hidden as well.
    DmmCore.setGain(program.client(), 5, 3.0);
    DmmCore.setFunction(program.client(), 5, VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod);
    waitFor("the changed gain", () -> text("advancedSettingsPanel", "gainTextField").equals("3.0000"));
    click(sub("systemButtonPanel", "resetButton"));
    waitFor("the defaults", () -> advanced().gain == 1 && basic().function == VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts
        && text("advancedSettingsPanel", "gainTextField").equals("1.0000")
        && !this.<JPanel>sub("modalSettingsPanel", "frequencyPanel").isShowing());
  }

  @Test
  public void selfTestShowsItsResult() throws Exception
  {
    AbstractButton selfTest = sub("systemButtonPanel", "selfTestButton");
    // The client's socket is read by reflection. During the self test its timeout is raised to
    // 180000 ms, and it is back at DEFAULT_TIMEOUT by the time the result dialog appears.
    Socket socket = field(program.client(), "socket");
    EventQueue.invokeLater(selfTest::doClick);
    waitFor("the long timeout", () -> socket.getSoTimeout() == 180000);
    waitFor("the result", () -> optionPane() != null);
    assertEquals(Client.DEFAULT_TIMEOUT, socket.getSoTimeout());
    // Answers the dialog that is already open. The panel must then restart its monitor before the
    // next run.
    assertEquals("Self Test Completed Successfully", answer(null, null).getMessage());
    waitFor("the panel started again", () -> selfTest.isEnabled() && field(panel, "monitorThread") != null);
    System.setProperty("stub.temperature", "60");
    try {
      assertEquals("Self Test Failed: Internal temperature 60.0 \u00B0C outside 0-55 \u00B0C", answer(selfTest, null).getMessage());
    } finally {
      System.clearProperty("stub.temperature");
    }
  }
}
