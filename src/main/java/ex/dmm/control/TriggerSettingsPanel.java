/*
 * Swing panel that shows a DMM's trigger input, sample trigger and trigger output settings, and
 * writes the user's edits back to the instrument. update copies a DmmCore.TriggerSettings snapshot
 * into the widgets. It skips any widget that holds focus, and it detaches each combo box's item
 * listener while it sets the selection, so refreshed values are not sent back. Edits leave through
 * combo item listeners, text-field focus-lost listeners and the auto-delay action. Each of these
 * captures the new value on the event thread and hands it to a SwingWorker, which calls the
 * matching DmmCore setter with the client and slot supplied by the Sfp instance. Every widget,
 * listener, route button and subpanel is built lazily by its getter and then cached, and the
 * listener remove/add pairs in update depend on getting the same instance back each time.
 */
package ex.dmm.control;

import ex.Sfp;
import ex.dmm.DmmCore;
import ex.lxisync.LxisyncRouteButton;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;
import ex.util.Arrays;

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
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Combo boxes start disabled and are switched on by setAllEnabled. Text fields start enabled and
 * show "0" until update fills them, and route buttons start hidden. The static software-trigger
 * flag written by update is shared by all instances and is read through isTriggerSettingSoftware.
 */
public class TriggerSettingsPanel extends JPanel {
    public static final long serialVersionUID = -1;

    /**
     * Title drawn on this panel's outer TitledBorder; the three subpanels carry their own
     * secondary titles.
     */
    private static String DISPLAY_GROUP_NAME = "Trigger Settings";
    /**
     * Applied as both preferred and maximum size to every combo box, so each one asks for 80 by 20
     * pixels.
     */
    private static Dimension COMBOBOX_PREFERRED_SIZE = new Dimension(80,20);
    /**
     * Applied as both preferred and maximum size to every text field, matching the combo box size
     * so the columns line up.
     */
    private static Dimension TEXTFIELD_PREFERRED_SIZE = new Dimension(80,20);
    // Selections left out of the trigger combo boxes
    private static final Object[] excludeTriggers = {
        DmmConstants.VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestExternal,
        DmmConstants.VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestExternal,
        DmmConstants.VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerExternal,
        DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceExternal
    };

    /**
     * The three subpanels, placed left to right as trigger input, sample and trigger output by the
     * constructor.
     */
    private JPanel samplePanel          = null;
    private JPanel triggerInputPanel    = null;
    private JPanel triggerOutputPanel   = null;

    /**
     * Each combo box holds the constants of one DmmConstants enum as its items. A selection
     * therefore compares by identity with the matching value in TriggerSettings.
     */
    private JComboBox sampleTriggerSourceComboBox   = null;
    private JComboBox sampleTriggerSlopeComboBox    = null;
    private JComboBox triggerSourceComboBox         = null;
    private JComboBox triggerSlopeComboBox          = null;
    private JComboBox measCompleteDestComboBox      = null;
    private JComboBox limitExceededDestComboBox     = null;

    /**
     * Written by update whenever the field is not focused, and read back only when focus leaves
     * the field. The two count fields parse as int and the other five parse as double.
     */
    private JTextField sampleCountTextField         = null;
    private JTextField sampleDelayTextField         = null;
    private JTextField sampleIntervalTextField      = null;
    private JTextField triggerCountTextField        = null;
    private JTextField triggerDelayTextField        = null;
    private JTextField triggerHighLimitTextField    = null;
    private JTextField triggerLowLimitTextField     = null;

    /**
     * Bound to autoDelayAction through setAction. While it is ticked, the trigger delay field is
     * disabled.
     */
    private JCheckBox autoDelayCheckBox             = null;

    /**
     * Cached so that update can remove and re-add the exact same instance around each programmatic
     * selection change. A fresh instance would not match the one attached, so removeItemListener
     * would leave the original in place.
     */
    private ItemListener sampleTriggerSourceItemListener    = null;
    private ItemListener sampleTriggerSlopeItemListener     = null;
    private ItemListener triggerSourceItemListener          = null;
    private ItemListener triggerSlopeItemListener           = null;
    private ItemListener measCompleteDestItemListener       = null;
    private ItemListener limitExceededDestItemListener      = null;

    private Action autoDelayAction                  = null;

    /**
     * Each listener sends its field's parsed value when the field loses focus. focusGained does
     * nothing.
     */
    private FocusListener triggerCountFocusListener     = null;
    private FocusListener triggerDelayFocusListener     = null;
    private FocusListener triggerHighLimitFocusListener = null;
    private FocusListener triggerLowLimitFocusListener  = null;
    private FocusListener sampleCountFocusListener      = null;
    private FocusListener sampleDelayFocusListener      = null;
    private FocusListener sampleIntervalFocusListener   = null;

    /**
     * Each button is shown only while its combo box holds a constant whose name starts with "BPL".
     * update sets the visibility of all four buttons, and the item listeners also set it for every
     * button except routeTrigButton.
     */
    private JButton routeTrigButton     = null;
    private JButton routeSampButton     = null;
    private JButton routeCompleteButton = null;
    private JButton routeLimitButton    = null;

    /**
     * Static, so one value is shared by every instance of this panel and reflects whichever
     * instance ran update last. It stays false until the first update.
     */
    static private boolean softwareTriggerSelected = false;

    /**
     * Supplies the connected client and slot for every DmmCore call, and receives the progress
     * start/finish calls and the warning messages when a write fails.
     */
    private Sfp sfpCalls = null;

  //----------------------------------------------------------------------------
  ///
  /// @brief       Class constructor.
  /// @param[in]   sfpCalls    Reference to the sfp instance.
  /// @returns     None.
  ///
  //----------------------------------------------------------------------------
    public TriggerSettingsPanel(Sfp sfpCalls) {
        super();
        // Must be assigned before the subpanels are built below, because the route button getters
        // pass sfpCalls to each LxisyncRouteButton they create.
        this.sfpCalls = sfpCalls;

        setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        setLayout(new GridBagLayout());
        setName("GradientPanel");

        // One constraints object is reused for the three subpanels. Each sits in row 0, one column
        // further right than the last, fills its cell in both directions and has 4-pixel insets on
        // every side.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(4,4,4,4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Building the subpanels also creates every combo box, text field, listener, route button
        // and the auto-delay action through their lazy getters, so every later getter call returns
        // a cached object.
        add(getTriggerInputPanel(), gridBagConstraints);
        gridBagConstraints.gridx++;
        add(getSamplePanel(), gridBagConstraints);
        gridBagConstraints.gridx++;
        add(getTriggerOutputPanel(), gridBagConstraints);
    }

    /**
     * Enables or disables all thirteen editable controls at once; the route buttons and the panel
     * itself are left as they are. update also enables or disables the trigger delay field from
     * the auto-delay state, so a later update can override what this method set on that field.
     */
    public void setAllEnabled(boolean enabled) {
        getTriggerSourceComboBox().setEnabled(enabled);
        getTriggerSlopeComboBox().setEnabled(enabled);
        getSampleTriggerSourceComboBox().setEnabled(enabled);
        getSampleTriggerSlopeComboBox().setEnabled(enabled);
        getLimitExceededDestComboBox().setEnabled(enabled);
        getMeasCompleteDestComboBox().setEnabled(enabled);
        getTriggerCountTextField().setEnabled(enabled);
        getTriggerDelayTextField().setEnabled(enabled);
        getTriggerHighLimitTextField().setEnabled(enabled);
        getTriggerLowLimitTextField().setEnabled(enabled);
        getSampleCountTextField().setEnabled(enabled);
        getSampleDelayTextField().setEnabled(enabled);
        getSampleIntervalTextField().setEnabled(enabled);
        getAutoDelayCheckBox().setEnabled(enabled);
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Update the Component fields.
  ///
  //----------------------------------------------------------------------------
    public void update(DmmCore.TriggerSettings settings) {

        /* Remember whether the trigger source or the sample trigger source
         * uses the software trigger.
         */
        softwareTriggerSelected = (settings.triggerSource == DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc ||
                settings.sampleTriggerSource == DmmConstants.VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerSwTrigFunc);

        // A focused widget is skipped so that a choice the user is making is not overwritten by a
        // refresh. The route button visibility is refreshed inside the same guard.
        if (!getTriggerSourceComboBox().isFocusOwner()) {
            // The != test compares enum constants by identity, so the selection is touched only
            // when the instrument's value differs from the one shown.
            if (getTriggerSourceComboBox().getSelectedItem() != settings.triggerSource) {
                // setSelectedItem fires item events. With the listener attached, the value just
                // read from the instrument would be written straight back to it. Every combo box
                // in this method uses the same remove, set and add order.
                getTriggerSourceComboBox().removeItemListener(getTriggerSourceItemListener());
                getTriggerSourceComboBox().setSelectedItem(settings.triggerSource);
                getTriggerSourceComboBox().addItemListener(getTriggerSourceItemListener());
            }

            // The test uses the constant's toString. For example, a source whose string form
            // begins with "BPL" shows the route button, and any other source hides it.
            getRouteTrigButton().setVisible(settings.triggerSource.toString().startsWith("BPL"));
        }

        // Slope has no route button, so the focus test and the difference test are joined in one
        // condition.
        if (!getTriggerSlopeComboBox().isFocusOwner() &&
                getTriggerSlopeComboBox().getSelectedItem() != settings.triggerSlope) {
            getTriggerSlopeComboBox().removeItemListener(getTriggerSlopeItemListener());
            getTriggerSlopeComboBox().setSelectedItem(settings.triggerSlope);
            getTriggerSlopeComboBox().addItemListener(getTriggerSlopeItemListener());
        }

        // The text is rewritten on every update even when it has not changed. setText raises no
        // focus event, so this never starts a write to the instrument.
        if (!getTriggerCountTextField().isFocusOwner()) {
            getTriggerCountTextField().setText(Integer.toString(settings.triggerCount));
        }

        // Both the checkbox and the delay field must be unfocused, because the two controls show
        // one instrument value: triggerDelay either equals the auto-delay marker or holds the
        // delay itself.
        if (!getAutoDelayCheckBox().isFocusOwner() &&
                !getTriggerDelayTextField().isFocusOwner()) {
            // Auto-delay shows as on only when triggerDelay equals the marker's intValue exactly.
            // Any other value is shown as a plain delay in the text field.
            if (settings.triggerDelay == DmmConstants.VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.intValue()) {
                // AutoDelay is on
                getAutoDelayCheckBox().setSelected(true);
                // setSelected does not fire an ActionEvent, so autoDelayAction does not run and
                // nothing is sent. The field is disabled here by hand to match the ticked box.
                getTriggerDelayTextField().setEnabled(false);
            } else {
                // AutoDelay is off
                getAutoDelayCheckBox().setSelected(false);
                // With auto-delay off, the field is re-enabled so the user can type a delay, and
                // its text is then refreshed.
                getTriggerDelayTextField().setEnabled(true);
                if (!getTriggerDelayTextField().isFocusOwner()) {
                    // Double.toString renders the value; for example, 0.5 appears as "0.5" and a
                    // whole 2 appears as "2.0".
                    getTriggerDelayTextField().setText(Double.toString(settings.triggerDelay));
                }
            }
        }

        if (!getSampleTriggerSourceComboBox().isFocusOwner()) {
            if (getSampleTriggerSourceComboBox().getSelectedItem() != settings.sampleTriggerSource) {
                // Same detach, select and reattach order as the trigger source, so a refresh of
                // the sample source is not sent back to the instrument.
                getSampleTriggerSourceComboBox().removeItemListener(getSampleTriggerSourceItemListener());
                getSampleTriggerSourceComboBox().setSelectedItem(settings.sampleTriggerSource);
                getSampleTriggerSourceComboBox().addItemListener(getSampleTriggerSourceItemListener());
            }

            // The sample route button follows the sample trigger source under the same "BPL"
            // prefix rule.
            getRouteSampButton().setVisible(settings.sampleTriggerSource.toString().startsWith("BPL"));
        }

        if (!getSampleTriggerSlopeComboBox().isFocusOwner() &&
                getSampleTriggerSlopeComboBox().getSelectedItem() != settings.sampleTriggerSlope) {
            // The sample slope is refreshed with its listener detached, as for the other combo
            // boxes.
            getSampleTriggerSlopeComboBox().removeItemListener(getSampleTriggerSlopeItemListener());
            getSampleTriggerSlopeComboBox().setSelectedItem(settings.sampleTriggerSlope);
            getSampleTriggerSlopeComboBox().addItemListener(getSampleTriggerSlopeItemListener());
        }

        if (!getSampleCountTextField().isFocusOwner()) {
            // Integer.toString shows the count with no decimal part; for example, a count of 10
            // appears as "10".
            getSampleCountTextField().setText(Integer.toString(settings.sampleCount));
        }

        if (!getSampleDelayTextField().isFocusOwner()) {
            // The sample delay and interval use Double.toString, so whole values show a trailing
            // ".0".
            getSampleDelayTextField().setText(Double.toString(settings.sampleDelay));
        }

        if (!getSampleIntervalTextField().isFocusOwner()) {
            getSampleIntervalTextField().setText(Double.toString(settings.sampleInterval));
        }

        if (!getMeasCompleteDestComboBox().isFocusOwner()) {
            if (getMeasCompleteDestComboBox().getSelectedItem() != settings.measCompleteDest) {
                // The measurement-complete destination is refreshed with its listener detached, so
                // the refresh sends nothing.
                getMeasCompleteDestComboBox().removeItemListener(getMeasCompleteDestItemListener());
                getMeasCompleteDestComboBox().setSelectedItem(settings.measCompleteDest);
                getMeasCompleteDestComboBox().addItemListener(getMeasCompleteDestItemListener());
            }

            // The same "BPL" prefix rule is applied to destinations, here for the
            // measurement-complete route button.
            getRouteCompleteButton().setVisible(settings.measCompleteDest.toString().startsWith("BPL"));
        }

        if (!getLimitExceededDestComboBox().isFocusOwner()) {
            if (getLimitExceededDestComboBox().getSelectedItem() != settings.limitExceededDest) {
                // The limit-exceeded destination is refreshed with its listener detached, so the
                // refresh sends nothing.
                getLimitExceededDestComboBox().removeItemListener(getLimitExceededDestItemListener());
                getLimitExceededDestComboBox().setSelectedItem(settings.limitExceededDest);
                getLimitExceededDestComboBox().addItemListener(getLimitExceededDestItemListener());
            }

            // Shows or hides the limit route button under the "BPL" prefix rule.
            getRouteLimitButton().setVisible(settings.limitExceededDest.toString().startsWith("BPL"));
        }

        if (!getTriggerHighLimitTextField().isFocusOwner()) {
            // High and low limits are written as doubles; their listeners send each one alone when
            // focus leaves its field.
            getTriggerHighLimitTextField().setText(Double.toString(settings.highLimit));
        }

        if (!getTriggerLowLimitTextField().isFocusOwner()) {
            getTriggerLowLimitTextField().setText(Double.toString(settings.lowLimit));
        }
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Trigger settings check for software trigger.
  /// @returns     boolean.
  ///
  //----------------------------------------------------------------------------
    static public boolean isTriggerSettingSoftware() {
        // Returns the flag from the most recent update on any instance, and false before any
        // update has run.
        return (softwareTriggerSelected);
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sampleTriggerSourceComboBox object.
  /// @returns     JComboBox object.
  ///
  //----------------------------------------------------------------------------
    private JComboBox getSampleTriggerSourceComboBox() {
        // Built once. The items are all sample trigger constants except those in excludeTriggers,
        // in the enum's declared order.
        if (sampleTriggerSourceComboBox == null) {
            sampleTriggerSourceComboBox = new JComboBox();
            sampleTriggerSourceComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
            sampleTriggerSourceComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            for (DmmConstants.VTEXDmmSampleTriggerEnum value : DmmConstants.VTEXDmmSampleTriggerEnum.values()) {
                // excludeTriggers mixes constants of four enum types. An enum constant is equal
                // only to itself, so one array can filter all four combo boxes. A negative index
                // from Arrays.indexOf means the value is not listed and is kept, so here only the
                // external sample trigger is left out.
                if (Arrays.indexOf(excludeTriggers, value) < 0)
                    sampleTriggerSourceComboBox.addItem(value);
            }
            // The listener is attached after the items are added. Adding the first item to an
            // empty JComboBox selects it and fires an item event, and this order keeps that event
            // from being sent to the instrument.
            sampleTriggerSourceComboBox.addItemListener(getSampleTriggerSourceItemListener());
            // Starts disabled; setAllEnabled switches it on.
            sampleTriggerSourceComboBox.setEnabled(false);
        }
        return sampleTriggerSourceComboBox;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sampleTriggerSlopeComboBox object.
  /// @returns     JComboBox object.
  ///
  //----------------------------------------------------------------------------
    private JComboBox getSampleTriggerSlopeComboBox() {
        if (sampleTriggerSlopeComboBox == null) {
            sampleTriggerSlopeComboBox = new JComboBox();
            sampleTriggerSlopeComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
            sampleTriggerSlopeComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            // Slopes are not filtered, so every constant of the sample slope enum is offered.
            for (DmmConstants.VTEXDmmSampleTriggerSlopeEnum value : DmmConstants.VTEXDmmSampleTriggerSlopeEnum.values())
                sampleTriggerSlopeComboBox.addItem(value);
            // The listener is attached after filling, for the same reason as the source combo box.
            sampleTriggerSlopeComboBox.addItemListener(getSampleTriggerSlopeItemListener());
            sampleTriggerSlopeComboBox.setEnabled(false);
        }
        return sampleTriggerSlopeComboBox;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sampleCountTextField object.
  /// @returns     JTextField object.
  ///
  //----------------------------------------------------------------------------
    private JTextField getSampleCountTextField() {
        if (sampleCountTextField == null) {
            // Shows "0" until the first update. Its focus listener is the only path from this
            // field to the instrument.
            sampleCountTextField = new JTextField("0");
            sampleCountTextField.setEditable(true);
            sampleCountTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            sampleCountTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            sampleCountTextField.addFocusListener(getSampleCountFocusListener());
        }
        return sampleCountTextField;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sampleDelayTextField object.
  /// @returns     JTextField object.
  ///
  //----------------------------------------------------------------------------
    private JTextField getSampleDelayTextField() {
        if (sampleDelayTextField == null) {
            // Starts at "0"; the value typed here reaches the instrument only through the sample
            // delay focus listener.
            sampleDelayTextField = new JTextField("0");
            sampleDelayTextField.setEditable(true);
            sampleDelayTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            sampleDelayTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            sampleDelayTextField.addFocusListener(getSampleDelayFocusListener());
        }
        return sampleDelayTextField;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sampleIntervalTextField object.
  /// @returns     JTextField object.
  ///
  //----------------------------------------------------------------------------
    private JTextField getSampleIntervalTextField() {
        if (sampleIntervalTextField == null) {
            // Starts at "0"; the value typed here reaches the instrument only through the sample
            // interval focus listener.
            sampleIntervalTextField = new JTextField("0");
            sampleIntervalTextField.setEditable(true);
            sampleIntervalTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            sampleIntervalTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            sampleIntervalTextField.addFocusListener(getSampleIntervalFocusListener());
        }
        return sampleIntervalTextField;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerSourceComboBox object.
  /// @returns     JComboBox object.
  ///
  //----------------------------------------------------------------------------
    private JComboBox getTriggerSourceComboBox() {
        if (triggerSourceComboBox == null) {
            triggerSourceComboBox = new JComboBox();
            triggerSourceComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
            triggerSourceComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            // The external trigger source is the one constant of this enum listed in
            // excludeTriggers, so it is the only one left out.
            for (DmmConstants.VTEXDmmTriggerSourceEnum value : DmmConstants.VTEXDmmTriggerSourceEnum.values()) {
                if (Arrays.indexOf(excludeTriggers, value) < 0)
                    triggerSourceComboBox.addItem(value);
            }
            triggerSourceComboBox.addItemListener(getTriggerSourceItemListener());
            triggerSourceComboBox.setEnabled(false);
        }
        return triggerSourceComboBox;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerSlopeComboBox object.
  /// @returns     JComboBox object.
  ///
  //----------------------------------------------------------------------------
    private JComboBox getTriggerSlopeComboBox() {
        if (triggerSlopeComboBox == null) {
            triggerSlopeComboBox = new JComboBox();
            triggerSlopeComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
            triggerSlopeComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            // Slopes are not filtered, so every trigger slope constant is offered.
            for (DmmConstants.VTEXDmmTriggerSlopeEnum value : DmmConstants.VTEXDmmTriggerSlopeEnum.values())
                triggerSlopeComboBox.addItem(value);
            // Attached after filling, so selecting the first item added does not send a write.
            triggerSlopeComboBox.addItemListener(getTriggerSlopeItemListener());
            triggerSlopeComboBox.setEnabled(false);
        }
        return triggerSlopeComboBox;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the measCompleteDestComboBox object.
  /// @returns     JComboBox object.
  ///
  //----------------------------------------------------------------------------
    private JComboBox getMeasCompleteDestComboBox() {
        if (measCompleteDestComboBox == null) {
            measCompleteDestComboBox = new JComboBox();
            measCompleteDestComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
            measCompleteDestComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            // Leaves out the external measurement-complete destination, which is the one constant
            // of this enum listed in excludeTriggers.
            for (DmmConstants.VTEXDmmMeasCompleteDestEnum value : DmmConstants.VTEXDmmMeasCompleteDestEnum.values()) {
                if (Arrays.indexOf(excludeTriggers, value) < 0)
                    measCompleteDestComboBox.addItem(value);
            }
            // Attached after filling, so the automatic first selection does not reach the
            // instrument.
            measCompleteDestComboBox.addItemListener(getMeasCompleteDestItemListener());
            measCompleteDestComboBox.setEnabled(false);
        }
        return measCompleteDestComboBox;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the limitExceededDestComboBox object.
  /// @returns     JComboBox object.
  ///
  //----------------------------------------------------------------------------
    private JComboBox getLimitExceededDestComboBox() {
        if (limitExceededDestComboBox == null) {
            limitExceededDestComboBox = new JComboBox();
            limitExceededDestComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
            limitExceededDestComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            // Leaves out the external sample-limit destination, which is the one constant of this
            // enum listed in excludeTriggers.
            for (DmmConstants.VTEXDmmSampleLimitDestEnum value : DmmConstants.VTEXDmmSampleLimitDestEnum.values()) {
                if (Arrays.indexOf(excludeTriggers, value) < 0)
                    limitExceededDestComboBox.addItem(value);
            }
            // Attached after filling, for the same reason as the other filtered combo boxes.
            limitExceededDestComboBox.addItemListener(getLimitExceededDestItemListener());
            limitExceededDestComboBox.setEnabled(false);
        }
        return limitExceededDestComboBox;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerCountTextField object.
  /// @returns     JTextField object.
  ///
  //----------------------------------------------------------------------------
    private JTextField getTriggerCountTextField() {
        if (triggerCountTextField == null) {
            triggerCountTextField = new JTextField("0");
            triggerCountTextField.setEditable(true);
            triggerCountTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            triggerCountTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            // The trigger count goes to the instrument only when this field loses focus, never
            // while the user is typing.
            triggerCountTextField.addFocusListener(getTriggerCountFocusListener());
        }
        return triggerCountTextField;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerDelayTextField object.
  /// @returns     JTextField object.
  ///
  //----------------------------------------------------------------------------
    private JTextField getTriggerDelayTextField() {
        if (triggerDelayTextField == null) {
            triggerDelayTextField = new JTextField("0");
            triggerDelayTextField.setEditable(true);
            triggerDelayTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            triggerDelayTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            // update disables this field while auto-delay is on, so it can lose focus and send a
            // value only while it is enabled.
            triggerDelayTextField.addFocusListener(getTriggerDelayFocusListener());
        }
        return triggerDelayTextField;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the autoDelayCheckBox object.
  /// @returns     JCheckBox object.
  ///
  //----------------------------------------------------------------------------
    private JCheckBox getAutoDelayCheckBox() {
        if (autoDelayCheckBox == null) {
            autoDelayCheckBox = new JCheckBox();
            // setAction routes each user click to autoDelayAction and ties the box's enabled state
            // to the action's. The action's empty name leaves the box without text; the
            // "Auto-Delay" JLabel in the row to its left serves as its label.
            autoDelayCheckBox.setAction(getAutoDelayAction());
        }
        return autoDelayCheckBox;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerHighLimitTextField object.
  /// @returns     JTextField object.
  ///
  //----------------------------------------------------------------------------
    private JTextField getTriggerHighLimitTextField() {
        if (triggerHighLimitTextField == null) {
            triggerHighLimitTextField = new JTextField("0");
            triggerHighLimitTextField.setEditable(true);
            triggerHighLimitTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            triggerHighLimitTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            // The high limit is sent as a double when this field loses focus.
            triggerHighLimitTextField.addFocusListener(getTriggerHighLimitFocusListener());
        }
        return triggerHighLimitTextField;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerLowLimitTextField object.
  /// @returns     JTextField object.
  ///
  //----------------------------------------------------------------------------
    private JTextField getTriggerLowLimitTextField() {
        if (triggerLowLimitTextField == null) {
            triggerLowLimitTextField = new JTextField("0");
            triggerLowLimitTextField.setEditable(true);
            triggerLowLimitTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            triggerLowLimitTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            // The low limit is sent as a double when this field loses focus.
            triggerLowLimitTextField.addFocusListener(getTriggerLowLimitFocusListener());
        }
        return triggerLowLimitTextField;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the samplePanel object.
  /// @returns     JPanel object.
  ///
  //----------------------------------------------------------------------------
    private JPanel getSamplePanel() {
        if (samplePanel == null) {
            samplePanel = new JPanel();
            samplePanel.setLayout(new GridBagLayout());
            samplePanel.setBorder(new TitledBorder("Sample Trigger", TitledBorder.Type.Secondary));
            // The labels fill column 0, rows 0 to 4, in the same order as the controls placed
            // beside them in column 1.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4,4,4,4);
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridwidth = 1;
            samplePanel.add(new JLabel("Source"), gridBagConstraints);
            gridBagConstraints.gridy++;
            samplePanel.add(new JLabel("Slope"), gridBagConstraints);
            gridBagConstraints.gridy++;
            samplePanel.add(new JLabel("Count"), gridBagConstraints);
            gridBagConstraints.gridy++;
            samplePanel.add(new JLabel("Delay"), gridBagConstraints);
            gridBagConstraints.gridy++;
            samplePanel.add(new JLabel("Interval"), gridBagConstraints);

            // Row 0 holds the source combo box in column 1 and its route button in column 2.
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx++;
            samplePanel.add(getSampleTriggerSourceComboBox(), gridBagConstraints);

            gridBagConstraints.gridx++;
            samplePanel.add(getRouteSampButton(), gridBagConstraints);

            // gridx steps back to 1, and gridwidth 2 lets each later control span columns 1 and 2,
            // matching the width of the combo box plus the button above.
            gridBagConstraints.gridx--;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridy++;
            samplePanel.add(getSampleTriggerSlopeComboBox(), gridBagConstraints);
            gridBagConstraints.gridy++;
            samplePanel.add(getSampleCountTextField(), gridBagConstraints);
            gridBagConstraints.gridy++;
            samplePanel.add(getSampleDelayTextField(), gridBagConstraints);
            gridBagConstraints.gridy++;
            samplePanel.add(getSampleIntervalTextField(), gridBagConstraints);
        }
        return samplePanel;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerInputPanel object.
  /// @returns     JPanel object.
  ///
  //----------------------------------------------------------------------------
    private JPanel getTriggerInputPanel() {
        if (triggerInputPanel == null) {
            triggerInputPanel = new JPanel();
            triggerInputPanel.setLayout(new GridBagLayout());
            triggerInputPanel.setBorder(new TitledBorder("Trigger Input", TitledBorder.Type.Secondary));
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4,4,4,4);
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridwidth = 1;
            triggerInputPanel.add(new JLabel("Source"), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerInputPanel.add(new JLabel("Slope"), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerInputPanel.add(new JLabel("Count"), gridBagConstraints);
            gridBagConstraints.gridy++;
            // Rows 0 to 4 hold the labels Source, Slope, Count, Auto-Delay and Delay, each level
            // with its control in column 1.
            triggerInputPanel.add(new JLabel("Auto-Delay"), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerInputPanel.add(new JLabel("Delay"), gridBagConstraints);

            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx++;
            gridBagConstraints.gridwidth = 1;
            triggerInputPanel.add(getTriggerSourceComboBox(), gridBagConstraints);

            // The route button sits in column 2 next to the source combo box and is hidden until a
            // "BPL" source is chosen.
            gridBagConstraints.gridx++;
            triggerInputPanel.add(getRouteTrigButton(), gridBagConstraints);

            // The slope, count, checkbox and delay controls span columns 1 and 2 in rows 1 to 4.
            // The checkbox in row 3 sits directly above the delay field it disables.
            gridBagConstraints.gridx--;
            gridBagConstraints.gridy++;
            gridBagConstraints.gridwidth = 2;
            triggerInputPanel.add(getTriggerSlopeComboBox(), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerInputPanel.add(getTriggerCountTextField(), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerInputPanel.add(getAutoDelayCheckBox(), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerInputPanel.add(getTriggerDelayTextField(), gridBagConstraints);
        }
        return triggerInputPanel;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the triggerOutputPanel object.
  /// @returns     JPanel object.
  ///
  //----------------------------------------------------------------------------
    private JPanel getTriggerOutputPanel() {
        if (triggerOutputPanel == null) {
            triggerOutputPanel = new JPanel();
            triggerOutputPanel.setLayout(new GridBagLayout());
            triggerOutputPanel.setBorder(new TitledBorder("Trigger Output", TitledBorder.Type.Secondary));
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4,4,4,4);
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            // The Measurement Complete label spans all three columns of row 0, so its combo box
            // gets a row of its own beneath it.
            gridBagConstraints.gridwidth = 3;

            triggerOutputPanel.add(new JLabel("Measurement Complete"), gridBagConstraints);

            // gridy jumps to 2, leaving row 1 for the measurement-complete combo box. The Over
            // Limit, High Limit and Low Limit labels take rows 2 to 4 in column 0.
            gridBagConstraints.gridy += 2;
            gridBagConstraints.gridwidth = 1;
            triggerOutputPanel.add(new JLabel("Over Limit"), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerOutputPanel.add(new JLabel("High Limit"), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerOutputPanel.add(new JLabel("Low Limit"), gridBagConstraints);
            gridBagConstraints.gridy++;
            // Controls start at row 1 with gridx still 0, so the measurement-complete combo box
            // spans columns 0 and 1, and its route button goes in column 2.
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = 2;
            triggerOutputPanel.add(getMeasCompleteDestComboBox(), gridBagConstraints);

            gridBagConstraints.gridx += 2;
            gridBagConstraints.gridwidth = 1;
            triggerOutputPanel.add(getRouteCompleteButton(), gridBagConstraints);

            // Row 2 puts the limit destination combo box in column 1 and its route button in
            // column 2, beside the Over Limit label.
            gridBagConstraints.gridx--;
            gridBagConstraints.gridy++;
            gridBagConstraints.gridwidth = 1;
            triggerOutputPanel.add(getLimitExceededDestComboBox(), gridBagConstraints);

            gridBagConstraints.gridx++;
            gridBagConstraints.gridwidth = 1;
            triggerOutputPanel.add(getRouteLimitButton(), gridBagConstraints);

            // Rows 3 and 4 hold the high and low limit fields, spanning columns 1 and 2 beside
            // their labels.
            gridBagConstraints.gridx--;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridy++;
            triggerOutputPanel.add(getTriggerHighLimitTextField(), gridBagConstraints);
            gridBagConstraints.gridy++;
            triggerOutputPanel.add(getTriggerLowLimitTextField(), gridBagConstraints);
            gridBagConstraints.gridy++;
        }
        return triggerOutputPanel;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sample trigger source item listener.
  /// @returns     ItemListener object.
  ///
  //----------------------------------------------------------------------------
    private ItemListener getSampleTriggerSourceItemListener() {
        if (sampleTriggerSourceItemListener == null) {
            sampleTriggerSourceItemListener = new ItemListener() {
                public static final long serialVersionUID = -1;
                @Override
                public void itemStateChanged(ItemEvent arg0) {
                    // The value comes from the combo box's current selection, not from the event.
                    // It is read on the event thread and captured as final, so the background
                    // thread never touches a Swing component.
                    Object obj = getSampleTriggerSourceComboBox().getSelectedItem();
                    // A null or non-enum selection ends the handler with nothing sent.
                    if (!(obj instanceof DmmConstants.VTEXDmmSampleTriggerEnum)) return;
                    final DmmConstants.VTEXDmmSampleTriggerEnum setting = (DmmConstants.VTEXDmmSampleTriggerEnum) obj;
                    // The route button is updated at once from the chosen value, before the
                    // instrument confirms the change.
                    getRouteSampButton().setVisible(setting.toString().startsWith("BPL"));
                    // setEnabled here is the panel's own, because ItemListener declares no such
                    // method. The worker's done() calls the same panel method to re-enable it.
                    setEnabled(false);
                    // Paired with the progressFinish call in done(), which runs whether the write
                    // succeeded or failed.
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        // Runs on a worker thread. An IOException thrown by DmmCore comes back
                        // later as the ExecutionException caught in done().
                        public Void doInBackground() throws IOException {
                            DmmCore.setSampleTriggerSource(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            // done() runs on the event thread. Re-enabling and progressFinish come
                            // before get(), so they happen even when get() throws.
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            // get() rethrows a failure of doInBackground wrapped in
                            // ExecutionException, which is reported through statusWarning. An
                            // interrupt is ignored.
                            try { get(); } catch(InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Sample Trigger: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            // Runs once, when the listener is first created, and calls the panel's setEnabled
            // rather than a method of the listener.
            setEnabled(false);
        }
        return sampleTriggerSourceItemListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sample trigger slope item listener.
  /// @returns     ItemListener object.
  ///
  //----------------------------------------------------------------------------
    private ItemListener getSampleTriggerSlopeItemListener() {
        if (sampleTriggerSlopeItemListener == null) {
            sampleTriggerSlopeItemListener = new ItemListener() {
                public static final long serialVersionUID = -1;
                @Override
                public void itemStateChanged(ItemEvent arg0) {
                    Object obj = getSampleTriggerSlopeComboBox().getSelectedItem();
                    if (!(obj instanceof DmmConstants.VTEXDmmSampleTriggerSlopeEnum)) return;
                    final DmmConstants.VTEXDmmSampleTriggerSlopeEnum setting = (DmmConstants.VTEXDmmSampleTriggerSlopeEnum) obj;
                    // The sample route button follows the sample source, which a slope change
                    // leaves as it is.
                    getRouteSampButton().setVisible(String.valueOf(getSampleTriggerSourceComboBox().getSelectedItem()).startsWith("BPL"));
                    // The disable, progress, background write and warning path is the same as for
                    // the sample source. Only the DmmCore setter and the message differ.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setSampleTriggerSlope(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Sample Trigger Slope: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            // Runs only on first creation and reaches the panel's setEnabled.
            setEnabled(false);
        }
        return sampleTriggerSlopeItemListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the trigger source item listener.
  /// @returns     ItemListener object.
  ///
  //----------------------------------------------------------------------------
    private ItemListener getTriggerSourceItemListener() {
        if (triggerSourceItemListener == null) {
            triggerSourceItemListener = new ItemListener() {
                public static final long serialVersionUID = -1;
                @Override
                public void itemStateChanged(ItemEvent arg0) {
                    Object obj = getTriggerSourceComboBox().getSelectedItem();
                    if (!(obj instanceof DmmConstants.VTEXDmmTriggerSourceEnum)) return;
                    final DmmConstants.VTEXDmmTriggerSourceEnum setting = (DmmConstants.VTEXDmmTriggerSourceEnum) obj;
                    // Unlike the sample source listener, this one leaves routeTrigButton as it is;
                    // that button's visibility changes only in update.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            // Sends the captured trigger source for the slot reported by sfpCalls
                            // at the moment the worker runs.
                            DmmCore.setTriggerSource(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Trigger Source: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            setEnabled(false);
        }
        return triggerSourceItemListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the trigger slope item listener.
  /// @returns     ItemListener object.
  ///
  //----------------------------------------------------------------------------
    private ItemListener getTriggerSlopeItemListener() {
        if (triggerSlopeItemListener == null) {
            triggerSlopeItemListener = new ItemListener() {
                public static final long serialVersionUID = -1;
                @Override
                public void itemStateChanged(ItemEvent arg0) {
                    Object obj = getTriggerSlopeComboBox().getSelectedItem();
                    if (!(obj instanceof DmmConstants.VTEXDmmTriggerSlopeEnum)) return;
                    final DmmConstants.VTEXDmmTriggerSlopeEnum setting = (DmmConstants.VTEXDmmTriggerSlopeEnum) obj;
                    // Slope changes have no route button to update, so the handler goes straight
                    // to the write.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setTriggerSlope(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Trigger Slope: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            setEnabled(false);
        }
        return triggerSlopeItemListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the trigger count focus listener.
  /// @returns     FocusListener object.
  ///
  //----------------------------------------------------------------------------
    private FocusListener getTriggerCountFocusListener() {
        if (triggerCountFocusListener == null) {
            triggerCountFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent arg0) { }
                @Override
                public void focusLost(FocusEvent arg0) {
                    // Read on the event thread as focus leaves the field. A write is sent on every
                    // focus loss, even when the text was not edited.
                    final String text = getTriggerCountTextField().getText();
                    final int setting;
                    // Text that is not a plain int ends the handler with no write and no warning.
                    // For example, "12" sends 12, while "12.5" or an empty field is ignored and
                    // stays visible until the next update replaces it.
                    try { setting = Integer.parseInt(text); } catch (Exception ex) { return; }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setTriggerCount(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Trigger Count: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
        }
        return triggerCountFocusListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the trigger delay focus listener.
  /// @returns     FocusListener object.
  ///
  //----------------------------------------------------------------------------
    private FocusListener getTriggerDelayFocusListener() {
        if (triggerDelayFocusListener == null) {
            triggerDelayFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent arg0) { }
                @Override
                public void focusLost(FocusEvent arg0) {
                    final String text = getTriggerDelayTextField().getText();
                    double value;
                    // Double.parseDouble trims surrounding whitespace and accepts forms such as
                    // "1e-3"; any text it rejects ends the handler silently.
                    try { value = Double.parseDouble(text); } catch (Exception ex) { return; }

                    // The auto-delay marker value is sent as a zero delay.
                    if (value == DmmConstants.VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.doubleValue()) {
                        // Typing the marker value itself sends 0, so this field never sends the
                        // marker; only the checkbox switches auto-delay on.
                        value = 0;
                    }
                    // Copied into a final local because the reassignment above keeps value from
                    // being captured by the worker.
                    final double setting = value;

                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setTriggerDelay(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Trigger Delay: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
        }
        return triggerDelayFocusListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the high limit focus listener.
  /// @returns     FocusListener object.
  ///
  //----------------------------------------------------------------------------
    private FocusListener getTriggerHighLimitFocusListener() {
        if (triggerHighLimitFocusListener == null) {
            triggerHighLimitFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent arg0) { }
                @Override
                public void focusLost(FocusEvent arg0) {
                    final String text = getTriggerHighLimitTextField().getText();
                    final double setting;
                    // Text such as " -2.5" or "1e3" parses and is sent as is. Text that does not
                    // parse is left in the field with nothing sent.
                    try { setting = Double.parseDouble(text); } catch (Exception ex) { return; }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            // The high limit is sent on its own; the low limit field has its own
                            // listener and its own write.
                            DmmCore.setHighLimit(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set High Limit: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
        }
        return triggerHighLimitFocusListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the low limit focus listener.
  /// @returns     FocusListener object.
  ///
  //----------------------------------------------------------------------------
    private FocusListener getTriggerLowLimitFocusListener() {
        if (triggerLowLimitFocusListener == null) {
            triggerLowLimitFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent arg0) { }
                @Override
                public void focusLost(FocusEvent arg0) {
                    final String text = getTriggerLowLimitTextField().getText();
                    final double setting;
                    // Parsed the same way as the high limit, then sent through
                    // DmmCore.setLowLimit.
                    try { setting = Double.parseDouble(text); } catch (Exception ex) { return; }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setLowLimit(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Low Limit: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
        }
        return triggerLowLimitFocusListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sample count focus listener.
  /// @returns     FocusListener object.
  ///
  //----------------------------------------------------------------------------
    private FocusListener getSampleCountFocusListener() {
        if (sampleCountFocusListener == null) {
            sampleCountFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent arg0) { }
                @Override
                public void focusLost(FocusEvent arg0) {
                    final String text = getSampleCountTextField().getText();
                    final int setting;
                    // Integer.parseInt accepts only an optional sign and digits and does not trim.
                    // For example, " 12" is rejected here, while " 1.5" would still be accepted by
                    // the double fields.
                    try { setting = Integer.parseInt(text); } catch (Exception ex) { return; }


                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setSampleCount(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Sample Count "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
        }
        return sampleCountFocusListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sample delay focus listener.
  /// @returns     FocusListener object.
  ///
  //----------------------------------------------------------------------------
    private FocusListener getSampleDelayFocusListener() {
        if (sampleDelayFocusListener == null) {
            sampleDelayFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent arg0) { }
                @Override
                public void focusLost(FocusEvent arg0) {
                    final String text = getSampleDelayTextField().getText();
                    final double setting;
                    // The sample delay is sent as parsed; unlike the trigger delay, no auto-delay
                    // marker check is made.
                    try { setting = Double.parseDouble(text); } catch (Exception ex) { return; }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setSampleDelay(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Sample Delay "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
        }
        return sampleDelayFocusListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the sample interval focus listener.
  /// @returns     FocusListener object.
  ///
  //----------------------------------------------------------------------------
    private FocusListener getSampleIntervalFocusListener() {
        if (sampleIntervalFocusListener == null) {
            sampleIntervalFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent arg0) { }
                @Override
                public void focusLost(FocusEvent arg0) {
                    final String text = getSampleIntervalTextField().getText();
                    final double setting;
                    // The sample interval is parsed as a double and, if it parses, sent through
                    // DmmCore.setSampleInterval.
                    try { setting = Double.parseDouble(text); } catch (Exception ex) { return; }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setSampleInterval(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Sample Interval "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
        }
        return sampleIntervalFocusListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the meas complete trigger dest item listener.
  /// @returns     ItemListener object.
  ///
  //----------------------------------------------------------------------------
    private ItemListener getMeasCompleteDestItemListener() {
        if (measCompleteDestItemListener == null) {
            measCompleteDestItemListener = new ItemListener() {
                public static final long serialVersionUID = -1;
                @Override
                public void itemStateChanged(ItemEvent arg0) {
                    Object obj = getMeasCompleteDestComboBox().getSelectedItem();
                    if (!(obj instanceof DmmConstants.VTEXDmmMeasCompleteDestEnum)) return;
                    final DmmConstants.VTEXDmmMeasCompleteDestEnum setting = (DmmConstants.VTEXDmmMeasCompleteDestEnum) obj;
                    // Shows or hides the completion route button from the chosen destination
                    // before the write is sent.
                    getRouteCompleteButton().setVisible(setting.toString().startsWith("BPL"));
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            // Sends the captured destination to the slot reported by sfpCalls when
                            // the worker runs.
                            DmmCore.setMeasurementCompleteDestination(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Measurement Complete Destination: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            // Runs once on creation and calls the panel's setEnabled.
            setEnabled(false);
        }
        return measCompleteDestItemListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the route button of the trigger source.
  /// @returns     JButton object.
  ///
  //----------------------------------------------------------------------------
    private JButton getRouteTrigButton() {
        if (routeTrigButton == null) {
            // Built with the trigger source combo box and Direction.IN. It stays hidden until
            // update finds a source starting with "BPL".
            routeTrigButton = new LxisyncRouteButton(
                    sfpCalls, getTriggerSourceComboBox(),
                    LxisyncRouteButton.Direction.IN
            );
            routeTrigButton.setVisible(false);
        }
        return routeTrigButton;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the route button of the sample trigger source.
  /// @returns     JButton object.
  ///
  //----------------------------------------------------------------------------
    private JButton getRouteSampButton() {
        if (routeSampButton == null) {
            // Bound to the sample trigger source combo box with Direction.IN. Its visibility is
            // set by update and by both sample listeners.
            routeSampButton = new LxisyncRouteButton(
                    sfpCalls, getSampleTriggerSourceComboBox(),
                    LxisyncRouteButton.Direction.IN
            );
            routeSampButton.setVisible(false);
        }
        return routeSampButton;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the route button of the measurement complete destination.
  /// @returns     JButton object.
  ///
  //----------------------------------------------------------------------------
    private JButton getRouteCompleteButton() {
        if (routeCompleteButton == null) {
            // Destination buttons use Direction.OUT and are bound to the combo box whose value
            // they route.
            routeCompleteButton = new LxisyncRouteButton(
                sfpCalls, getMeasCompleteDestComboBox(), LxisyncRouteButton.Direction.OUT
            );
            routeCompleteButton.setVisible(false);
        }
        return routeCompleteButton;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the route button of the limit exceeded destination.
  /// @returns     JButton object.
  ///
  //----------------------------------------------------------------------------
    private JButton getRouteLimitButton() {
        if (routeLimitButton == null) {
            // Bound to the limit destination combo box with Direction.OUT, and hidden until a
            // "BPL" destination is shown.
            routeLimitButton = new LxisyncRouteButton(
                    sfpCalls, getLimitExceededDestComboBox(), LxisyncRouteButton.Direction.OUT
            );
            routeLimitButton.setVisible(false);
        }
        return routeLimitButton;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the limit exceeded dest item listener.
  /// @returns     ItemListener object.
  ///
  //----------------------------------------------------------------------------
    private ItemListener getLimitExceededDestItemListener() {
        if (limitExceededDestItemListener == null) {
            limitExceededDestItemListener = new ItemListener() {
                public static final long serialVersionUID = -1;
                @Override
                public void itemStateChanged(ItemEvent arg0) {
                    Object obj = getLimitExceededDestComboBox().getSelectedItem();
                    if (!(obj instanceof DmmConstants.VTEXDmmSampleLimitDestEnum)) return;
                    final DmmConstants.VTEXDmmSampleLimitDestEnum setting = (DmmConstants.VTEXDmmSampleLimitDestEnum) obj;
                    // Shows or hides the limit route button from the chosen destination before the
                    // write is sent.
                    getRouteLimitButton().setVisible(setting.toString().startsWith("BPL"));
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setLimitExceededDestination(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Limit Exceeded Destination: "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            // Runs only when the listener is first built and reaches the panel's setEnabled.
            setEnabled(false);
        }
        return limitExceededDestItemListener;
    }

  //----------------------------------------------------------------------------
  ///
  /// @brief       Getter for the auto delay action object.
  /// @returns     Action object.
  ///
  //----------------------------------------------------------------------------
    private Action getAutoDelayAction() {
        if (autoDelayAction == null) {
            autoDelayAction = new AbstractAction("") {
                public static final long serialVersionUID = -1;
                public void actionPerformed(final ActionEvent event) {
                    // Read after the click has toggled the box, so this is the new state.
                    final boolean selected = getAutoDelayCheckBox().isSelected();

                    // Zero is the fallback when the delay text does not parse.
                    double tmpTriggerDelay = 0;
                    try {
                        // Double.valueOf throws NumberFormatException for bad text, which is
                        // caught below. For example, unticking with "0.25" in the field sends
                        // 0.25, unticking with "abc" sends 0, and ticking always sends the marker.
                        tmpTriggerDelay = Double.valueOf(getTriggerDelayTextField().getText());
                        // The auto-delay marker value is treated as a zero delay.
                        if (tmpTriggerDelay == DmmConstants.VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.doubleValue()) {
                            tmpTriggerDelay = 0;
                        }
                    } catch(NumberFormatException nfe) {
                        // keep zero delay
                    }

                    // Ticked sends the auto-delay marker. Unticked sends the parsed field value,
                    // which the marker check above keeps from ever equalling the marker.
                    final double setting = selected ? DmmConstants.VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.doubleValue() : tmpTriggerDelay;

                    // The field's enabled state follows the box at once, before the instrument
                    // answers.
                    getTriggerDelayTextField().setEnabled(!selected);

                    // Inside the AbstractAction, setEnabled is the action's own, so this disables
                    // the action and, through setAction, the bound checkbox. The worker's done()
                    // reaches the same action method, because SwingWorker declares none, and
                    // re-enables it.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setTriggerDelay(sfpCalls.getConnectedClient(),
                                    sfpCalls.getSlot(), setting);
                            return null;
                        }
                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try { get(); } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Trigger Auto-Delay "
                                        + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            // Starts disabled. Because the checkbox is bound with setAction, changes to the
            // action's enabled state are mirrored on the box.
            autoDelayAction.setEnabled(false);
        }
        return autoDelayAction;
    }

}
