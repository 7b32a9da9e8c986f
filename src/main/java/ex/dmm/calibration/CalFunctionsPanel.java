package ex.dmm.calibration;

import ex.swing.TitledBorder;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.FunctionGenerator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Lists the calibration functions, each with a check box and, where it has verification test
 * points, the button of its test point editor; and the action run on the selected functions.
 * It tells the instruments panel which instruments the selection needs.
 */
public class CalFunctionsPanel extends JPanel {

	private static final long serialVersionUID = -1L;

	private static final String DISPLAY_GROUP_NAME = "Functions";

	/** What a run does with the selected functions. */
	public static enum ActionEnum { Calibration, Verification, Verify24, VerifyYear, SimpleVerify }

	// Function descriptions in run order, and the test table of each (null: no verification).
	private static final String[] functionNames = { CalDcv.description, CalDci.description,
		CalAcv.description, CalAcvDac.description, CalAci.description, CalOhm.description,
		CalLfac.description };
	/**
	 * Same length and order as functionNames. Index i of both arrays, of checks and of editors
	 * refers to the same function, and the switch in getFunctions picks the class by that index.
	 */
	private static final String[] testNames = { "DCV", "DCI", "ACV", null, "ACI", "OHM", null };

	private CalibrationPanel parent;
	private JCheckBox[] checks = new JCheckBox[functionNames.length];
	private TestPointEditor[] editors = new TestPointEditor[functionNames.length];
	private JComboBox<ActionEnum> actionBox = null;
	/**
	 * Volatile so that getAction returns the latest choice even when it is called from a thread
	 * other than the event thread.
	 */
	private volatile ActionEnum action = ActionEnum.Calibration;

	/**
	 * Built first by the calibration panel, so it must not reach the other panels here.
	 */
	public CalFunctionsPanel(CalibrationPanel parent) {
		this.parent = parent;
		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		add(getActionBox(), c);
		c.gridwidth = 1;
		for (int i = 0; i < functionNames.length; i++) {
			// Every function starts selected.
			checks[i] = new JCheckBox(functionNames[i], true);
			checks[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateUsed();
				}
			});
			c.gridy = i + 1;
			c.gridx = 0;
			add(checks[i], c);
			if (testNames[i] != null) {
				// Only functions with a test table get an editor. Otherwise editors[i] stays null,
				// and every use of editors checks for that.
				editors[i] = new TestPointEditor(this, testNames[i]);
				c.gridx = 1;
				add(editors[i].getLaunchButton(), c);
			}
		}
	}

	private JComboBox<ActionEnum> getActionBox() {
		if (actionBox == null) {
			actionBox = new JComboBox<ActionEnum>(ActionEnum.values());
			actionBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					action = (ActionEnum)actionBox.getSelectedItem();
					// Verify24 checks against the 24-hour specification, VerifyYear against the
					// normal one (revision B only).
					CalFunction.isNormalSpecUsed = action == ActionEnum.VerifyYear;
					updateUsed();
				}
			});
		}
		return actionBox;
	}

	/**
	 * Runs once DmmCore knows the hardware revision: loads the default test points, which depend
	 * on it, and shows the editors' buttons.
	 */
	public void init() {
		for (TestPointEditor editor : editors) {
			if (editor != null) {
				editor.init();
				editor.getLaunchButton().setVisible(true);
			}
		}
		// This is the first call to updateUsed. The constructor cannot make it, since the
		// instruments panel may not exist yet.
		updateUsed();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getActionBox().setEnabled(enabled);
		for (int i = 0; i < checks.length; i++) {
			checks[i].setEnabled(enabled);
			if (editors[i] != null)
				editors[i].getLaunchButton().setEnabled(enabled);
		}
	}

	public ActionEnum getAction() {
		return action;
	}

	/**
	 * Ignores the action: this is true when every box is checked, even those a verification would
	 * skip.
	 */
	public boolean allIsSelected() {
		for (JCheckBox check : checks)
			if (!check.isSelected())
				return false;
		return true;
	}

	/** Tells the instruments panel which instruments the action and the selection need. */
	private void updateUsed() {
		boolean verify = action != ActionEnum.Calibration;
		// SimpleVerify needs only the calibrator, so cal starts true and the loop below does not
		// run.
		boolean cal = action == ActionEnum.SimpleVerify, dmm = false, arb = false;
		for (int i = 0; i < checks.length && action != ActionEnum.SimpleVerify; i++) {
			// This uses the same skip rule as getFunctions, so the instruments marked as used
			// match the functions that get built.
			if (!checks[i].isSelected() || (verify && testNames[i] == null))
				continue;
			// Only the LFAC function marks the function generator as used.
			if (functionNames[i].equals(CalLfac.description)) {
				dmm = arb = true;
			} else {
				cal = true;
				// Of the remaining functions, only DCV needs the DMM.
				dmm |= functionNames[i].equals(CalDcv.description);
			}
		}
		parent.getInstPanel().setUsed(cal, dmm, arb);
	}

	/**
	 * A new function object for each selected function, in run order, built with the connected
	 * instruments; a verification uses each editor's test points.
	 */
	public List<CalFunction> getFunctions() throws IOException {
		Calibrator cal = (Calibrator)parent.getInstPanel().getCalibrator().getDevice();
		SlaveDMM dmm = (SlaveDMM)parent.getInstPanel().getDmm().getDevice();
		FunctionGenerator arb = (FunctionGenerator)parent.getInstPanel().getArb().getDevice();
		DebugLog log = parent.getStatusPanel().getDebugLog();
		List<CalFunction> functions = new ArrayList<CalFunction>();
		if (action == ActionEnum.SimpleVerify) {
			// SimpleVerify ignores the check boxes and builds one function that uses only the
			// calibrator.
			functions.add(new CalSimpleVerify(parent.sfpCalls, log, cal));
			return functions;
		}
		boolean verify = action != ActionEnum.Calibration;
		for (int i = 0; i < checks.length; i++) {
			if (!checks[i].isSelected() || (verify && testNames[i] == null))
				continue;
			CalFunction f;
			// The case numbers follow the order of functionNames, and default is the last entry.
			// Reordering the arrays means changing these cases too.
			switch (i) {
			case 0: f = new CalDcv(parent.sfpCalls, log, cal, dmm); break;
			case 1: f = new CalDci(parent.sfpCalls, log, cal); break;
			case 2: f = new CalAcv(parent.sfpCalls, log, cal); break;
			case 3: f = new CalAcvDac(parent.sfpCalls, log, cal); break;
			case 4: f = new CalAci(parent.sfpCalls, log, cal); break;
			case 5: f = new CalOhm(parent.sfpCalls, log, cal); break;
			default: f = new CalLfac(parent.sfpCalls, log, cal, dmm, arb); break;
			}
			// Functions without a test table run in a calibration without test points.
			if (editors[i] != null)
				f.setTests(editors[i].getCases());
			functions.add(f);
		}
		return functions;
	}
}
