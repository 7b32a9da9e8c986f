/*
 * Builds the "Calibration Data" panel: a dataset selector holding 0 to 7, buttons to load, save
 * and dump calibration data, and an Auto-Save checkbox. Load and save each ask for confirmation,
 * then run one DmmCore call on a SwingWorker, using the client and slot from sfpCalls. Any failure
 * is reported through sfpCalls.statusWarning from done(). Dump reads every constant from the
 * device, asks for a CSV file, and writes the report in the background with DumpWorker. Each
 * control is created lazily by its getter, so the constructor and setEnabled work on the same
 * instances.
 */
package ex.dmm.calibration;

import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.swing.TitledBorder;
import ex.util.MyFileFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * A panel with buttons for saving & loading different datasets.
 */
public class CalDataPanel extends JPanel {
    private static final long serialVersionUID = -1L;
    private static final String DISPLAY_GROUP_NAME = "Calibration Data";
    /**
     * parent is used only as the owner of the overwrite dialog in dumpData. sfpCalls is copied
     * from parent.sfpCalls in the constructor and supplies the client, the slot and the status
     * warnings for every action.
     */
    CalibrationPanel parent = null;
    Sfp sfpCalls = null;
    JButton loadButton = null;
    JButton saveButton = null;
    JButton dumpButton = null;
    JComboBox datasetBox = null;
    JFileChooser fileChooser = null;
    JCheckBox saveDoneCheck = null;

    public CalDataPanel(CalibrationPanel parent) {
        this.parent = parent;
        sfpCalls = parent.sfpCalls;

        this.setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        this.setLayout(new GridBagLayout());
        this.setName("GradientPanel");
        // One constraints object is reused for every cell. Each add reads the current gridx, gridy
        // and gridwidth, so the fields set just before an add decide where that component lands:
        // row 0 puts the label and the combo box side by side, and rows 1 to 4 each span both
        // columns.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.weightx = 0;

        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        this.add(new JLabel("Dataset"), gridBagConstraints);

        gridBagConstraints.gridx = 1;
        this.add(getDatasetBox(), gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;

        this.add(getLoadButton(), gridBagConstraints);
        gridBagConstraints.gridy = 2;
        this.add(getSaveButton(), gridBagConstraints);
        gridBagConstraints.gridy = 3;
        this.add(getDumpButton(), gridBagConstraints);
        gridBagConstraints.gridy = 4;
        this.add(getSaveDoneCheck(), gridBagConstraints);
    }

    public JFileChooser getFileChooser() {
        if (fileChooser == null) {
            // Created once and kept, so the chosen directory and the CSV filter carry over from
            // one dump to the next.
            fileChooser = new JFileChooser();
            fileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
        }
        return fileChooser;
    }

    public JComboBox getDatasetBox() {
        if (datasetBox == null) {
            // The eight slot numbers are boxed Integers, and loadData, saveData and doSave cast
            // the selected item back to Integer.
            datasetBox = new JComboBox<Integer>(new Integer[]{0, 1, 2, 3, 4, 5, 6, 7});
        }
        return datasetBox;
    }

    public JButton getLoadButton() {
        if (loadButton == null) {
            loadButton = new JButton("Load Data");
            loadButton.setToolTipText("Loads the calibration data from the nonvolatile memory slot selected above into volatile memory for use.");
            loadButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadData();
                }
            });
        }
        return loadButton;
    }

    public JButton getSaveButton() {
        if (saveButton == null) {
            saveButton = new JButton("Save Current");
            saveButton.setToolTipText("Saves the current volatile calibration data to the nonvolatile memory slot selected above.");
            saveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    saveData();
                }
            });
        }
        return saveButton;
    }

    public JButton getDumpButton() {
        if (dumpButton == null) {
            dumpButton = new JButton("Dump Current Data");
            dumpButton.setToolTipText("Downloads the current calibration data from the device and writes it to a file.");
            dumpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dumpData();
                }
            });
        }
        return dumpButton;
    }

    public JCheckBox getSaveDoneCheck() {
        if (saveDoneCheck == null) {
            saveDoneCheck = new JCheckBox("Auto-Save");
            saveDoneCheck.setSelected(true);
            saveDoneCheck.setToolTipText("After a calibration completes, if no constants are out of tolerance,"
                    + " the data will be written to the dataset selected above.");
        }
        return saveDoneCheck;
    }

    private void loadData() {
        // The dataset is read before the dialog and held in a final local, so the background task
        // uses the number shown in the confirmation text.
        final Integer dataset = (Integer) getDatasetBox().getSelectedItem();
        if (!confirm(String.format("overwrite all current cal data with the data in dataset %d", dataset))) {
            return;
        }
        // The device call runs off the Swing event thread. done() runs back on it, and get()
        // rethrows any exception from doInBackground wrapped in ExecutionException, which becomes
        // a status warning.
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws Exception {
                // The dataset confirmed is loaded, even if the combo box changes after confirming.
                DmmCore.loadCalibrationData(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), dataset);
                return null;
            }

            @Override
            public void done() {
                try {
                    get();
                } catch (InterruptedException e) {
                    sfpCalls.statusWarning("Interrupted when loading cal data: " + e.getMessage());
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Error when loading cal data: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    public void doSave() throws IOException {
        // Unlike saveData, this runs on the calling thread with no confirmation, reads the combo
        // box at call time and lets IOException reach the caller.
        DmmCore.saveCalibrationData(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), (Integer) getDatasetBox().getSelectedItem());
    }

    private void saveData() {
        final Integer dataset = (Integer) getDatasetBox().getSelectedItem();
        if (!confirm(String.format("overwrite all data in dataset %d with the current cal data", dataset))) {
            return;
        }
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException {
                DmmCore.saveCalibrationData(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), dataset);
                return null;
            }

            @Override
            public void done() {
                try {
                    get();
                } catch (InterruptedException e) {
                    sfpCalls.statusWarning("Interrupted when loading cal data: " + e.getMessage());
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Error when loading cal data: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    private void dumpData() {
        // The constants are read from the device on the event thread, before the file dialog
        // opens. If the read fails, only a warning is posted, and the dump still goes on with
        // whatever allConstants holds.
        CalConstantArray.init();
        CalConstantArray allConstants = CalConstantArray.getAllConstants();
        try {
            allConstants.get(sfpCalls);
        } catch (Exception ex) {
            sfpCalls.statusWarning("Failed to get all cal constants: " + ex.getMessage());
        }
        try {
            File f = null;
            // The chooser repeats until a file is settled. A name with no extension gets ".csv"
            // added, so "cal" becomes "cal.csv". For an existing file, Yes keeps f, No sets f to
            // null and reopens the chooser, and Cancel, closing the dialog or cancelling the
            // chooser ends the dump.
            do {
                if (getFileChooser().showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                f = getFileChooser().getSelectedFile();
                if (null == MyFileFilter.getExtension(f)) {
                    f = new File(f.getPath() + ".csv");
                }
                if (f.exists()) {
                    // The target file already exists
                    int answer = JOptionPane.showConfirmDialog(parent, String.format("File '%s' exists. Overwrite it?", f.getName()));
                    // Closing the dialog returns CLOSED_OPTION, which cancels like Cancel.
                    switch (answer) {
                        case JOptionPane.YES_OPTION:
                            break;
                        case JOptionPane.NO_OPTION:
                            f = null;
                            break;
                        case JOptionPane.CLOSED_OPTION:
                        case JOptionPane.CANCEL_OPTION:
                            return;
                    }
                }
            } while (f == null);

            // Only exceptions raised while choosing the file are caught here. Errors during the
            // write show up in DumpWorker.done.
            new DumpWorker(f, allConstants).execute();
        } catch (Exception ex) {
            sfpCalls.statusWarning("Failed to dump all cal constants: " + ex.getMessage());
        }
    }

    private boolean confirm(String confirmationMessage) {
        // YES_NO_OPTION offers no Cancel, and closing the window gives CLOSED_OPTION, so only an
        // explicit Yes returns true.
        int confirm = JOptionPane.showConfirmDialog(this, "Are you sure you want to " + confirmationMessage + "?",
                "Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return confirm == JOptionPane.YES_OPTION;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each child control is switched. super.setEnabled is not called, so the panel's own
        // enabled flag stays as it was.
        getDatasetBox().setEnabled(enabled);
        getLoadButton().setEnabled(enabled);
        getSaveButton().setEnabled(enabled);
        getDumpButton().setEnabled(enabled);
        getSaveDoneCheck().setEnabled(enabled);
    }

    /**
     * Takes the chosen file and the constants that were already read, so only the file write runs
     * on the background thread.
     */
    class DumpWorker extends SwingWorker<Void, Void> {
        CalConstantArray constants = null;
        File f;

        public DumpWorker(File f, CalConstantArray constants) {
            this.f = f;
            this.constants = constants;
        }

        @Override
        public Void doInBackground() throws Exception {
            // A missing file is created first, so the isFile and canWrite check can test it. A
            // directory or a read-only file makes this method throw, and done() turns that into a
            // warning.
            if (!f.exists()) {
                f.createNewFile();
            }
            if (f.isFile() && f.canWrite()) {
                // The report text is written as UTF-8. Try-with-resources flushes and closes the
                // writer even when write throws.
                try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"))) {
                    out.write(constants.report(false));
                }
            } else {
                throw new Exception("Cannot write to file");
            }
            return null;
        }

        @Override
        public void done() {
            try {
                get();
            } catch (InterruptedException e) {
                sfpCalls.statusWarning("Interrupted while dumping cal constants: " + e.getMessage());
            } catch (ExecutionException e) {
                sfpCalls.statusWarning("Failed to dump all cal constants: " + PlatformCore.getMessage(e));
            }
        }
    }
}
