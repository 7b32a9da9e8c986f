/*
 * Builds a Swing panel that shows and edits a multimeter's advanced settings: gain and offset,
 * range delay with an auto option, auto zero, power line frequency and aperture time, laid out in
 * three bordered sub-panels placed side by side. update() copies instrument values into the
 * controls, skipping any control that has keyboard focus so typing is not overwritten. User edits
 * are sent when a text field loses focus or a combo box or the check box changes. Each edit parses
 * the input, calls one DmmCore setter on a SwingWorker background thread, and wraps the call in
 * the shared progress start/finish calls. Parse or device failures go to the status bar as
 * warnings. Controls and listeners are created lazily by their getters, so each one is built and
 * wired once.
 */
package ex.dmm.control;

import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * The suppression only silences the serializable-class warning for the anonymous inner types.
 */
@SuppressWarnings("serial")
public class AdvancedSettingsPanel extends JPanel {
  /** Standard serial version UID field */
  public static final long serialVersionUID = -1L;

  /** Group name appearing in the top-most border of the form */
  private static String DISPLAY_GROUP_NAME = "Advanced Settings"; //$NON-NLS-1$
  /**
   * Placeholder shown in the auto zero combo box when the instrument reports no auto zero value;
   * it is a String, so the auto zero listener never sends it to the device.
   */
  private static String NO_ITEM = "-"; //$NON-NLS-1$

  /**
   * The only two power line frequencies offered, in hertz; update() can only select one of these,
   * since the combo box is not editable.
   */
  private static final Double[] PLFChoices = {50.0, 60.0};

  /**
   * Shared by every text field and combo box in the panel; the same instance is passed to both
   * setPreferredSize and setMaximumSize, so the controls keep one fixed size.
   */
  private static Dimension TEXTFIELD_PREFERRED_SIZE = new Dimension(60, 20);
  private static Dimension COMBOBOX_PREFERRED_SIZE = new Dimension(60, 20);

  /**
   * Sub-panels built lazily by their getters; the constructor adds each one once.
   */
  private JPanel otherSettingPanel = null;
  private JPanel rangeDelaySettingPanel = null;
  private JPanel mathSettingPanel = null;

  // Other setting Panel
  private JComboBox autoZeroComboBox = null;
  private JComboBox powerLineFrequencyComboBox = null;
  private JTextField apertureTimeTextField = null;

  // Range Delay Setting Panel
  private JTextField rangeDelayTextField = null;
  private JCheckBox autoRangeDelayCheckBox = null;
  // Math Setting Panel
  private JTextField gainTextField = null;
  private JTextField offsetTextField = null;

  // Actions and Listeners
  private Action autoRangeDelayCheckAction = null;
  private FocusListener apertureTimeFocusListener = null;
  private FocusListener rangeDelayFocusListener = null;
  private FocusListener gainFocusListener = null;
  private FocusListener offsetFocusListener = null;
  private ItemListener powerLineFrequencyItemListener = null;
  private ItemListener autoZeroItemListener = null;

  /**
   * Supplies the connected client and slot for every DmmCore call, and receives the progress and
   * status-warning calls made around them.
   */
  private Sfp sfpCalls = null;

  /**
   * Constructor
   * 
   * @param sfpCalls Reference back to SFP, to use standard SFP helper functions to update global SFP components like the Status Bar.
   */
  public AdvancedSettingsPanel(Sfp sfpCalls) {
    this.sfpCalls = sfpCalls;

    this.setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
    setLayout(new GridBagLayout());
    setName("GradientPanel"); //$NON-NLS-1$

    // All three sub-panels share one row with zero weights, so extra space is not given to any of
    // them; gridx moves 0, 1, 2 to place math, range delay and other settings left to right.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.insets = new Insets(4, 4, 4, 4);
    gridBagConstraints.weightx = 0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;

    // Calling the sub-panel getters here also creates every control and attaches its listener
    // through the lazy getters.
    add(getMathSettingPanel(), gridBagConstraints);

    gridBagConstraints.gridx++;
    add(getRangeDelaySettingPanel(), gridBagConstraints);

    gridBagConstraints.gridx++;
    add(getOtherSettingPanel(), gridBagConstraints);
  }
  
  /**
   * Enables or disables all input controls of the panel.
   */
  public void setAllEnabled(boolean enabled) {
    // The auto range delay check box is enabled through its Action, so the Action is toggled
    // rather than the check box itself. The delay field stays disabled while auto is checked.
    getApertureTimeTextField().setEnabled(enabled);
    getGainTextField().setEnabled(enabled);
    getOffsetTextField().setEnabled(enabled);
    getPowerLineFrequencyComboBox().setEnabled(enabled);
    getAutoZeroComboBox().setEnabled(enabled);
    // Example: with enabled true and auto checked, the delay field stays disabled, because
    // update() and the check action enable it only when auto is off.
    getRangeDelayTextField().setEnabled(enabled && !getAutoRangeDelayCheckBox().isSelected());
    getAutoRangeDelayCheckAction().setEnabled(enabled);
  }

  /**
   * Update the panel with new device settings.
   * 
   * @param as Advanced settings read from the instrument
   * @param bs Basic settings; when the function option is a low or medium AC filter, the aperture time is shown as "n/a"
   */
  public void update(DmmCore.AdvancedSettings as, DmmCore.BasicSettings bs) {
    // Aperture Time
    if (!getApertureTimeTextField().isFocusOwner()) {
      // Five fixed decimals, e.g. an aperture of 0.02 shows as 0.02000 and 0.123456 rounds to
      // 0.12346.
      String strFormattedApertureTimeTextFieldValue = new DecimalFormat("0.00000").format(as.aperture); //$NON-NLS-1$
      // For the low and medium AC filter options the numeric aperture is replaced with n/a instead
      // of being shown.
      if (bs.functionOption == DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow ||
              bs.functionOption == DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterMedium) {
        strFormattedApertureTimeTextFieldValue = "n/a"; //$NON-NLS-1$
      }
      this.getApertureTimeTextField().setText(strFormattedApertureTimeTextFieldValue);
    }

    // AutoZero
    if (!getAutoZeroComboBox().isFocusOwner()) {
      // The enum values are compared by identity, so the selection is only rewritten when the
      // reported mode differs from the one shown.
      if (getAutoZeroComboBox().getSelectedItem() != as.autoZero) {
        // The listener is removed while the selection changes so that showing the instrument's
        // value does not send it back to the device; it is added again right after.
        getAutoZeroComboBox().removeItemListener(getAutoZeroItemListener());
        // Selected through the model, which takes the placeholder too, though it is not in the
        // list the user picks from.
        getAutoZeroComboBox().getModel().setSelectedItem((as.autoZero != null) ? (as.autoZero) : (NO_ITEM));
        getAutoZeroComboBox().addItemListener(getAutoZeroItemListener());
      }
    }

    // Auto RangeDelay CheckBox
    // Enable or Disable Range Delay TextField
    // Change Range Delay TextBox
    if (!getAutoRangeDelayCheckBox().isFocusOwner() && !getRangeDelayTextField().isFocusOwner()) {
      // The instrument reports auto range delay as one special value in the same number as a
      // manual delay in seconds, so auto is recognised by comparing against the enum's integer
      // value.
      if (as.rangeDelay == DmmConstants.VTEXDmmRangeDelayEnum.VTEXDmmRangeAutoDelayOn.intValue()) {
        // The check box and field are only changed when the state differs, so a refresh that
        // repeats the current mode leaves them alone.
        if (getAutoRangeDelayCheckBox().isSelected() == false) {
          getAutoRangeDelayCheckBox().setSelected(true);
          getRangeDelayTextField().setEnabled(false);
        }
      } else {
        // Turning auto off here enables the field so the manual delay can be edited.
        if (getAutoRangeDelayCheckBox().isSelected() == true) {
          getAutoRangeDelayCheckBox().setSelected(false);
          getRangeDelayTextField().setEnabled(true);
        }
        if (!getRangeDelayTextField().isFocusOwner()) {
          // Double.toString gives forms such as 0.5 or 1.0E-4, unlike the fixed patterns used for
          // the other fields.
          getRangeDelayTextField().setText(Double.toString(as.rangeDelay));
        }
      }
    }

    // Gain
    if (!this.getGainTextField().isFocusOwner()) {
      // Four fixed decimals, e.g. a gain of 1.5 shows as 1.5000; offset uses the same pattern.
      this.getGainTextField().setText(new DecimalFormat("0.0000").format(as.gain)); //$NON-NLS-1$
    }

    // Offset
    if (!this.getOffsetTextField().isFocusOwner()) {
      this.getOffsetTextField().setText(new DecimalFormat("0.0000").format(as.offset)); //$NON-NLS-1$
    }

    if (!this.getPowerLineFrequencyComboBox().isFocusOwner()) {
      // Removing the listener keeps this refresh from triggering setPowerLineFrequency and another
      // device call.
      this.getPowerLineFrequencyComboBox().removeItemListener(getPowerLineFrequencyItemListener());
      // A non-editable JComboBox ignores items not in its list, so a value equal to neither 50.0
      // nor 60.0 leaves the previous selection in place.
      this.getPowerLineFrequencyComboBox().setSelectedItem(as.powerLine);
      this.getPowerLineFrequencyComboBox().addItemListener(getPowerLineFrequencyItemListener());
    }

  }

  /**
   * @return Aperture time text field
   */
  private JTextField getApertureTimeTextField() {
    if (apertureTimeTextField == null) {
      // The aperture field starts enabled, unlike gain, offset, range delay and auto zero, which
      // stay disabled until setAllEnabled(true).
      apertureTimeTextField = new JTextField("0");
      apertureTimeTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
      apertureTimeTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
      apertureTimeTextField.setEnabled(true);
      // The device call happens on focus loss, so a value is only sent once the user leaves the
      // field.
      apertureTimeTextField.addFocusListener(this.getApertureTimeFocusListener());
    }
    return apertureTimeTextField;
  }

  /**
   * @return Gain text field
   */
  private JTextField getGainTextField() {
    if (gainTextField == null) {
      gainTextField = new JTextField("0");
      // Disabled until setAllEnabled(true) is called.
      gainTextField.setEnabled(false);
      gainTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
      gainTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
      gainTextField.addFocusListener(this.getGainFocusListener());
    }
    return gainTextField;
  }

  /**
   * @return Offset text field
   */
  private JTextField getOffsetTextField() {
    if (offsetTextField == null) {
      offsetTextField = new JTextField("0");
      offsetTextField.setEnabled(false);
      offsetTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
      offsetTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
      offsetTextField.addFocusListener(this.getOffsetFocusListener());
    }
    return offsetTextField;
  }

  /**
   * @return Range Delay text field
   */
  private JTextField getRangeDelayTextField() {
    if (rangeDelayTextField == null) {
      rangeDelayTextField = new JTextField("0");
      // Disabled at creation; it is enabled by setAllEnabled or by update() when the instrument
      // reports a manual delay.
      rangeDelayTextField.setEnabled(false);
      rangeDelayTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
      rangeDelayTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
      rangeDelayTextField.addFocusListener(this.getRangeDelayFocusListener());
    }
    return rangeDelayTextField;
  }

  /**
   * @return Auto Range Delay check box
   */
  private JCheckBox getAutoRangeDelayCheckBox() {
    if (autoRangeDelayCheckBox == null) {
      autoRangeDelayCheckBox = new JCheckBox();
      // Setting the Action gives the check box its enabled state and click handling from the
      // Action; the Action's empty name leaves the box without text, the Auto label sits beside
      // it.
      autoRangeDelayCheckBox.setAction(getAutoRangeDelayCheckAction());
    }
    return autoRangeDelayCheckBox;
  }

  private JComboBox getAutoZeroComboBox() {
    if (autoZeroComboBox == null) {
      // Filled with every auto zero enum constant; NO_ITEM is not among them and is only set
      // through the model in update().
      autoZeroComboBox = new JComboBox<DmmConstants.VTEXDmmAutoZeroEnum>(DmmConstants.VTEXDmmAutoZeroEnum.values());
      autoZeroComboBox.setEnabled(false);
      autoZeroComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
      autoZeroComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);

      this.autoZeroComboBox.addItemListener(this.getAutoZeroItemListener());
      // The listener acts only on selections made while the popup is open, so selections made by
      // code here or in update() are not sent.
      this.autoZeroComboBox.setEnabled(false);
    }

    return autoZeroComboBox;
  }

  /**
   * @return Power line frequency combo box
   */
  private JComboBox getPowerLineFrequencyComboBox() {
    if (powerLineFrequencyComboBox == null) {
      // Built from the Double array, so its items are Double objects and setPowerLineFrequency
      // normally takes the instanceof branch.
      powerLineFrequencyComboBox = new JComboBox(PLFChoices);
      // The combo box is left non-editable, so selections normally arrive as Double items.
      powerLineFrequencyComboBox.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
      powerLineFrequencyComboBox.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
      // Unlike auto zero, this listener runs for every item event, so update() must detach it
      // before selecting a value.
      powerLineFrequencyComboBox.addItemListener(this.getPowerLineFrequencyItemListener());
    }

    return powerLineFrequencyComboBox;
  }

  /**
   * @return A panel where Gain and offset math functions settings are found
   */
  private JPanel getMathSettingPanel() {
    if (mathSettingPanel == null) {
      mathSettingPanel = new JPanel();
      mathSettingPanel.setLayout(new GridBagLayout());
      // Gain on the first row and offset on the second, each label in column 0 and its field in
      // column 1.
      mathSettingPanel.setBorder(new TitledBorder("Math", TitledBorder.Type.Secondary)); //$NON-NLS-1$

      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      int gridx = 0;
      int gridy = 0;

      gridBagConstraints.insets = new Insets(4, 4, 4, 4);
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      mathSettingPanel.add(new JLabel("Gain"), gridBagConstraints); //$NON-NLS-1$

      gridx++;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      mathSettingPanel.add(getGainTextField(), gridBagConstraints);

      // Resetting gridx to 0 and advancing gridy starts a new label-then-control row; the same
      // pattern repeats in the other sub-panels.
      gridx = 0;
      gridy++;
      gridBagConstraints.ipadx = 0;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      mathSettingPanel.add(new JLabel("Offset"), gridBagConstraints); //$NON-NLS-1$

      gridx++;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      mathSettingPanel.add(getOffsetTextField(), gridBagConstraints);
    }

    return mathSettingPanel;
  }

  /**
   * @return A panel where Range delay settings are found
   */
  private JPanel getRangeDelaySettingPanel() {
    if (rangeDelaySettingPanel == null) {
      rangeDelaySettingPanel = new JPanel();
      rangeDelaySettingPanel.setLayout(new GridBagLayout());
      rangeDelaySettingPanel.setBorder(new TitledBorder("Range Delay", TitledBorder.Type.Secondary)); //$NON-NLS-1$

      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      int gridx = 0;
      int gridy = 0;

      gridBagConstraints.insets = new Insets(4, 4, 4, 4);
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.gridheight = 1;
      rangeDelaySettingPanel.add(new JLabel("Auto"), gridBagConstraints); //$NON-NLS-1$
      gridx++;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      rangeDelaySettingPanel.add(getAutoRangeDelayCheckBox(), gridBagConstraints);

      gridx = 0;
      gridy++;

      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      rangeDelaySettingPanel.add(new JLabel("Delay(Sec)"), gridBagConstraints); //$NON-NLS-1$

      gridx++;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      rangeDelaySettingPanel.add(getRangeDelayTextField(), gridBagConstraints);
    }

    return rangeDelaySettingPanel;
  }

  /**
   * Auto zero, power line and aperture time each take one label-and-control row, in that order.
   */
  private JPanel getOtherSettingPanel() {
    if (otherSettingPanel == null) {
      otherSettingPanel = new JPanel();
      otherSettingPanel.setLayout(new GridBagLayout());
      // The border title is a single space, so the box is drawn without visible title text.
      otherSettingPanel.setBorder(new TitledBorder(" ", TitledBorder.Type.Secondary)); //$NON-NLS-1$

      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      int gridx = 0;
      int gridy = 0;

      gridBagConstraints.insets = new Insets(4, 4, 4, 4);
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.gridheight = 1;
      otherSettingPanel.add(new JLabel("Auto Zero"), gridBagConstraints); //$NON-NLS-1$

      gridx++;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      otherSettingPanel.add(getAutoZeroComboBox(), gridBagConstraints);

      gridx = 0;
      gridy++;

      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      gridBagConstraints.ipadx = 0;
      otherSettingPanel.add(new JLabel("Power Line"), gridBagConstraints); //$NON-NLS-1$

      gridx++;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      otherSettingPanel.add(getPowerLineFrequencyComboBox(), gridBagConstraints);

      gridx = 0;
      gridy++;

      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      gridBagConstraints.ipadx = 0;
      otherSettingPanel.add(new JLabel("Aperture Time"), gridBagConstraints); //$NON-NLS-1$

      gridx++;
      gridBagConstraints.gridx = gridx;
      gridBagConstraints.gridy = gridy;
      otherSettingPanel.add(getApertureTimeTextField(), gridBagConstraints);
    }
    return otherSettingPanel;
  }

  /**
   * @return Snippet of code that handles events coming from aperture time text box
   */
  private FocusListener getApertureTimeFocusListener() {
    if (apertureTimeFocusListener == null) {
      apertureTimeFocusListener = new FocusListener() {
        @Override
        public void focusLost(FocusEvent e) {
          // Each loss of focus sends the field's current text, whether or not it was edited.
          setAperture();
        }

        @Override
        public void focusGained(FocusEvent e) {
          // Ignore
        }
      };
    }
    return apertureTimeFocusListener;
  }

  /**
   * Parses the aperture text, then sends it to the device on a background thread; text that is not
   * a number produces a status warning and no device call.
   */
  private void setAperture() {
    String strApertureTextFieldValue = this.getApertureTimeTextField().getText();
    final double dblSelectedAperture;
    try {
      // Double.parseDouble accepts forms such as 0.02 or 2e-2; the parsed value is final so the
      // background task can capture it.
      dblSelectedAperture = Double.parseDouble(strApertureTextFieldValue);
    } catch (NumberFormatException e) {
      this.sfpCalls.statusWarning("Failed to set Aperture Time: " + e.getMessage());//$NON-NLS-1$
      return;
    }

    // Unqualified here, setEnabled refers to the panel itself; done() calls it again with true
    // when the request ends.
    setEnabled(false);
    this.sfpCalls.progressStart();
    SwingWorker<Void, Void> sfpSwingWorker = new SwingWorker<Void, Void>() {
      @Override
      public Void doInBackground() throws IOException {
        // Runs off the event thread, so a slow instrument does not freeze the window.
        DmmCore.setAperture(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), dblSelectedAperture);
        return null;
      }

      @Override
      public void done() {
        // done() runs on the event thread, so the progress call and status warning are made there
        // whether the request succeeded or failed.
        setEnabled(true);
        AdvancedSettingsPanel.this.sfpCalls.progressFinish();
        // get() rethrows any exception from doInBackground wrapped in ExecutionException, which is
        // how device errors reach the status bar.
        try {
          get();
        } catch (@SuppressWarnings("unused") InterruptedException e) {
          // Ignore
        } catch (ExecutionException e) {
          AdvancedSettingsPanel.this.sfpCalls.statusWarning("Fail to set Aperture Time " + PlatformCore.getMessage(e));
        }
      }
    };
    sfpSwingWorker.execute();
  }

  /**
   * @return Snippet of code that handles events coming from auto zero combo box
   */
  private ItemListener getAutoZeroItemListener() {
    if (autoZeroItemListener == null) {
      autoZeroItemListener = new ItemListener() {
        public static final long serialVersionUID = -1L;

        @Override
        public void itemStateChanged(ItemEvent e) {
          // Both conditions are needed: SELECTED skips the deselect event of the old item, and the
          // popup check limits sending to choices the user makes from the open list.
          if (e.getStateChange() == ItemEvent.SELECTED && autoZeroComboBox.isPopupVisible()) {
            // Update the device
            Object obj = AdvancedSettingsPanel.this.getAutoZeroComboBox().getSelectedItem();
            // Filters out the NO_ITEM placeholder, which is a String and has no device value.
            if (obj instanceof DmmConstants.VTEXDmmAutoZeroEnum)
            {
              final DmmConstants.VTEXDmmAutoZeroEnum azSelected = (DmmConstants.VTEXDmmAutoZeroEnum) obj;

              setEnabled(false);
              AdvancedSettingsPanel.this.sfpCalls.progressStart();
              SwingWorker<Void, Void> sfpSwingWorker = new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() throws IOException {
                  DmmCore.setAutoZero(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), azSelected);
                  return null;
                }

                @Override
                public void done() {
                  setEnabled(true);
                  AdvancedSettingsPanel.this.sfpCalls.progressFinish();
                  try {
                    get();
                  } catch (@SuppressWarnings("unused") InterruptedException e) {
                    // Ignore
                  } catch (ExecutionException e) {
                    AdvancedSettingsPanel.this.sfpCalls.statusWarning("Failed to set Auto Zero Mode: " + PlatformCore.getMessage(e)); //$NON-NLS-1$
                  }
                }
              };
              sfpSwingWorker.execute();
            }
          }
        }
      };
      // Runs once, when the listener is first created during construction of the auto zero combo
      // box.
      setEnabled(false);
    }
    return autoZeroItemListener;
  }

  /**
   * @return Snippet of code that handles events coming from range delay text box
   */
  private FocusListener getRangeDelayFocusListener() {
    if (rangeDelayFocusListener == null) {
      rangeDelayFocusListener = new FocusListener() {
        public static final long serialVersionUID = -1L;

        @Override
        public void focusLost(FocusEvent e) {
          // Also called from the auto range delay action when the check box is cleared.
          setRangeDelay();
        }

        @Override
        public void focusGained(FocusEvent e) {
          // Ignore
        }
      };
    }
    return rangeDelayFocusListener;
  }

  /**
   * Parses the delay text and sends it as a manual delay; while the request runs only the delay
   * field is disabled, and done() enables it again.
   */
  private void setRangeDelay() {
    String strRangeDelayTextFieldValue = this.getRangeDelayTextField().getText();
    double dblSelectedDelay = 0;
    try {
      dblSelectedDelay = Double.parseDouble(strRangeDelayTextFieldValue);
    } catch (NumberFormatException e) {
      this.sfpCalls.statusWarning("Failed to set Range Delay: " + e.getMessage());//$NON-NLS-1$
      return;
    }

    // A typed number equal to the auto marker is sent as 0, so the text field can only set a
    // manual delay and auto is switched on only through the check box.
    if (dblSelectedDelay == DmmConstants.VTEXDmmRangeDelayEnum.VTEXDmmRangeAutoDelayOn.intValue())
      dblSelectedDelay = 0;

    final double setting_dblSelectedDelay = dblSelectedDelay;
    // When this runs after clearing the auto check box, the field is still disabled from auto
    // mode, and done() is what enables it for editing.
    getRangeDelayTextField().setEnabled(false);
    sfpCalls.progressStart();
    SwingWorker<Void, Void> sfpSwingWorker = new SwingWorker<Void, Void>() {
      @Override
      public Void doInBackground() throws IOException {
        DmmCore.setRangeDelay(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting_dblSelectedDelay);
        return null;
      }

      @Override
      public void done() {
        AdvancedSettingsPanel.this.getRangeDelayTextField().setEnabled(true);
        AdvancedSettingsPanel.this.sfpCalls.progressFinish();
        try {
          get();
        } catch (@SuppressWarnings("unused") InterruptedException e) {
          // Ignore
        } catch (ExecutionException e) {
          AdvancedSettingsPanel.this.sfpCalls.statusWarning("Failed to set Range Delay: " + PlatformCore.getMessage(e)); //$NON-NLS-1$
        }
      }
    };
    sfpSwingWorker.execute();
  }

  /**
   * @return Snippet of code that handles events coming from gain text box
   */
  private FocusListener getGainFocusListener() {
    if (gainFocusListener == null) {
      gainFocusListener = new FocusListener() {
        public static final long serialVersionUID = -1L;

        @Override
        public void focusLost(FocusEvent e) {

          setGain();
        }

        @Override
        public void focusGained(FocusEvent e) {
          // Ignore
        }

      };
    }
    return gainFocusListener;
  }

  private void setGain() {
    String strGainTextFieldValue = this.getGainTextField().getText();
    // The initial 1 is replaced on success and never reaches the device, since a parse failure
    // returns early.
    double dblSelectedGain = 1;
    try {
      dblSelectedGain = Double.parseDouble(strGainTextFieldValue);
    } catch (NumberFormatException e) {
      this.sfpCalls.statusWarning("Failed to set Gain: " + e.getMessage());//$NON-NLS-1$
      return;
    }
    final double setting_dblSelectedGain = dblSelectedGain;
    // Only the gain field is disabled during the request, and done() enables it again; setOffset
    // follows the same steps for the offset field.
    getGainTextField().setEnabled(false);
    sfpCalls.progressStart();
    SwingWorker<Void, Void> sfpSwingWorker = new SwingWorker<Void, Void>() {
      @Override
      public Void doInBackground() throws IOException {
        DmmCore.setGain(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting_dblSelectedGain);
        return null;
      }

      @Override
      public void done() {
        AdvancedSettingsPanel.this.getGainTextField().setEnabled(true);
        AdvancedSettingsPanel.this.sfpCalls.progressFinish();
        try {
          get();
        } catch (@SuppressWarnings("unused") InterruptedException e) {
          // Ignore
        } catch (ExecutionException e) {
          AdvancedSettingsPanel.this.sfpCalls.statusWarning("Failed to set Gain: " + PlatformCore.getMessage(e)); //$NON-NLS-1$
        }
      }
    };
    sfpSwingWorker.execute();
  }

  /**
   * @return Snippet of code that handles events coming from offset text box
   */
  private FocusListener getOffsetFocusListener() {
    if (offsetFocusListener == null) {
      offsetFocusListener = new FocusListener() {
        public static final long serialVersionUID = -1L;

        @Override
        public void focusLost(FocusEvent e) {
          setOffset();
        }

        @Override
        public void focusGained(FocusEvent e) {
          // Ignore
        }

      };
    }
    return offsetFocusListener;
  }

  /**
   * Same flow as setGain: parse, warn and return on bad text, otherwise disable the field, send
   * the value in the background and enable it again in done().
   */
  private void setOffset() {
    String strOffsetTextFieldValue = this.getOffsetTextField().getText();
    double dblSelectedOffset = 0;
    try {
      dblSelectedOffset = Double.parseDouble(strOffsetTextFieldValue);
    } catch (NumberFormatException e) {
      this.sfpCalls.statusWarning("Failed to set Offset: " + e.getMessage());//$NON-NLS-1$
      return;
    }
    final double setting_dblSelectedOffset = dblSelectedOffset;
    getOffsetTextField().setEnabled(false);
    sfpCalls.progressStart();
    SwingWorker<Void, Void> sfpSwingWorker = new SwingWorker<Void, Void>() {
      @Override
      public Void doInBackground() throws IOException {
        DmmCore.setOffset(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting_dblSelectedOffset);
        return null;
      }

      @Override
      public void done() {
        AdvancedSettingsPanel.this.getOffsetTextField().setEnabled(true);
        AdvancedSettingsPanel.this.sfpCalls.progressFinish();
        try {
          get();
        } catch (@SuppressWarnings("unused") InterruptedException e) {
          // Ignore
        } catch (ExecutionException e) {
          AdvancedSettingsPanel.this.sfpCalls.statusWarning("Failed to set Offset: " + PlatformCore.getMessage(e)); //$NON-NLS-1$
        }
      }
    };
    sfpSwingWorker.execute();
  }

  private ItemListener getPowerLineFrequencyItemListener() {
    if (powerLineFrequencyItemListener == null) {
      powerLineFrequencyItemListener = new ItemListener() {
        public static final long serialVersionUID = -1L;

        @Override
        public void itemStateChanged(ItemEvent e) {
          setPowerLineFrequency();
        }

      };
    }
    return powerLineFrequencyItemListener;
  }

  /**
   * Reads the combo box's current selection rather than the item in the event, then sends it to
   * the device in the background; the control is left enabled during the request.
   */
  private void setPowerLineFrequency() {
    final double dblPowerLineFrequencyInHz;
    final Object obj = getPowerLineFrequencyComboBox().getSelectedItem();
    try {
      // Items from the Double list are unboxed directly; the String branch covers text entered if
      // the box is ever made editable.
      if (obj instanceof Double) {
        dblPowerLineFrequencyInHz = (Double) obj;
      } else {
        dblPowerLineFrequencyInHz = Double.parseDouble((String) obj);
      }
    } catch (NumberFormatException e) {
      sfpCalls.statusWarning("Failed to set Power Line Frequency: " + e.getMessage());//$NON-NLS-1$
      return;
    }
    // No control is disabled here, so only the progress calls mark the request in flight.
    sfpCalls.progressStart();
    SwingWorker<Void, Void> sfpSwingWorker = new SwingWorker<Void, Void>() {
      @Override
      public Void doInBackground() throws IOException {
        DmmCore.setPowerLine(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), dblPowerLineFrequencyInHz);
        return null;
      }

      @Override
      public void done() {
        AdvancedSettingsPanel.this.sfpCalls.progressFinish();
        try {
          get();
        } catch (@SuppressWarnings("unused") InterruptedException e) {
          // Ignore
        } catch (ExecutionException e) {
          AdvancedSettingsPanel.this.sfpCalls.statusWarning("Failed to set Power Line Frequency: " + PlatformCore.getMessage(e)); //$NON-NLS-1$
        }
      }
    };
    sfpSwingWorker.execute();
  }

  /**
   * @return Snippet of code that handles Auto Range Delay check box actions
   */
  @SuppressWarnings("static-access")
  private Action getAutoRangeDelayCheckAction() {
    if (autoRangeDelayCheckAction == null) {
      // Checking the box sends the auto marker value as the range delay; clearing it sends the
      // number currently in the delay field through setRangeDelay.
      autoRangeDelayCheckAction = new AbstractAction("") {
        public static final long serialVersionUID = -1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          // The Action runs after the check box has toggled, so isSelected already gives the new
          // state.
          if (getAutoRangeDelayCheckBox().isSelected()) {
            final DmmConstants.VTEXDmmRangeDelayEnum setting = DmmConstants.VTEXDmmRangeDelayEnum.VTEXDmmRangeAutoDelayOn;
            getRangeDelayTextField().setEnabled(false);
            // disables this action while the request runs
            this.setEnabled(false);
            sfpCalls.progressStart();
            SwingWorker<Void, Void> sfpSwingWorker = new SwingWorker<Void, Void>() {
              @Override
              public Void doInBackground() throws IOException {
                DmmCore.setRangeDelay(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting.intValue());
                return null;
              }

              @Override
              public void done() {
                // SwingWorker has no setEnabled, so this call re-enables the enclosing Action, not
                // the panel; the delay field stays disabled while auto is on.
                setEnabled(true);
                AdvancedSettingsPanel.this.sfpCalls.progressFinish();
                try {
                  get();
                } catch (@SuppressWarnings("unused") InterruptedException e) {
                  // Ignore
                } catch (ExecutionException e) {
                  AdvancedSettingsPanel.this.sfpCalls.statusWarning("Failed to set Auto Range Delay " + PlatformCore.getMessage(e)); //$NON-NLS-1$
                }
              }
            };
            sfpSwingWorker.execute();
          } else {
            // Clearing the box sends the delay field's current text as a manual delay and leads to
            // the field being enabled again.
            setRangeDelay();
          }
        }
      };
      // The check box starts disabled through its Action and is enabled by setAllEnabled(true).
      autoRangeDelayCheckAction.setEnabled(false);
    }
    return autoRangeDelayCheckAction;
  }
}
