/*
 * Shows and edits the digital multimeter settings that depend on the measuring function: voltage
 * range for frequency and period, minimum and maximum frequency for AC readings, and the
 * transducer settings for temperature. Only one of the three sub-panels is visible at a time;
 * showControls picks it from the function, and showTemperatureControls picks the thermocouple,
 * thermistor or RTD group inside the temperature sub-panel. User edits travel from an item or
 * focus listener into a SwingWorker, which writes the value through a DmmCore setter using the
 * client and slot from the shared Sfp object. The other direction is update, which copies
 * instrument settings into the controls. While it does so it detaches the matching listeners, so
 * that loading a value does not write it straight back.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.swing.TitledBorder;
import ex.util.Arrays;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Panel that holds all function-dependent settings. It also listens for function changes from the
 * basic settings panel so that the visible sub-panel follows the selected function.
 */
public class ModalSettingsPanel extends JPanel implements BasicSettingsPanel.FunctionChangeListener {

    /**
     * Fixed serialization id, inherited from JPanel being Serializable.
     */
    public static final long serialVersionUID = -1L; //serialization hash

    /**
     * Title of the outer border drawn around the whole panel.
     */
    private static String DISPLAY_GROUP_NAME = "Additional Settings";

    /**
     * Preferred sizes keep the text fields and combo boxes from collapsing to their minimum width
     * inside the GridBagLayout cells.
     */
    private static Dimension TEXTFIELD_PREFERRED_SIZE  = new Dimension(80, 20);
    private static Dimension COMBOBOX_PREFERRED_SIZE   = new Dimension(110, 20);

    /**
     * Placeholder that update passes to the voltage range box when the instrument reports no
     * range. It is not one of the box's items, and the box is not editable, so Swing's
     * setSelectedItem leaves the current selection unchanged.
     */
    private static String NO_ITEM = "-";

    /**
     * Thermocouple types that getThermocoupleTypeComboBox leaves out of its list. They are
     * compared with Arrays.contains, so the rule holds only for the enum constants listed here.
     */
    private final static Object[] exclude = new Object[] {
        VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeC,
        VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeD,
        VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeG,
        VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeU,
        VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeV
    };

    /**
     * Tooltip texts, each attached to its control in that control's lazy getter.
     */
    private static final String TRANS_TYPE_TIP           = "Type of temperature transducer";
    private static final String TC_TYPE_TIP              = "Type of thermocouple";
    private static final String REF_TYPE_TIP             = "Type of reference junction";
    private static final String FIXED_REF_TIP            = "The fixed reference junction temperature, in degrees C";
    private static final String IS_REF_TIP               = "Indicates whether readings should be saved as external reference junction values";
    private static final String THERM_RES_TIP            = "Thermistor Resistance; Select User Resistance to customize the coefficients.";
    private static final String THERM_A_TIP              = "Thermistor Coefficient A; Select User Resistance to customize";
    private static final String THERM_B_TIP              = "Thermistor Coefficient B; Select User Resistance to customize";
    private static final String THERM_C_TIP              = "Thermistor Coefficient C; Select User Resistance to customize";
    private static final String RTD_TYPE_TIP             = "Type of RTD; Select User to customize resistance and coefficients";
    private static final String RTD_RES_TIP              = "RTD Resistance; Select User RTD Type to customize";
    private static final String RTD_ALPHA_TIP            = "RTD Coefficient Alpha; Select User RTD Type to customize";
    private static final String RTD_BETA_TIP             = "RTD Coefficient Beta; Select User RTD Type to customize";
    private static final String RTD_DELTA_TIP            = "RTD Coefficient Delta; Select User RTD Type to customize";

    /**
     * Sub-panels, each created on its first getter call. Frequency, AC and temperature sit in the
     * same cell of this panel; thermocouple, thermistor and RTD sit in the same cell of the
     * temperature panel.
     */
    private JPanel                frequencyPanel      = null;
    private JPanel                acPanel             = null;

    private JPanel                temperaturePanel    = null;
    private JPanel                thermocouplePanel   = null;
    private JPanel                thermistorPanel     = null;
    private JPanel                rtdPanel            = null;

    /**
     * Selectors whose item listeners send the chosen enum, or a value derived from it, to the
     * instrument.
     */
    private JComboBox             transducerTypeComboBox          = null;
    private JComboBox             thermocoupleTypeComboBox        = null;
    private JComboBox             refJunctionTypeComboBox         = null;
    private JComboBox             thermistorResistanceComboBox    = null;
    private JComboBox             rtdTypeComboBox                 = null;

    /**
     * Numeric entry fields. Each is parsed with Double.parseDouble when it loses focus and is
     * rewritten by update when it is not being edited.
     */
    private JComboBox             voltageRangeComboBox            = null;
    private JTextField            minFrequencyTextField           = null;
    private JTextField            maxFrequencyTextField           = null;
    private JTextField            thermistorATextField            = null;
    private JTextField            thermistorBTextField            = null;
    private JTextField            thermistorCTextField            = null;
    private JTextField            rtdResistanceTextField          = null;
    private JTextField            rtdAlphaTextField               = null;
    private JTextField            rtdBetaTextField                = null;
    private JTextField            rtdDeltaTextField               = null;
    private JTextField            fixedReferenceTextField         = null;

    /**
     * Listener instances are cached in fields so that update can remove and re-add the exact same
     * object around a programmatic selection. removeItemListener only detaches the instance that
     * was added, so a freshly built listener would leave the original attached.
     */
    private ItemListener          transducerTypeItemListener        = null;
    private ItemListener          thermocoupleTypeItemListener      = null;
    private ItemListener          refJunctionTypeItemListener       = null;
    private ItemListener          voltageRangeItemListener          = null;
    private ItemListener          thermistorResistanceItemListener  = null;
    private ItemListener          rtdTypeItemListener               = null;

    /**
     * Focus listeners do the writing for text fields: a value is sent when the field loses focus,
     * not on each keystroke. One RTD listener and one thermistor listener are each shared by
     * several fields.
     */
    private FocusListener         minFrequencyFocusListener             = null;
    private FocusListener         maxFrequencyFocusListener             = null;
    private FocusListener         rtdParamsFocusListener                = null;
    private FocusListener         thermistorParamsFocusListener         = null;
    private FocusListener         fixedReferenceFocusListener           = null;

    /**
     * Two checkboxes show the same single isCJC setting, one in the thermistor group and one in
     * the RTD group. update keeps both in step.
     */
    private JCheckBox             isThermistorRefJunCheckBox      = null;
    private JCheckBox             isRtdRefJunCheckBox             = null;

    /**
     * Shared link to the instrument. It supplies the connected client and slot for every DmmCore
     * call, and it reports progress and warnings to the status area.
     */
    private Sfp sfpCalls                = null;

    /**
     * Builds the panel around the given Sfp calls
     */
    public ModalSettingsPanel(Sfp sfpCalls) {

        // Stored before any getter runs, because the listeners that the getters attach read
        // sfpCalls when they fire.
        this.sfpCalls = sfpCalls;

        GridBagConstraints gridBagConstraints1 = null;

        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        setName("GradientPanel");

        // One constraints object is reused for all three sub-panels. All of them land in cell
        // (0,0), where only the visible one takes space; setPanelVisible keeps it that way.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;

        // Each getter builds its sub-panel and all nested controls on first call. That is why
        // later getter calls in update and the listeners find the controls already in place.
        add(getFrequencyPanel(),    gridBagConstraints1);
        add(getTemperaturePanel(),  gridBagConstraints1);
        add(getACPanel(),           gridBagConstraints1);
    }

    /**
     * Toggles the main selectors plus the fixed-reference and RTD resistance fields; the
     * fixed-reference field is enabled only while the Fixed junction type is shown.
     */
    public void setAllEnabled(boolean enabled) {
        // The thermistor A/B/C fields, RTD alpha/beta/delta fields and the reference-junction
        // checkboxes are left alone here. Their enabled state comes from
        // setThermistorCoeffsEnabled and setRtdCoeffsEnabled.
        getVoltageRangeComboBox().setEnabled(enabled);
        getMinFrequencyTextField().setEnabled(enabled);
        getMaxFrequencyTextField().setEnabled(enabled);
        getTransducerTypeComboBox().setEnabled(enabled);
        getThermocoupleTypeComboBox().setEnabled(enabled);
        getRefJunctionTypeComboBox().setEnabled(enabled);
        getThermistorResistanceComboBox().setEnabled(enabled);
        getRtdTypeComboBox().setEnabled(enabled);
        // The check uses the junction type currently shown, so enabling the panel while Fixed is
        // not selected still leaves the field disabled. For example, enabled=true with another
        // junction type selected gives false.
        getFixedReferenceTextField().setEnabled(enabled && getRefJunctionTypeComboBox().getSelectedItem() == VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed);
        // Enabled here regardless of RTD type. The next update call runs setRtdCoeffsEnabled,
        // which ties it back to whether the User RTD type is selected.
        getRtdResistanceTextField().setEnabled(enabled);
    }

    /**
     * Makes at most one of the three sub-panels visible. Passing null hides the whole outer panel,
     * which happens for functions that have no extra settings.
     */
    private void setPanelVisible(JPanel panel) {
        setVisible(panel != null);
        // Each sub-panel is compared by identity with the argument, so only the one passed in is
        // shown. For example, passing getACPanel() hides frequency and temperature and shows AC.
        if (panel != getFrequencyPanel())
            getFrequencyPanel().setVisible(false);
        else
            getFrequencyPanel().setVisible(true);
        if (panel != getTemperaturePanel())
            getTemperaturePanel().setVisible(false);
        else
            getTemperaturePanel().setVisible(true);
        if (panel != getACPanel())
            getACPanel().setVisible(false);
        else
            getACPanel().setVisible(true);
    }

    /**
     * Copies the instrument's current settings into the controls and then shows the sub-panels
     * that match the function and transducer. A control that owns the keyboard focus is skipped so
     * the user's unfinished edit is not overwritten. Combo boxes are changed only with their item
     * listener detached, so loading a value does not start a write back to the instrument.
     */
    public void update(final DmmCore.BasicSettings       settingsBasic,
                       final DmmCore.ModalSettings       settingsModal,
                       final DmmCore.TemperatureSettings settingsTemperature)
    {
        // parse modal settings
        if (!getMinFrequencyTextField().isFocusOwner())
        {
            // Double.toString formats the value. For example, 1000.0 shows as "1000.0" and 1.0e7
            // shows as "1.0E7".
            getMinFrequencyTextField().setText(Double.toString(settingsModal.minFrequency));
        }
        if (!getMaxFrequencyTextField().isFocusOwner())
        {
            getMaxFrequencyTextField().setText(Double.toString(settingsModal.maxFrequency));
        }
        // Unlike the boxes below, this one is reloaded even when its selection already matches.
        // Setting the same item fires no item event in Swing, so this is harmless.
        if (!getVoltageRangeComboBox().isFocusOwner())
        {
            getVoltageRangeComboBox().removeItemListener(getVoltageRangeItemListener());
            // A null range selects the "-" placeholder, which is not among the items, so the box
            // keeps whatever it showed before.
            getVoltageRangeComboBox().setSelectedItem(settingsModal.voltageRange!= null ? settingsModal.voltageRange : NO_ITEM);
            getVoltageRangeComboBox().addItemListener (getVoltageRangeItemListener());
        }

        // Enum constants are singletons, so the reference comparison tells whether the shown
        // transducer already matches. The box is only touched when it differs.
        if (!getTransducerTypeComboBox().isFocusOwner() && getTransducerTypeComboBox().getSelectedItem() != settingsTemperature.transducer)
        {
            // Without detaching, setSelectedItem would fire the listener, and the listener would
            // call DmmCore.setTransducer with the value just read from the instrument.
            getTransducerTypeComboBox().removeItemListener(getTransducerTypeItemListener());
            getTransducerTypeComboBox().setSelectedItem(settingsTemperature.transducer);
            getTransducerTypeComboBox().addItemListener (getTransducerTypeItemListener());
        }

        // Same detach-select-reattach pattern as the transducer box. If the instrument reports one
        // of the excluded thermocouple types, it is not in the list and the selection stays as it
        // was.
        if (!getThermocoupleTypeComboBox().isFocusOwner() && getThermocoupleTypeComboBox().getSelectedItem() != settingsTemperature.thermocouple)
        {
            getThermocoupleTypeComboBox().removeItemListener(getThermocoupleTypeItemListener());
            getThermocoupleTypeComboBox().setSelectedItem(settingsTemperature.thermocouple);
            getThermocoupleTypeComboBox().addItemListener (getThermocoupleTypeItemListener());
        }

        // The Internal junction type was removed from this box's items, so selecting it here
        // leaves the shown item unchanged. The box then stays different on every later update.
        if (!getRefJunctionTypeComboBox().isFocusOwner() && getRefJunctionTypeComboBox().getSelectedItem() != settingsTemperature.referenceJunction)
        {
            // The fixed-reference field is only editable for the Fixed junction type. Its enabled
            // state is set here, together with the selection, when the instrument's junction
            // type differs from the one shown, and by setAllEnabled from the one shown.
            getFixedReferenceTextField().setEnabled(settingsTemperature.referenceJunction == VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed);
            getRefJunctionTypeComboBox().removeItemListener(getRefJunctionTypeItemListener());
            getRefJunctionTypeComboBox().setSelectedItem(settingsTemperature.referenceJunction);
            getRefJunctionTypeComboBox().addItemListener (getRefJunctionTypeItemListener());
        }

        // Rewritten on every update while unfocused, even when the text already matches the value.
        if (!getFixedReferenceTextField().isFocusOwner())
        {
            getFixedReferenceTextField().setText(Double.toString(settingsTemperature.fixedReference));
        }

        // setSelected on a JCheckBox fires no ActionEvent, so the action listeners that call
        // setIsRefJunction stay attached while the box is synced.
        if (getThermistorIsRefJunCheckBox().isSelected() != settingsTemperature.isCJC)
        {
            getThermistorIsRefJunCheckBox().setSelected(settingsTemperature.isCJC);
        }

        // Both checkboxes follow the same isCJC flag, whichever transducer group is visible.
        if (getRtdIsRefJunCheckBox().isSelected() != settingsTemperature.isCJC)
        {
            getRtdIsRefJunCheckBox().setSelected(settingsTemperature.isCJC);
        }

       // Same detach-select-reattach pattern, keyed on the RTD type the instrument reports.
       if (!getRtdTypeComboBox().isFocusOwner() && getRtdTypeComboBox().getSelectedItem() != settingsTemperature.rtdType)
        {
            getRtdTypeComboBox().removeItemListener(getRtdTypeItemListener());
            getRtdTypeComboBox().setSelectedItem(settingsTemperature.rtdType);
            getRtdTypeComboBox().addItemListener (getRtdTypeItemListener());
        }
        // Runs on every update, so the RTD coefficient fields are enabled only for the User RTD
        // type. This also undoes setAllEnabled having turned the resistance field on.
        setRtdCoeffsEnabled(settingsTemperature.rtdType);

        if (!getRtdResistanceTextField().isFocusOwner())
        {
            // NaN is the fallback when the text does not parse. NaN compares unequal to every
            // double, so unparsable text such as "abc" is always replaced. Text "100.0" with a
            // value of 100.0 is left alone, which avoids resetting the caret for no change.
            double current = Double.NaN;
            try {
                   current = Double.valueOf(getRtdResistanceTextField().getText());
               }
               catch (NumberFormatException nfe) { /* can't parse it, ignore */ }
               // Numeric comparison rather than text comparison. "1e2" parses to 100.0, so it is
               // kept when the instrument value is 100.0.
               if (current != settingsTemperature.rtdResistance)
            getRtdResistanceTextField().setText(Double.toString(settingsTemperature.rtdResistance));
        }

        // Alpha, beta and delta use the same parse-compare-rewrite steps as the resistance field.
        if (!getRtdAlphaTextField().isFocusOwner())
        {
            double current = Double.NaN;
            try {
                   current = Double.valueOf(getRtdAlphaTextField().getText());
               }
               catch (NumberFormatException nfe) { /* can't parse it, ignore */ }
               if (current != settingsTemperature.rtdAlpha)
            getRtdAlphaTextField().setText(Double.toString(settingsTemperature.rtdAlpha));
        }
        if (!getRtdBetaTextField().isFocusOwner())
        {
            double current = Double.NaN;
            try {
                   current = Double.valueOf(getRtdBetaTextField().getText());
               }
               catch (NumberFormatException nfe) { /* can't parse it, ignore */ }
               if (current != settingsTemperature.rtdBeta)
            getRtdBetaTextField().setText(Double.toString(settingsTemperature.rtdBeta));
        }
        if (!getRtdDeltaTextField().isFocusOwner())
        {
            double current = Double.NaN;
            try {
                   current = Double.valueOf(getRtdDeltaTextField().getText());
               }
               catch (NumberFormatException nfe) { /* can't parse it, ignore */ }
               if (current != settingsTemperature.rtdDelta)
            getRtdDeltaTextField().setText(Double.toString(settingsTemperature.rtdDelta));
        }

        // Same detach-select-reattach pattern for the thermistor resistance choice.
        if (!getThermistorResistanceComboBox().isFocusOwner() && getThermistorResistanceComboBox().getSelectedItem() != settingsTemperature.thermistorResistance)
        {
            getThermistorResistanceComboBox().removeItemListener(getThermistorResistanceItemListener());
            getThermistorResistanceComboBox().setSelectedItem(settingsTemperature.thermistorResistance);
            getThermistorResistanceComboBox().addItemListener (getThermistorResistanceItemListener());
        }
        // A null resistance compares unequal to User, so the A/B/C fields are disabled in that
        // case too.
        setThermistorCoeffsEnabled(settingsTemperature.thermistorResistance);

        // Thermistor coefficients use the same parse-compare-rewrite steps as the RTD fields.
        if (!getThermistorATextField().isFocusOwner())
        {
            double current = Double.NaN;
            try {
                   current = Double.valueOf(getThermistorATextField().getText());
               }
               catch (NumberFormatException nfe) { /* can't parse it, ignore */ }
               if (current != settingsTemperature.thermistorA)
            getThermistorATextField().setText(Double.toString(settingsTemperature.thermistorA));
        }
        if (!getThermistorBTextField().isFocusOwner())
        {
            double current = Double.NaN;
            try {
                   current = Double.valueOf(getThermistorBTextField().getText());
               }
               catch (NumberFormatException nfe) { /* can't parse it, ignore */ }
               if (current != settingsTemperature.thermistorB)
            getThermistorBTextField().setText(Double.toString(settingsTemperature.thermistorB));
        }
        if (!getThermistorCTextField().isFocusOwner())
        {
            double current = Double.NaN;
            try {
                   current = Double.valueOf(getThermistorCTextField().getText());
               }
               catch (NumberFormatException nfe) { /* can't parse it, ignore */ }
               if (current != settingsTemperature.thermistorC)
            getThermistorCTextField().setText(Double.toString(settingsTemperature.thermistorC));
        }


        // The outer sub-panel is chosen first. The transducer group inside the temperature panel
        // is only refreshed when the function is Temperature, so it keeps its previous layout
        // otherwise.
        showControls(settingsBasic.function);
        if (settingsBasic.function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
            showTemperatureControls(settingsTemperature.transducer);
    }

    /**
     * Maps a function to its sub-panel. The argument must not be null, since a switch on a null
     * enum throws NullPointerException.
     */
    public void showControls(VTEXDmmFunctionEnum functionType)
    {
        // Freq and Period share the voltage range panel, AC volts and AC current share the min/max
        // frequency panel, and Temperature gets the transducer panel.
        switch (functionType)
        {
        case VTEXDmmFunctionFreq:
        case VTEXDmmFunctionPeriod:
            setPanelVisible(getFrequencyPanel());
            break;

        case VTEXDmmFunctionACVolts:
        case VTEXDmmFunctionACCurrent:
            setPanelVisible(getACPanel());
            break;

        case VTEXDmmFunctionTemperature:
            setPanelVisible(getTemperaturePanel());
            break;

        // Every other function, such as a DC one, hides the whole outer panel through
        // setPanelVisible(null).
        default:
            setPanelVisible(null);
        }
    }


    /**
     * Chooses the transducer group inside the temperature panel. For example, a 3-wire RTD falls
     * into the shared RTD case: the RTD panel is shown and the thermocouple and thermistor panels
     * are hidden. A null argument throws NullPointerException from the switch.
     */
    public void showTemperatureControls(VTEXDmmTransducerTypeEnum transdType)
    {
        switch (transdType) {
        case VTEXDmmTransducerTypeThermocouple:
            if (!getThermocouplePanel().isVisible())      getThermocouplePanel().setVisible(true);
            // The junction box lives inside the thermocouple panel. Its own visibility is restored
            // here because the other cases hide it separately from the panel.
            if (!getRefJunctionTypeComboBox().isVisible())getRefJunctionTypeComboBox().setVisible(true);
            getThermistorPanel().setVisible(false);
            getRtdPanel().setVisible(false);
            break;
        case VTEXDmmTransducerTypeThermistor:
            if (!getThermistorPanel().isVisible())         getThermistorPanel().setVisible(true);
            getThermocouplePanel().setVisible(false);
            // Hiding the junction box as well as its panel leaves it hidden until the thermocouple
            // case sets it visible again.
            getRefJunctionTypeComboBox().setVisible(false);
            getRtdPanel().setVisible(false);
            break;
        case VTEXDmmTransducerType2WireRtd:
        case VTEXDmmTransducerType3WireRtd:
        case VTEXDmmTransducerType4WireRtd:
            if (!getRtdPanel().isVisible())             getRtdPanel().setVisible(true);
            getThermocouplePanel().setVisible(false);
            getRefJunctionTypeComboBox().setVisible(false);
            getThermistorPanel().setVisible(false);
            break;
        // Any transducer type not listed above hides all three groups, leaving only the transducer
        // selector visible.
        default:
            getThermocouplePanel().setVisible(false);
            getRefJunctionTypeComboBox().setVisible(false);
            getThermistorPanel().setVisible(false);
            getRtdPanel().setVisible(false);
            break;
        }
    }

    /**
     * This method initializes AC Panel
     *
     * @return JPanel
     */
    public JPanel getACPanel() {
        // Lazy creation. The panel starts hidden and only becomes visible through setPanelVisible.
        if (acPanel == null) {
            GridBagConstraints gridBagConstraints2 = null;

            acPanel = new JPanel();
            acPanel.setVisible(false);
            acPanel.setLayout(new GridBagLayout());
            acPanel.setBorder(new TitledBorder("AC Frequencies", TitledBorder.Type.Secondary));
            gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.fill = GridBagConstraints.BOTH;
            gridBagConstraints2.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 0;
            // Two rows: the Maximum label and field at row 0, the Minimum label and field at row
            // 1, with labels in column 0.
            acPanel.add(new JLabel("Maximum"), gridBagConstraints2);
            gridBagConstraints2.gridx++;
            acPanel.add(getMaxFrequencyTextField(), gridBagConstraints2);
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy++;
            acPanel.add(new JLabel("Minimum"), gridBagConstraints2);
            gridBagConstraints2.gridx++;
            acPanel.add(getMinFrequencyTextField(), gridBagConstraints2);
        }
        return acPanel;
    }

    /**
     * This method initializes Frequency Panel
     *
     * @return JPanel
     */
    public JPanel getFrequencyPanel() {
        // Lazy creation. The panel starts hidden like the other outer sub-panels.
        if (frequencyPanel == null) {
            GridBagConstraints gridBagConstraints3 = null;

            frequencyPanel = new JPanel();
            frequencyPanel.setVisible(false);
            frequencyPanel.setLayout(new GridBagLayout());
            frequencyPanel.setBorder(new TitledBorder("Frequency/Period", TitledBorder.Type.Secondary));
            gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.fill = GridBagConstraints.BOTH;
            gridBagConstraints3.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.gridy = 0;
            // The label and the voltage range box are stacked in one column, at rows 0 and 1.
            frequencyPanel.add(new JLabel("Voltage Range"), gridBagConstraints3);
            gridBagConstraints3.gridy++;
            frequencyPanel.add(getVoltageRangeComboBox(), gridBagConstraints3);
        }
        return frequencyPanel;
    }

    /**
     * This method initializes ThermistorIsRefJunCheckBox
     *
     * @return JCheckBox
     */
    private JCheckBox getThermistorIsRefJunCheckBox() {
        // Lazily built checkbox in the thermistor group. A click sends its new state to the
        // instrument as the isCJC flag.
        if (isThermistorRefJunCheckBox == null) {
            isThermistorRefJunCheckBox = new JCheckBox("Is Reference Junction");
            // An ActionListener reacts only to user clicks, not to update's setSelected calls, so
            // no detaching is needed when syncing.
            isThermistorRefJunCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setIsRefJunction(isThermistorRefJunCheckBox.isSelected());
                    }});
            isThermistorRefJunCheckBox.setToolTipText(IS_REF_TIP);
        }
        return isThermistorRefJunCheckBox;
    }

    /**
     * This method initializes RtdIsRefJunCheckBox
     *
     * @return JCheckBox
     */
    private JCheckBox getRtdIsRefJunCheckBox() {
        // Same as the thermistor checkbox but placed in the RTD group. Both write the single isCJC
        // setting.
        if (isRtdRefJunCheckBox == null) {
            isRtdRefJunCheckBox = new JCheckBox("Is Reference Junction");
            isRtdRefJunCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setIsRefJunction(isRtdRefJunCheckBox.isSelected());
                }});
            isRtdRefJunCheckBox.setToolTipText(IS_REF_TIP);
        }
        return isRtdRefJunCheckBox;
    }

    /**
     * Writes the isCJC flag off the event thread. The panel is marked disabled and progress is
     * started before the worker runs, and both are undone in done().
     */
    private void setIsRefJunction(final boolean isRefJunction) {
        setEnabled(false);
        sfpCalls.progressStart();

        // doInBackground runs on a worker thread so the instrument call does not block the UI.
        // done() runs back on the event thread.
        SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
                // Any IOException thrown here is kept by the SwingWorker and surfaces from get()
                // in done() as an ExecutionException.
                DmmCore.setIsCJC(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), isRefJunction);
                return null;
            }
            // Re-enables and ends progress before checking the result, so a failed write still
            // restores the UI.
            public void done() {
                setEnabled(true);
                sfpCalls.progressFinish();
                try {
                    get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    // An interrupted wait is ignored. A failed write only produces a status
                    // warning; the checkbox keeps the user's state until the next update resets
                    // it.
                    sfpCalls.statusWarning("Failed to set isReferenceJunction " + PlatformCore.getMessage(e));
                }
            }
        };
        sw.execute();
    }

    /**
     * This method initializes ThermocouplePanel
     *
     * @return JPanel
     */
    private JPanel getThermocouplePanel() {
        // Grid: TC type label and box share row 0. From row 1 on, each item spans both columns,
        // one per row: junction label, junction box, fixed-reference label and fixed-reference
        // field.
        if (thermocouplePanel == null) {
            GridBagConstraints gridBagConstraints7 = null;

            thermocouplePanel = new JPanel();
            thermocouplePanel.setLayout(new GridBagLayout());
            gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.fill = GridBagConstraints.BOTH;
            gridBagConstraints7.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints7.gridx = 0;
            gridBagConstraints7.gridy = 0;
            gridBagConstraints7.gridwidth = 1;
            gridBagConstraints7.gridheight = 1;
            thermocouplePanel.add(new JLabel("TC Type"), gridBagConstraints7);
            gridBagConstraints7.gridx++;
            thermocouplePanel.add(getThermocoupleTypeComboBox(), gridBagConstraints7);

            // Moves back to column 0 and spans two columns so the remaining rows sit under both
            // cells of row 0.
            gridBagConstraints7.gridx--;
            gridBagConstraints7.gridy++;
            gridBagConstraints7.gridwidth = 2;
            thermocouplePanel.add(new JLabel("Reference Junction"), gridBagConstraints7);
            gridBagConstraints7.gridy++;
            thermocouplePanel.add(getRefJunctionTypeComboBox(), gridBagConstraints7);

            gridBagConstraints7.gridy++;
            thermocouplePanel.add(new JLabel("Fixed Reference Junction"), gridBagConstraints7);
            gridBagConstraints7.gridy++;
            thermocouplePanel.add(getFixedReferenceTextField(), gridBagConstraints7);

            // Starts hidden; showTemperatureControls makes it visible for thermocouple
            // transducers.
            thermocouplePanel.setVisible(false);
        }
        return thermocouplePanel;
    }

    /**
     * The A/B/C coefficients are editable only for the User resistance choice. Any other choice,
     * including null, disables all three.
     */
    public void setThermistorCoeffsEnabled(VTEXDmmThermistorResistanceEnum res)
    {
         getThermistorATextField().setEnabled(res == VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser);
         getThermistorBTextField().setEnabled(res == VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser);
         getThermistorCTextField().setEnabled(res == VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser);
    }

    /**
     * This method initializes ThermistorPanel
     *
     * @return JPanel
     */
    private JPanel getThermistorPanel() {
        // Grid: labels R, A, B and C in column 0 at rows 0–3, and the checkbox at row 4 spanning
        // both columns. Then gridy resets to 0 and gridx moves to 1 for the resistance box and the
        // three coefficient fields.
        if (thermistorPanel == null) {
            GridBagConstraints gridBagConstraints8 = null;

            thermistorPanel = new JPanel();
            thermistorPanel.setLayout(new GridBagLayout());
            gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.fill = GridBagConstraints.BOTH;
            gridBagConstraints8.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints8.gridx = 0;
            gridBagConstraints8.gridy = 0;
            gridBagConstraints8.gridwidth = 1;
            gridBagConstraints8.gridheight = 1;
            thermistorPanel.add(new JLabel("R"), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            thermistorPanel.add(new JLabel("A"), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            thermistorPanel.add(new JLabel("B"), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            thermistorPanel.add(new JLabel("C"), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            // The width of 2 stays set for the controls added later in column 1. With no column 2
            // in use, they still occupy only column 1.
            gridBagConstraints8.gridwidth = 2;
            thermistorPanel.add(getThermistorIsRefJunCheckBox(), gridBagConstraints8);

            gridBagConstraints8.gridy = 0;
            gridBagConstraints8.gridx++;
            thermistorPanel.add(getThermistorResistanceComboBox(), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            thermistorPanel.add(getThermistorATextField(), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            thermistorPanel.add(getThermistorBTextField(), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            thermistorPanel.add(getThermistorCTextField(), gridBagConstraints8);
            gridBagConstraints8.gridy++;
            thermistorPanel.setVisible(false);
        }
        return thermistorPanel;
    }


    /**
     * Resistance, alpha, beta and delta are editable only for the User RTD type. A null type
     * disables all four.
     */
    public void setRtdCoeffsEnabled(VTEXDmmRtdTypeEnum type)
    {
        getRtdResistanceTextField().setEnabled(type == VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
        getRtdAlphaTextField().setEnabled(type == VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
        getRtdBetaTextField().setEnabled(type == VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
        getRtdDeltaTextField().setEnabled(type == VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
    }


    /**
     * This method initializes RtdPanel
     *
     * @return JPanel
     */
    private JPanel getRtdPanel() {
        // Grid: labels Type, R, α, β and δ in column 0 at rows 0–4, and the matching controls in
        // column 1. The checkbox goes in row 5, starting at column 0 and spanning two columns.
        if (rtdPanel == null) {
            GridBagConstraints gridBagConstraints9 = null;

            rtdPanel = new JPanel();
            rtdPanel.setLayout(new GridBagLayout());
            gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.fill = GridBagConstraints.BOTH;
            gridBagConstraints9.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints9.gridx = 0;
            gridBagConstraints9.gridy = 0;
            gridBagConstraints9.gridwidth = 1;
            gridBagConstraints9.gridheight = 1;
            rtdPanel.add(new JLabel("Type"), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(new JLabel("R"), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(new JLabel("\u03B1"), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(new JLabel("\u03B2"), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(new JLabel("\u03B4"), gridBagConstraints9);
            // Resets to row 0 and moves to column 1 to line the controls up with the labels.
            gridBagConstraints9.gridy = 0;
            gridBagConstraints9.gridx++;
            rtdPanel.add(getRtdTypeComboBox(), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(getRtdResistanceTextField(), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(getRtdAlphaTextField(), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(getRtdBetaTextField(), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            rtdPanel.add(getRtdDeltaTextField(), gridBagConstraints9);
            gridBagConstraints9.gridy++;
            // Returns to column 0 with a width of 2 so the checkbox sits under both label and
            // control columns.
            gridBagConstraints9.gridwidth = 2;
            gridBagConstraints9.gridx = 0;
            rtdPanel.add(getRtdIsRefJunCheckBox(), gridBagConstraints9);
            rtdPanel.setVisible(false);
        }
        return rtdPanel;
    }


    /**
     * This method initializes Temperature Panel
     *
     * @return JPanel
     */
    public JPanel getTemperaturePanel() {
        // Grid: the transducer label and box share row 0. The three transducer groups then all go
        // into row 1, spanning both columns, and only the visible one takes space.
        if (temperaturePanel == null) {
            GridBagConstraints gridBagConstraints6 = null;

            temperaturePanel = new JPanel();
            // Starts hidden; setPanelVisible shows it for the Temperature function.
            temperaturePanel.setVisible(false);
            temperaturePanel.setLayout(new GridBagLayout());
            temperaturePanel.setBorder(new TitledBorder("Temperature", TitledBorder.Type.Secondary));

            gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.fill = GridBagConstraints.BOTH;
            gridBagConstraints6.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints6.gridx = 0;
            gridBagConstraints6.gridy = 0;
            gridBagConstraints6.gridwidth = 1;
            gridBagConstraints6.gridheight = 1;
            temperaturePanel.add(new JLabel("Transducer"), gridBagConstraints6);
            gridBagConstraints6.gridx++;
            temperaturePanel.add(getTransducerTypeComboBox(), gridBagConstraints6);
            gridBagConstraints6.gridy++;
            gridBagConstraints6.gridx--;
            gridBagConstraints6.gridwidth = 2;
            // All three groups are added with the same constraints. showTemperatureControls
            // ensures only one is visible in that cell.
            temperaturePanel.add(getThermocouplePanel(), gridBagConstraints6);
            temperaturePanel.add(getThermistorPanel(),   gridBagConstraints6);
            temperaturePanel.add(getRtdPanel(),          gridBagConstraints6);
        }
        return temperaturePanel;
    }

    /**
     * This method initializes VoltageRangeComboBox
     *
     * @return JComboBox
     */
    private JComboBox getVoltageRangeComboBox() {
        // Items are every voltage range enum constant. The listener is attached before first use
        // so update can detach and re-attach this same instance.
        if (voltageRangeComboBox == null) {
            voltageRangeComboBox = new JComboBox(VTEXDmmInternalFrequencyVoltageRangeEnum.values());
            voltageRangeComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
            voltageRangeComboBox.addItemListener(getVoltageRangeItemListener());
            // Starts disabled; setAllEnabled turns it on.
            voltageRangeComboBox.setEnabled(false);
        }
        return voltageRangeComboBox;
    }

    /**
     * This method initializes MinFrequencyTextField
     *
     * @return JTextField
     */
    public JTextField getMinFrequencyTextField() {
        // Created with the text "0" until update fills in the instrument value.
        if (minFrequencyTextField == null) {
            minFrequencyTextField = new JTextField("0");
            minFrequencyTextField.setEditable(true);
            minFrequencyTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            // The value is sent when the field loses focus; typing alone sends nothing.
            minFrequencyTextField.addFocusListener(getMinFrequencyFocusListener());
        }
        return minFrequencyTextField;
    }
    /**
     * This method initializes MaxFrequencyTextField
     *
     * @return JTextField
     */
    public JTextField getMaxFrequencyTextField() {
        // Same construction as the minimum frequency field, with its own focus listener.
        if (maxFrequencyTextField == null) {
            maxFrequencyTextField = new JTextField("0");
            maxFrequencyTextField.setEditable(true);
            maxFrequencyTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            maxFrequencyTextField.addFocusListener(getMaxFrequencyFocusListener());
        }
        return maxFrequencyTextField;
    }

    /**
     * This method initializes VoltageRangeItemListener
     *
     * @return ItemListener
     */
    public ItemListener getVoltageRangeItemListener() {

        if (voltageRangeItemListener == null) {
            // Reads the box's current selection rather than the event's item, so it acts on the
            // newly selected value whichever event state triggered it.
            voltageRangeItemListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    Object selObj = getVoltageRangeComboBox().getSelectedItem();
                    // The instanceof test skips anything that is not a range enum, such as the "-"
                    // placeholder.
                    if (selObj instanceof VTEXDmmInternalFrequencyVoltageRangeEnum) {
                        final VTEXDmmInternalFrequencyVoltageRangeEnum setting = (VTEXDmmInternalFrequencyVoltageRangeEnum) selObj;

                        // The panel is marked disabled and the status progress starts before the
                        // background write. done() undoes both on the event thread.
                        setEnabled(false);
                        sfpCalls.progressStart();
                        SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                            public Void doInBackground() throws IOException {

                                DmmCore.setVoltageRange(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                                return null;
                            }
                            // Progress is finished and the panel re-enabled before get(), so a
                            // failed write still leaves the UI usable.
                            public void done() {
                                setEnabled(true);
                                sfpCalls.progressFinish();
                                try {
                                    get();
                                } catch (InterruptedException e) { // nothing
                                } catch (ExecutionException e) {
                                    sfpCalls.statusWarning("Failed to set Voltage Range " + PlatformCore.getMessage(e));
                                }
                            }
                        };
                        sw.execute();
                    }
                }
            };
        }
        return voltageRangeItemListener;
    }

    /**
     * This method initializes MinFrequencyFocusListener
     *
     * @return FocusListener
     */
    public FocusListener getMinFrequencyFocusListener() {

        if (minFrequencyFocusListener == null) {
            // Parses the field on each focus loss and sends the number, whether or not the text
            // changed since the last send.
            minFrequencyFocusListener = new FocusListener() {
                public void focusGained(FocusEvent e) { }
                public void focusLost  (FocusEvent e) {
                    String str = getMinFrequencyTextField().getText();
                    final double setting;
                    try {
                        // Double.parseDouble accepts forms such as "50", "5e1" and " 50 ", since
                        // surrounding whitespace is trimmed. Empty text throws and is reported
                        // below.
                        setting = Double.parseDouble(str);
                    } catch (NumberFormatException ne) {
                        // On parse failure nothing is sent and the field keeps its text. The next
                        // update that finds it unfocused puts the instrument value back.
                        sfpCalls.statusWarning("Failed to set Min. frequency value: " + ne.getMessage());
                        return;
                    }

                    // Same disable, progress and worker sequence as the other writers. Only the
                    // DmmCore setter and the warning text differ.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {

                            DmmCore.setMinFrequency(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                            return null;
                        }

                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Min. Frequency " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return minFrequencyFocusListener;
    }

    /**
     * This method initializes MaxFrequencyFocusListener
     *
     * @return FocusListener
     */
    public FocusListener getMaxFrequencyFocusListener() {

        if (maxFrequencyFocusListener == null) {
            // Mirror of the minimum frequency listener, writing through DmmCore.setMaxFrequency.
            maxFrequencyFocusListener = new FocusListener() {
                public void focusGained(FocusEvent e) { }
                public void focusLost  (FocusEvent e) {
                    String str = getMaxFrequencyTextField().getText();
                    final double setting;
                    try {
                        setting = Double.parseDouble(str);
                    } catch (NumberFormatException ne) {
                        sfpCalls.statusWarning("Failed to set Max. frequency value: " + ne.getMessage());
                        return;
                    }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {

                            DmmCore.setMaxFrequency(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                            return null;
                        }

                        public void done() {
                            setEnabled(true);
                            sfpCalls.progressFinish();
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Max. Frequency " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return maxFrequencyFocusListener;
    }

    /**
     * This method initializes TransducerTypeComboBox
     *
     * @return JComboBox
     */
    public JComboBox getTransducerTypeComboBox() {
        if (transducerTypeComboBox == null) {
            // Items are all transducer enum constants. The listener is attached once here and
            // later detached and re-attached only by update.
            transducerTypeComboBox = new JComboBox(VTEXDmmTransducerTypeEnum.values());
            transducerTypeComboBox.addItemListener(getTransducerTypeItemListener());
            transducerTypeComboBox.setToolTipText(TRANS_TYPE_TIP);
        }
        return transducerTypeComboBox;
    }

    /**
     * This method initializes ThermocoupleTypeComboBox
     *
     * @return JComboBox
     */
    public JComboBox getThermocoupleTypeComboBox() {
        // Built item by item so the types in exclude can be skipped. The other boxes take the full
        // values() array.
        if (thermocoupleTypeComboBox == null) {
            thermocoupleTypeComboBox = new JComboBox();
            // Types keep their enum order. The first type that is not excluded ends up as the
            // initial selection.
            for (VTEXDmmThermocoupleTypeEnum tc : VTEXDmmThermocoupleTypeEnum.values())
            {
                // Exclude certain thermocouple types
                if (!Arrays.contains(exclude, tc))
                    thermocoupleTypeComboBox.addItem(tc);
            }
            // Attached after the items are added, so the additions that set the initial selection
            // send nothing to the instrument.
            thermocoupleTypeComboBox.addItemListener(getThermocoupleTypeItemListener());
            thermocoupleTypeComboBox.setToolTipText(TC_TYPE_TIP);
        }
        return thermocoupleTypeComboBox;
    }
    /**
     * This method initializes RefJunctionTypeComboBox
     *
     * @return JComboBox
     */
    public JComboBox getRefJunctionTypeComboBox() {
        if (refJunctionTypeComboBox == null) {
            // All junction types except Internal are offered. The listener is attached after the
            // removal, so the selection change caused by removeItem sends nothing.
            refJunctionTypeComboBox = new JComboBox(VTEXDmmRefJunctionTypeEnum.values());
            refJunctionTypeComboBox.removeItem(VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeInternal);
            refJunctionTypeComboBox.addItemListener(getRefJunctionTypeItemListener());
            refJunctionTypeComboBox.setToolTipText(REF_TYPE_TIP);
        }
        return refJunctionTypeComboBox;
    }
    /**
     * This method initializes ThermistorResistanceComboBox
     *
     * @return JComboBox
     */
    public JComboBox getThermistorResistanceComboBox() {
        if (thermistorResistanceComboBox == null) {
            // Items are all thermistor resistance constants. The listener both sends the choice
            // and toggles the A/B/C fields.
            thermistorResistanceComboBox = new JComboBox(VTEXDmmThermistorResistanceEnum.values());
            thermistorResistanceComboBox.addItemListener(getThermistorResistanceItemListener());
            thermistorResistanceComboBox.setToolTipText(THERM_RES_TIP);
        }
        return thermistorResistanceComboBox;
    }

    /**
     * This method initializes ThermistorATextField
     *
     * @return JTextField
     */
    public JTextField getThermistorATextField() {
        // The thermistor coefficient fields share one focus listener, which tells them apart by
        // the source component.
        if (thermistorATextField == null) {
            thermistorATextField = new JTextField("0");
            thermistorATextField.addFocusListener(getThermistorParamsFocusListener());
            thermistorATextField.setToolTipText(THERM_A_TIP);
        }
        return thermistorATextField;
    }

    /**
     * This method initializes ThermistorBTextField
     *
     * @return JTextField
     */
    public JTextField getThermistorBTextField() {
        // Same shared focus listener as the A field.
        if (thermistorBTextField == null) {
            thermistorBTextField = new JTextField("0");
            thermistorBTextField.addFocusListener(getThermistorParamsFocusListener());
            thermistorBTextField.setToolTipText(THERM_B_TIP);
        }
        return thermistorBTextField;
    }

    /**
     * This method initializes ThermistorCTextField
     *
     * @return JTextField
     */
    public JTextField getThermistorCTextField() {
        // Same shared focus listener as the A and B fields.
        if (thermistorCTextField == null) {
            thermistorCTextField = new JTextField("0");
            thermistorCTextField.addFocusListener(getThermistorParamsFocusListener());
            thermistorCTextField.setToolTipText(THERM_C_TIP);
        }
        return thermistorCTextField;
    }

    /**
     * This method initializes RtdTypeComboBox
     *
     * @return JComboBox
     */
    public JComboBox getRtdTypeComboBox() {
        if (rtdTypeComboBox == null) {
            // Items are all RTD type constants. Choosing User enables the four coefficient fields
            // through the listener.
            rtdTypeComboBox = new JComboBox(VTEXDmmRtdTypeEnum.values());
            rtdTypeComboBox.addItemListener(getRtdTypeItemListener());
            rtdTypeComboBox.setToolTipText(RTD_TYPE_TIP);
        }
        return rtdTypeComboBox;
    }

    /**
     * This method initializes RtdResistanceTextField
     *
     * @return JTextField
     */
    public JTextField getRtdResistanceTextField() {
        // Each of the four RTD fields registers the same focus listener. The listener picks the
        // DmmCore setter by comparing the source with each field.
        if (rtdResistanceTextField == null) {
            rtdResistanceTextField = new JTextField("0");
            rtdResistanceTextField.addFocusListener(getRtdParamsFocusListener());
            rtdResistanceTextField.setToolTipText(RTD_RES_TIP);
        }
        return rtdResistanceTextField;
    }

    /**
     * This method initializes RtdAlphaTextField
     *
     * @return JTextField
     */
    public JTextField getRtdAlphaTextField() {
        if (rtdAlphaTextField == null) {
            rtdAlphaTextField = new JTextField("0");
            rtdAlphaTextField.addFocusListener(getRtdParamsFocusListener());
            rtdAlphaTextField.setToolTipText(RTD_ALPHA_TIP);
        }
        return rtdAlphaTextField;
    }

    /**
     * This method initializes RtdBetaTextField
     *
     * @return JTextField
     */
    public JTextField getRtdBetaTextField() {
        if (rtdBetaTextField == null) {
            rtdBetaTextField = new JTextField("0");
            rtdBetaTextField.addFocusListener(getRtdParamsFocusListener());
            rtdBetaTextField.setToolTipText(RTD_BETA_TIP);
        }
        return rtdBetaTextField;
    }

    /**
     * This method initializes RtdDeltaTextField
     *
     * @return JTextField
     */
    public JTextField getRtdDeltaTextField() {
        if (rtdDeltaTextField == null) {
            rtdDeltaTextField = new JTextField("0");
            rtdDeltaTextField.addFocusListener(getRtdParamsFocusListener());
            rtdDeltaTextField.setToolTipText(RTD_DELTA_TIP);
        }
        return rtdDeltaTextField;
    }

    /**
     * This method initializes FixedReferenceTextField
     *
     * @return JTextField
     */
    public JTextField getFixedReferenceTextField() {
        if (fixedReferenceTextField == null) {
            // Editable only while the Fixed junction type is selected. Both update and the
            // junction listener set its enabled state.
            fixedReferenceTextField = new JTextField("0");
            fixedReferenceTextField.addFocusListener(getFixedReferenceFocusListener());
            fixedReferenceTextField.setToolTipText(FIXED_REF_TIP);
        }
        return fixedReferenceTextField;
    }

    /**
     * This method initializes TransducerTypeItemListener
     *
     * @return ItemListener
     */
    public ItemListener getTransducerTypeItemListener() {

        if (transducerTypeItemListener == null) {
            transducerTypeItemListener = new ItemListener() {
                public static final long serialVersionUID = -1L; //serialization hash

                // Updates the visible transducer group at once, before the instrument confirms,
                // then writes the type in the background.
                public void itemStateChanged(ItemEvent e) {
                    Object selObj = getTransducerTypeComboBox().getSelectedItem();
                    if (!(selObj instanceof VTEXDmmTransducerTypeEnum))
                        return;

                    final VTEXDmmTransducerTypeEnum setting = (VTEXDmmTransducerTypeEnum) selObj;

                    // The layout follows the user's choice immediately. If the write fails, the
                    // next update restores both the selection and the layout from the instrument.
                    showTemperatureControls(setting);

                    // From here on, the steps match the other writers: disable, start progress,
                    // run the worker.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setTransducer(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                            return null;
                        }

                        // Here progress finishes before setEnabled(true), the reverse of the
                        // voltage range and frequency writers. Both calls still run before get().
                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set transducer type: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return transducerTypeItemListener;
    }

    /**
     * This method initializes ThermocoupleTypeItemListener
     *
     * @return ItemListener
     */
    public ItemListener getThermocoupleTypeItemListener() {
        if (thermocoupleTypeItemListener == null) {
            thermocoupleTypeItemListener = new ItemListener() {
                public static final long serialVersionUID = -1L; //serialization hash

                // Sends the chosen thermocouple type. Excluded types cannot be chosen because they
                // are not in the list.
                public void itemStateChanged(ItemEvent e) {
                    Object selObj = getThermocoupleTypeComboBox().getSelectedItem();
                    if (!(selObj instanceof VTEXDmmThermocoupleTypeEnum))
                        return;

                    final VTEXDmmThermocoupleTypeEnum setting = (VTEXDmmThermocoupleTypeEnum) selObj;

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setThermocouple(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set thermocouple type: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return thermocoupleTypeItemListener;
    }


    /**
     * This method initializes RefJunctionTypeItemListener
     *
     * @return ItemListener
     */
    public ItemListener getRefJunctionTypeItemListener() {
        if (refJunctionTypeItemListener == null) {
            refJunctionTypeItemListener = new ItemListener() {
                public static final long serialVersionUID = -1L; //serialization hash

                // Sends the chosen junction type and makes the fixed-reference field editable only
                // for Fixed.
                public void itemStateChanged(ItemEvent e) {
                    Object selObj = getRefJunctionTypeComboBox().getSelectedItem();
                    if (!(selObj instanceof VTEXDmmRefJunctionTypeEnum))
                        return;

                    final VTEXDmmRefJunctionTypeEnum setting = (VTEXDmmRefJunctionTypeEnum) selObj;

                    // Set before the write so the field reacts at once. For example, choosing
                    // Fixed enables it and any other type disables it.
                    getFixedReferenceTextField().setEnabled(setting == VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed);

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setReferenceJunction(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set reference junction type: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return refJunctionTypeItemListener;
    }

    /**
     * This method initializes ThermistorResistanceItemListener
     *
     * @return ItemListener
     */
    public ItemListener getThermistorResistanceItemListener() {
        if (thermistorResistanceItemListener == null) {
            thermistorResistanceItemListener = new ItemListener() {
                public static final long serialVersionUID = -1L; //serialization hash

                // Sends the chosen resistance and enables the A/B/C fields only when User is
                // chosen.
                public void itemStateChanged(ItemEvent e) {
                    Object selObj = getThermistorResistanceComboBox().getSelectedItem();
                    if (!(selObj instanceof VTEXDmmThermistorResistanceEnum))
                        return;

                    final VTEXDmmThermistorResistanceEnum setting = (VTEXDmmThermistorResistanceEnum) selObj;

                    setThermistorCoeffsEnabled(setting);

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            // The instrument receives a number, taken from the enum's
                            // doubleValue(), rather than the enum itself.
                            DmmCore.setThermistorResistance(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting.doubleValue());
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set thermistor resistance: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return thermistorResistanceItemListener;
    }

    /**
     * This method initializes RtdTypeItemListener
     *
     * @return ItemListener
     */
    public ItemListener getRtdTypeItemListener() {
        if (rtdTypeItemListener == null) {
            rtdTypeItemListener = new ItemListener() {
                public static final long serialVersionUID = -1L; //serialization hash

                // Sends the chosen RTD type and sets the editable state of the four RTD
                // coefficient fields from it.
                public void itemStateChanged(ItemEvent e) {
                    Object selObj = getRtdTypeComboBox().getSelectedItem();
                    if (!(selObj instanceof VTEXDmmRtdTypeEnum))
                        return;
                    final VTEXDmmRtdTypeEnum setting = (VTEXDmmRtdTypeEnum) selObj;

                    // Done before the write so that choosing User opens the coefficient fields
                    // right away.
                    setRtdCoeffsEnabled(setting);

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            DmmCore.setRtdType(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set RTD type: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return rtdTypeItemListener;
    }

    /**
     * This method initializes ThermistorParamsFocusListener
     *
     * @return FocusListener
     */
    public FocusListener getThermistorParamsFocusListener() {

        if (thermistorParamsFocusListener == null) {
            thermistorParamsFocusListener = new FocusListener() {
                public void focusGained(FocusEvent e) { }
                // Shared by the A, B and C fields. The event's component identifies which
                // coefficient the parsed value belongs to.
                public void focusLost  (FocusEvent e) {
                    // Only text fields are handled. This listener is only attached to the three
                    // coefficient fields, so the check passes for them.
                    if (!(e.getComponent() instanceof JTextField))
                        return;

                    // Kept final so the worker can compare it against each field after this
                    // handler has returned.
                    final JTextField field = (JTextField) e.getComponent();
                    final double setting;
                    try {
                        setting = Double.parseDouble(field.getText());
                    } catch (NumberFormatException ne) {
                        sfpCalls.statusWarning("Failed to parse Thermistor parameters: " + ne.getMessage());
                        return;
                    }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {

                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();

                            // Identity comparisons choose the setter. For example, leaving B with
                            // text "0.0012" sends 0.0012 through setThermistorB and nothing else.
                            if (field == getThermistorATextField())
                                DmmCore.setThermistorA(client, slot, setting);
                            if (field == getThermistorBTextField())
                                DmmCore.setThermistorB(client, slot, setting);
                            if (field == getThermistorCTextField())
                                DmmCore.setThermistorC(client, slot, setting);
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set Thermistor parameters: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return thermistorParamsFocusListener;
    }


    /**
     * This method initializes RtdParamsFocusListener
     *
     * @return FocusListener
     */
    public FocusListener getRtdParamsFocusListener() {

        if (rtdParamsFocusListener == null) {
            rtdParamsFocusListener = new FocusListener() {
                public void focusGained(FocusEvent e) { }
                // Shared by the resistance, alpha, beta and delta fields, with the same
                // parse-then-dispatch steps as the thermistor listener.
                public void focusLost  (FocusEvent e) {
                    if (!(e.getComponent() instanceof JTextField))
                        return;

                    final JTextField field = (JTextField) e.getComponent();
                    final double setting;
                    try {
                        // A parse failure reports a warning and sends nothing, for whichever of
                        // the four fields lost focus.
                        setting = Double.parseDouble(field.getText());
                    } catch (NumberFormatException ne) {
                        sfpCalls.statusWarning("Failed to parse RTD parameters: " + ne.getMessage());
                        return;
                    }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {

                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();

                            // One setter runs per focus loss. For example, leaving the alpha field
                            // with "0.00385" calls only setRtdAlpha with 0.00385.
                            if (field == getRtdResistanceTextField())
                                DmmCore.setRtdResistance(client, slot, setting);
                            if (field == getRtdAlphaTextField())
                                DmmCore.setRtdAlpha(client, slot, setting);
                            if (field == getRtdBetaTextField())
                                DmmCore.setRtdBeta(client, slot, setting);
                            if (field == getRtdDeltaTextField())
                                DmmCore.setRtdDelta(client, slot, setting);
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set RTD parameters: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return rtdParamsFocusListener;
    }

    /**
     * This method initializes FixedReferenceFocusListener
     *
     * @return FocusListener
     */
    public FocusListener getFixedReferenceFocusListener() {

        if (fixedReferenceFocusListener == null) {
            fixedReferenceFocusListener = new FocusListener() {
                public void focusGained(FocusEvent e) { }
                // Fires on focus loss whether or not the field is enabled or its text changed. A
                // parsed number is sent each time.
                public void focusLost  (FocusEvent e) {
                    final double setting;
                    try {
                        // Degrees Celsius, per the tooltip. Text such as "23.5" sends 23.5.
                        setting = Double.parseDouble(getFixedReferenceTextField().getText());
                    } catch (NumberFormatException ne) {
                        sfpCalls.statusWarning("Failed to set fixed junction reference value: " + ne.getMessage());
                        return;
                    }

                    setEnabled(false);
                    sfpCalls.progressStart();
                    SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            // Same disable, progress and worker sequence as the other writers,
                            // using DmmCore.setFixedReference.
                            DmmCore.setFixedReference(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), setting);
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // nothing
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to set fixed junction reference value: " + PlatformCore.getMessage(e));
                            }
                        }
                    };
                    sw.execute();
                }
            };
        }
        return fixedReferenceFocusListener;
    }



    /**
     * Wraps call to showControls(VTEXDmmFunctionEnum functionType)
     * @param functionType
     */
    public void functionChanged(VTEXDmmFunctionEnum functionType) {
        // Called when the basic settings panel reports a new function. Only the outer sub-panel is
        // switched; the transducer group waits for the next update or transducer change.
        showControls(functionType);
    }

}
