/*
 * Shows the instrument's internal temperature, refreshed by a background poll, and takes a typed
 * external temperature; both values are written into the shared temperature calibration constant
 * array. setEnabled turns the two fields and the poll on or off together. Each poll runs a
 * SwingWorker that sleeps, reads the temperature through DmmCore using the client and slot of the
 * parent's Sfp, and stores it. Its done() then shows the value and starts the next poll while
 * monitoring is still true. The external value is stored only when the owner calls
 * recordExternalTemp.
 */
package ex.dmm.calibration;

import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class TemperaturePanel extends JPanel {

    private static final long serialVersionUID = -1L;
    private static final String DISPLAY_GROUP_NAME = "Temperature";
    CalibrationPanel parent = null;
    Sfp sfpCalls = null;
    private JTextField internalTemp;
    private JTextField externalTemp;
    Calendar calDate = null;
    Calendar dueDate = null;
    /**
     * Holds a reference to a static array, so any other code that reads
     * CalConstantArray.temperatureConstants sees the values written here.
     */
    private CalConstantArray temperatures = CalConstantArray.temperatureConstants;
    /**
     * Read by done() to decide whether to schedule the next poll; setting it false cancels
     * nothing, and the poll in flight still finishes and updates the field.
     */
    private boolean monitoring = false;
    /** True while a poll is in flight, so enabling again does not start a second chain. */
    private boolean polling = false;

    public TemperaturePanel(CalibrationPanel parent) {
        this.parent = parent;
        this.sfpCalls = parent.sfpCalls;
        setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        setLayout(new GridBagLayout());
        setName("GradientPanel");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        add(new JLabel("Internal"), gbc);
        gbc.gridx = 1;
        add(getInternalTemp(), gbc);
        gbc.gridx = 0;
        gbc.gridy = 1;
        add(new JLabel("External"), gbc);
        gbc.gridx = 1;
        add(getExternalTemp(), gbc);
    }

    /**
     * Starts a self-rescheduling poll when monitor is true. Each poll's done() starts the next
     * one. Calling with true again while a poll is in flight leaves that chain running alone.
     */
    private void setInternalTempMonitor(boolean monitor) {
        // Recorded before the check so that a disable reaches the running chain at its next
        // done(), even though no new worker starts here.
        monitoring = monitor;
        if (monitor && !polling) {
            polling = true;
            new SwingWorker<Double, Void>() {

                @Override
                public Double doInBackground() throws Exception {
                    // The sleep comes before the read, so the field keeps showing 0.000 for about
                    // four seconds after monitoring is first enabled.
                    Thread.sleep(4000); //update every 4 seconds
                    double temp = DmmCore.getTemperature(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                    // The reading is narrowed to float for storage, while the double that is
                    // returned is what gets displayed.
                    temperatures.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemInternalTemp, 0.0, (float) temp);
                    return temp;
                }

                @Override
                public void done() {
                    // Cleared first so that the recursive call below is allowed to start the next
                    // worker.
                    polling = false;
                    try {
                        // get() rethrows a failure from doInBackground as an ExecutionException;
                        // in either catch the reschedule is skipped, so polling stops after the
                        // warning until setEnabled(true) is called again. Format example: 23.4567
                        // is shown as "23.457".
                        getInternalTemp().setText(String.format("%.03f", get()));
                        setInternalTempMonitor(monitoring);
                    } catch (InterruptedException ex) {
                        sfpCalls.statusWarning("Interrupted while getting temperature: " + ex.getMessage());
                    } catch (ExecutionException ex) {
                        sfpCalls.statusWarning("Error while getting temperature: " + PlatformCore.getMessage(ex));
                    }
                }
            }.execute();
        }
    }

    public JTextField getInternalTemp() {
        if (internalTemp == null) {
            internalTemp = new JTextField(String.format("%.03f", 0.0));
            internalTemp.setEditable(false);
            internalTemp.setMaximumSize(new Dimension(50, 0));
            internalTemp.setMinimumSize(new Dimension(50, 0));
            internalTemp.setPreferredSize(new Dimension(50, 0));
        }
        return internalTemp;
    }

    public JTextField getExternalTemp() {
        if (externalTemp == null) {
            externalTemp = new JTextField("");
        }
        return externalTemp;
    }

    /**
     * Empty text produces the prompt message and text such as "abc" the invalid-entry message;
     * those are thrown from a catch block, so the later catch does not wrap them, while any other
     * failure from set gets the "Failed to record" prefix.
     */
    public void recordExternalTemp() throws Exception {
        String extStr = getExternalTemp().getText();
        try {
            temperatures.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemExternalTemp, 0.0, Float.valueOf(extStr));
        } catch (NumberFormatException ex) {
            if (extStr.length() > 0) {
                throw new Exception("Invalid external temperature entry: '" + extStr + "'.");
            } else {
                throw new Exception("Please enter the current temperature of the test chamber.");
            }
        } catch (Exception ex) {
            throw new Exception("Failed to record external temperature: " + ex.getMessage());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        getInternalTemp().setEnabled(enabled);
        getExternalTemp().setEnabled(enabled);
        setInternalTempMonitor(enabled);
    }
}
