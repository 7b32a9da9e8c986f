/*
 * Modal dialog for editing a list of verification test cases (function, option, range, magnitude,
 * frequency) in a table, with buttons to add, remove, reorder, import and export them. The table
 * model reads and writes the VerificationTestCase objects in the list returned by getCases()
 * directly, so every cell edit changes that list in place. Each change to the list's structure
 * fires a full data change and then reselects the affected row. Components are built lazily by
 * their getters, all reached from the constructor through getBackPane. init() loads the default
 * cases for the function string given to a two-argument constructor.
 */
package ex.dmm.calibration;

import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.Arrays;
import ex.util.MyFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class TestPointEditor extends JDialog {

    private static final long serialVersionUID = -1L;
    /**
     * Null until init() or getCases() assigns it; getCases() supplies an empty list on first use.
     */
    private List<VerificationTestCase> cases = null;
    private Container backPane = null;
    private JPanel tablePanel = null,  buttonPanel = null;
    private AbstractButton addButton = null,  removeButton = null,  upButton = null,  downButton = null,  importButton = null,  exportButton = null,  doneButton = null,  launchButton = null;
    private JScrollPane scrollPane = null;
    private JTable table = null;
    private AbstractTableModel model = null;
    /**
     * Set only by the two-argument constructors, after the UI has been built; init() is the only
     * code here that reads it.
     */
    private String function = null;
    private JFileChooser loadFileChooser = null,  saveFileChooser = null;
    // ranges left out of the range cell editor
    private static final Dmm.VTEXDmmRangeEnum[] badRanges = new Dmm.VTEXDmmRangeEnum[]{
        Dmm.VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn,
        Dmm.VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOnce,
        Dmm.VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOff,
    };

    /**
     * Uses the frame that contains the component as the dialog owner.
     */
    public TestPointEditor(Component c) {
        this(JOptionPane.getFrameForComponent(c));
    }

    public TestPointEditor(Component c, String f) {
        this(JOptionPane.getFrameForComponent(c), f);
    }

    /**
     * The super call makes the dialog modal; getBackPane() builds the table and every button
     * before pack() sizes the window to them.
     */
    public TestPointEditor(Frame f) {
        super(f, "Test Point Editor", true);
        setContentPane(getBackPane());
        setResizable(true);
        pack();
        setLocationRelativeTo(f);
    }

    public TestPointEditor(Frame f, String func) {
        // The chained constructor builds and packs the UI first; function is assigned only
        // afterwards, which is safe because only init() reads it.
        this(f);
        function = func;
    }

    /**
     * Requires function to be set by a two-argument constructor. "OHM" on revision B hardware
     * loads the "OHMRevB" defaults; any other combination loads the defaults named by function. On
     * an IOException the trace is printed and cases keeps its previous list.
     */
    public void init() {
        try {
            if (function.equals("OHM") && DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
                cases = VerificationTestCase.loadDefaults("OHMRevB");
            } else {
                cases = VerificationTestCase.loadDefaults(function);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private Container getBackPane() {
        if (backPane == null) {
            // Stacks the table above a separator and the button grid.
            backPane = Box.createVerticalBox();
            backPane.add(getTablePanel());
            backPane.add(new JSeparator());
            backPane.add(getButtonPanel());
        }
        return backPane;
    }

    private JPanel getTablePanel() {
        if (tablePanel == null) {
            tablePanel = new JPanel();
            tablePanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            // Full weights let the scroll pane take any extra space when the dialog is resized.
            gbc.weightx = 1;
            gbc.weighty = 1;
            tablePanel.add(getScrollPane(), gbc);
        }
        return tablePanel;
    }

    private AbstractButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton("Add Test");
            addButton.setPreferredSize(new Dimension(100, 20));
            addButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    addCase();
                }
            });
        }
        return addButton;
    }

    private AbstractButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton("Remove Test");
            removeButton.setPreferredSize(new Dimension(100, 20));
            removeButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    // After removal the row that took the removed one's place is selected, or the
                    // new last row when the last row was removed. For example, removing row 1 of 3
                    // selects row 1 (the old row 2). Removing the only row selects nothing.
                    int activerow = getTable().getSelectedRow();
                    // No row sorter is installed in the shown code, so the selected view row is
                    // also the index into the case list.
                    if (activerow < 0) {
                        return;
                    }
                    if (getCases().size() < 1) {
                        return;
                    }
                    getCases().remove(activerow);
                    getModel().fireTableDataChanged();
                    if (activerow >= getCases().size()) {
                        activerow--;
                    }
                    if (activerow >= 0) {
                        getTable().getSelectionModel().setSelectionInterval(activerow, activerow);
                    }
                }
            });
        }
        return removeButton;
    }

    /**
     * Moves the selected case one place toward the top.
     */
    private AbstractButton getUpButton() {
        if (upButton == null) {
            upButton = new JButton("Move Test Up");
            upButton.setPreferredSize(new Dimension(100, 20));
            upButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    int activerow = getTable().getSelectedRow();
                    // Returns when nothing is selected (-1) or the top row is selected (0).
                    if (activerow <= 0) {
                        return;
                    }
                    if (getCases().size() < 2) {
                        return;
                    }
                    // Example: with [A, B, C] and row 2 selected, C is removed and inserted at 1,
                    // giving [A, C, B], and row 1 is selected.
                    VerificationTestCase vc = getCases().get(activerow);
                    getCases().remove(activerow);
                    getCases().add(activerow - 1, vc);
                    getModel().fireTableDataChanged();
                    // The moved case is selected at its new index, so repeated clicks keep moving
                    // the same test.
                    getTable().getSelectionModel().setSelectionInterval(activerow - 1, activerow - 1);
                }
            });
        }
        return upButton;
    }

    private AbstractButton getDownButton() {
        if (downButton == null) {
            downButton = new JButton("Move Test Down");
            downButton.setPreferredSize(new Dimension(100, 20));
            downButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    int activerow = getTable().getSelectedRow();
                    if (activerow < 0) {
                        return;
                    }
                    if (getCases().size() < 2) {
                        return;
                    }
                    // The last row has nowhere to move down to.
                    if (activerow == getCases().size() - 1) {
                        return;
                    }
                    // Example: with [A, B, C] and row 0 selected, A moves to index 1, giving [B,
                    // A, C], and row 1 becomes selected.
                    VerificationTestCase vc = getCases().get(activerow);
                    getCases().remove(activerow);
                    getCases().add(activerow + 1, vc);
                    getModel().fireTableDataChanged();
                    getTable().getSelectionModel().setSelectionInterval(activerow + 1, activerow + 1);
                }
            });
        }
        return downButton;
    }

    private JFileChooser getLoadFileChooser() {
        if (loadFileChooser == null) {
            loadFileChooser = new JFileChooser();
            loadFileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
        }
        return loadFileChooser;
    }

    private JFileChooser getSaveFileChooser() {
        if (saveFileChooser == null) {
            saveFileChooser = new JFileChooser();
            saveFileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
        }
        return saveFileChooser;
    }

    private AbstractButton getImportButton() {
        if (importButton == null) {
            importButton = new JButton("Import Tests");
            importButton.setPreferredSize(new Dimension(100, 20));
            importButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    try {
                        // Any outcome other than approval, such as cancel or error, ends the
                        // import without changes.
                        if (getLoadFileChooser().showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                            return;
                        }
                        File f = getLoadFileChooser().getSelectedFile();
                        if (f == null) {
                            return;
                        }
                        // Checked before loading so that an unreadable file produces a message
                        // naming its absolute path.
                        if (!f.exists() || !f.canRead()) {
                            JOptionPane.showMessageDialog(TestPointEditor.this, "Unable to read from file: " + f.getAbsolutePath());
                            return;
                        }
                        // Imported cases are appended after the existing ones and do not replace
                        // them.
                        getCases().addAll(VerificationTestCase.loadCSV(f));
                        getModel().fireTableDataChanged();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(TestPointEditor.this, "Unable to import tests: " + ex.getMessage());
                    }
                }
            });
        }
        return importButton;
    }

    private AbstractButton getExportButton() {
        if (exportButton == null) {
            exportButton = new JButton("Export Tests");
            exportButton.setPreferredSize(new Dimension(100, 20));
            exportButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    try {
                        // A null result ends the action without writing anything.
                        File f = MyFileFilter.getFile(getSaveFileChooser(), "", "csv");
                        if (f == null) {
                            return;
                        }
                        // Writes the current list in its table order.
                        VerificationTestCase.saveCSV(f, getCases());
                        getModel().fireTableDataChanged();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(TestPointEditor.this, "Unable to export tests: " + ex.getMessage());
                    }
                }
            });
        }
        return exportButton;
    }

    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            // Three columns of buttons: Add, Up and Import on the first row, Remove, Down and
            // Export on the second, and Done across all three columns on the third.
            buttonPanel = new JPanel(new GridBagLayout());
            buttonPanel.setName("GradientOnlyPanel");
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(4, 4, 4, 4);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            buttonPanel.add(getAddButton(), gbc);
            gbc.gridx++;
            buttonPanel.add(getUpButton(), gbc);
            gbc.gridx++;
            buttonPanel.add(getImportButton(), gbc);
            gbc.gridx = 0;
            gbc.gridy++;
            buttonPanel.add(getRemoveButton(), gbc);
            gbc.gridx++;
            buttonPanel.add(getDownButton(), gbc);
            gbc.gridx++;
            buttonPanel.add(getExportButton(), gbc);
            gbc.gridx = 0;
            gbc.gridy++;
            // Done spans the three button columns.
            gbc.gridwidth = 3;
            buttonPanel.add(getDoneButton(), gbc);
        }
        return buttonPanel;
    }

    private AbstractButton getDoneButton() {
        if (doneButton == null) {
            doneButton = new JButton("Done");
            doneButton.setName("GreenButton");
            doneButton.setPreferredSize(new Dimension(100, 20));
            doneButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    // Hiding the modal dialog returns control to the code that showed it, such as
                    // the launch button's listener.
                    setVisible(false);
                }
            });
        }
        return doneButton;
    }

    /**
     * Opens this dialog; the button is meant to be placed in another window.
     */
    public AbstractButton getLaunchButton() {
        if (launchButton == null) {
            launchButton = new JButton("Edit");
            launchButton.setPreferredSize(new Dimension(50, 20));
            // Starts hidden, so the code that places it must also make it visible.
            launchButton.setVisible(false);
            launchButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    setVisible(true);
                }
            });
        }
        return launchButton;
    }

    public JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane(getTable());
            scrollPane.setMinimumSize(new Dimension(500, 300));
            scrollPane.setPreferredSize(new Dimension(500, 300));
        }
        return scrollPane;
    }

    public JTable getTable() {
        if (table == null) {
            table = new JTable(getModel());
            // One combo box per column is shared by every row's editor and is refilled each time
            // editing starts.
            final JComboBox optBox = new JComboBox();
            final JComboBox rngBox = new JComboBox();
            // The function column offers every value of the function enum.
            table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox(DmmConstants.VTEXDmmFunctionEnum.values())));
            // The option list is rebuilt from the row's current function each time editing starts,
            // so only options valid for that function are offered; the cell's value is selected.
            table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(optBox) {

                private static final long serialVersionUID = -1L;

                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                    optBox.removeAllItems();
                    // Options are looked up from the function currently stored in the edited row,
                    // so a function change made in column 0 affects the next option edit.
                    for (DmmConstants.VTEXDmmFunctionOptionEnum opt : DmmCore.optionsFor(TestPointEditor.this.getCases().get(row).function)) {
                        optBox.addItem(opt);
                    }
                    optBox.setSelectedItem(value);
                    return optBox;
                }
            });
            table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(rngBox) {

                private static final long serialVersionUID = -1L;

                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                    rngBox.removeAllItems();
                    for (Dmm.VTEXDmmRangeEnum rng : DmmCore.rangesFor(TestPointEditor.this.getCases().get(row).function)) {
                        // Ranges listed in badRanges are skipped, which leaves only the ranges
                        // tied to the row's function.
                        if (Arrays.indexOf(badRanges, rng) < 0) {
                            rngBox.addItem(rng);
                        }
                    }
                    rngBox.setSelectedItem(value);
                    return rngBox;
                }
            });
        }
        return table;
    }

    public AbstractTableModel getModel() {
        if (model == null) {
            model = new AbstractTableModel() {

                private static final long serialVersionUID = -1L;
                // The order of these names must match the column indexes used by getValueAt,
                // setValueAt and the cell editors.
                private final String[] columnNames = new String[]{"Function", "Option", "Range", "Magnitude", "Frequency"};

                @Override
                public String getColumnName(int column) {
                    return columnNames[column];
                }

                @Override
                public Class<?> getColumnClass(int column) {
                    switch (column) {
                        case 0:
                            return DmmConstants.VTEXDmmFunctionEnum.class;
                        case 1:
                            return DmmConstants.VTEXDmmFunctionOptionEnum.class;
                        case 2:
                            return Dmm.VTEXDmmRangeEnum.class;
                        // Magnitude and frequency are declared as Double, so JTable edits them
                        // with its number editor, which hands setValueAt a Double; the casts below
                        // rely on this.
                        case 3:
                            return Double.class;
                        case 4:
                            return Double.class;
                        default:
                            // Reached only for a column index outside 0 to 4, and it reads row 0
                            // for that column.
                            return getValueAt(0, column).getClass();
                    }
                }

                public int getColumnCount() {
                    return columnNames.length;
                }

                public int getRowCount() {
                    // Row count follows the live list, so changes to the list appear after a fire
                    // call.
                    return getCases().size();
                }

                public Object getValueAt(int rowIndex, int columnIndex) {
                    switch (columnIndex) {
                        case 0:
                            return getCases().get(rowIndex).function;
                        case 1:
                            return getCases().get(rowIndex).option;
                        case 2:
                            return getCases().get(rowIndex).range;
                        case 3:
                            return getCases().get(rowIndex).magnitude;
                        case 4:
                            return getCases().get(rowIndex).frequency;
                    }
                    // Column indexes outside 0 to 4 yield null.
                    return null;
                }

                @Override
                public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                    // Writes to rows outside the list are ignored, for example if an edit finishes
                    // after its row was removed.
                    if (rowIndex >= getCases().size() || rowIndex < 0) {
                        return;
                    }
                    switch (columnIndex) {
                        case 0:
                            getCases().get(rowIndex).function = (DmmConstants.VTEXDmmFunctionEnum) aValue;
                            break;
                        case 1:
                            getCases().get(rowIndex).option = (DmmConstants.VTEXDmmFunctionOptionEnum) aValue;
                            break;
                        case 2:
                            getCases().get(rowIndex).range = (Dmm.VTEXDmmRangeEnum) aValue;
                            break;
                        case 3:
                            getCases().get(rowIndex).magnitude = (Double) aValue;
                            break;
                        case 4:
                            getCases().get(rowIndex).frequency = (Double) aValue;
                            break;
                    }
                }

                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    // Every cell, including the function column, can be edited.
                    return true;
                }
            };
        }
        return model;
    }

    public List<VerificationTestCase> getCases() {
        if (cases == null) {
            cases = new ArrayList<VerificationTestCase>();
        }
        return cases;
    }

    public void addCase() {
        // Defaults used only when the table is empty: DC volts, external probe off, 100 mV range.
        DmmConstants.VTEXDmmFunctionEnum fe = DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
        DmmConstants.VTEXDmmFunctionOptionEnum fo = DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff;
        Dmm.VTEXDmmRangeEnum range = Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV;
        int index = 0;
        if (getTable().getRowCount() > 0) {
            // With no selection, row 0 is used as the template.
            index = getTable().getSelectedRow();
            if (index < 0) {
                index = 0;
            }
            Object v;
            // Each value is copied only when it has the expected type, so a null cell keeps the
            // default for that column.
            v = getTable().getValueAt(index, 0);
            if (v instanceof DmmConstants.VTEXDmmFunctionEnum) {
                fe = (DmmConstants.VTEXDmmFunctionEnum) v;
            }
            v = getTable().getValueAt(index, 1);
            if (v instanceof DmmConstants.VTEXDmmFunctionOptionEnum) {
                fo = (DmmConstants.VTEXDmmFunctionOptionEnum) v;
            }
            v = getTable().getValueAt(index, 2);
            if (v instanceof Dmm.VTEXDmmRangeEnum) {
                range = (Dmm.VTEXDmmRangeEnum) v;
            }
            // The new case goes directly after its template row. Example: with three rows and row
            // 1 selected, it copies row 1's function, option and range and is inserted at index 2.
            // With no selection it copies row 0 and is inserted at index 1.
            index++;
        }
        // Magnitude and frequency always start at 0.0.
        getCases().add(index, new VerificationTestCase(fe, fo, range, 0.0, 0.0));
        // A full data change clears the table selection, so the new row is selected after it.
        getModel().fireTableDataChanged();
        getTable().getSelectionModel().setSelectionInterval(index, index);
    }
}
