/*
 * Shows calibration or verification results in a sortable table, with technician and reason fields
 * and Save and Clear buttons, and writes the results to a CSV file. The saved flag records whether
 * rows have been added since the last save or clear. addRows sets it to false, while clear() and a
 * finished doSave set it to true, and ensureSaved uses it to decide whether to ask the user before
 * clearing. The package-private strings hold device and reference-instrument details that other
 * classes assign (InstrumentsPanel sets the IDN and cal fields), and doSave writes them into the
 * file header. setType swaps the column headers to match the chosen action.
 */
package ex.dmm.calibration;

import ex.util.MyFileFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

public class ResultsPanel extends JPanel {

	/**
	 * Generated serial ID
	 */
	private static final long serialVersionUID = -1L;

	// Private Classes
	// ===================================================
	private class WhiteLabel extends JLabel {
		/**
		 * Generated serial ID
		 */
		private static final long serialVersionUID = -1L;
		public WhiteLabel(String text) {
			super(text);
			setName("WhiteText");
		}
	}

	// Static Data
	// ===================================================
	private static final String[] calibrateColumns = {"Function","Option","Item","Range","Minimum","Maximum","Value","Pass/Fail","refCnt","sigCnt","zeroCnt"};
	/**
	 * Shared by all four verification actions in setType.
	 */
	private static final String[] verifyColumns = VerificationTestCase.reportHead();

	// Private Data
	// ===================================================
	private CalibrationPanel parent;

	/**
	 * Starts as true so an empty table never triggers the unsaved-results prompt.
	 */
	private boolean saved = true;

	private JScrollPane scrollPane = null;
	private JTable table = null;
	private DefaultTableModel model = null;

	private JPanel buttonPanel = null;
	private JButton saveButton = null;
	private JButton clearButton = null;

	private JFileChooser fileChooser = null;
	private JTextField techName = null;
	private JTextField reason = null;

	/**
	 * Each starts as an empty string and is written into the CSV header as it is.
	 */
	String modelnum = "";
	String serial = "";
	String fwrev = "";
	String dmmrev = "";
	String calIDN = "";
	String dmmIDN = "";
	String arbIDN = "";
	String calCal = "";
	String dmmCal = "";
	String arbCal = "";


	// Constructor/Initializers
	// =======================
	public ResultsPanel(CalibrationPanel parent) {

		this.parent = parent;

		setLayout(new GridBagLayout());
		setMinimumSize(new Dimension(100,725));
		setName("BluePanel");

		//Get layout constraints
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(8,8,4,8);
		c.gridwidth = 1;
		c.gridheight = 1;

		c.gridy = 0;
		c.gridx = 0;
		c.weightx=0.0;
		add(new WhiteLabel("Technician"),c);
		c.gridx=1;
		c.weightx=1.0;
		add(getTechName(),c);

		c.gridx = 0; c.gridy = 1;
		c.weightx=0.0;
		c.insets.top = 4;
		add(new WhiteLabel("Reason"),c);
		c.gridx=1;
		c.weightx=1.0;
		add(getReason(),c);

		// The table spans rows 2 and 3 across columns 0 and 1, and its weight of 10 lets it take
		// most of the extra space.
		c.gridheight = 2;
		c.gridwidth = 2;
		c.gridy = 2;
		c.gridx = 0;
		c.weightx = 10;
		c.weighty = 10;
		c.insets.bottom = 8;
		add(getScrollPane(),c);

	    // The button column sits in column 2 and spans rows 0 to 3, beside the text fields and the
	    // table.
	    c.gridheight = 4;
	    c.gridwidth = 2;
	    c.gridy = 0;
	    c.gridx = 2;
	    c.weightx = 0.0;
	    c.insets = new Insets(0,0,0,0);
	    add(getButtonPanel(),c);

	}

	public JPanel getButtonPanel() {
		if ( buttonPanel == null ) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			buttonPanel.setName("BlackPanel");
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(8,8,8,8);
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridx = 0; c.gridy = 0;
			buttonPanel.add(getSaveButton(),c);
			c.gridy = 1;
			buttonPanel.add(getClearButton(),c);
		}
		return buttonPanel;
	}

	public JTextField getTechName() {
		if ( techName == null ) {
			techName = new JTextField();
		}
		return techName;
	}

	public JTextField getReason() {
		if ( reason == null ) {
			reason = new JTextField();
		}
		return reason;
	}

	public JScrollPane getScrollPane() {
		if ( scrollPane == null ) {
			scrollPane = new JScrollPane(getTable());
			scrollPane.setPreferredSize(new Dimension(675,100));
			// An alpha of 0 makes the viewport background fully transparent.
			scrollPane.getViewport().setBackground(new Color(0,0,0,0));
		}
		return scrollPane;
	}

	public JTable getTable() {
		if ( table == null ) {
			table = new JTable(getModel());
			// Sorting reorders only the view, so doSave still writes rows in model order.
			table.setAutoCreateRowSorter(true);
		}
		return table;
	}

	public DefaultTableModel getModel() {
		if ( model == null ) {
			// Starts with the calibration headers and no rows until setType changes the columns.
			model = new DefaultTableModel(calibrateColumns,0);
		}
		return model;
	}

	public JButton getSaveButton() {
		if ( saveButton == null ) {
			saveButton = new JButton();
			saveButton.setText("Save");
			saveButton.setMaximumSize(new Dimension(50,1000));
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});
		}
		return saveButton;
	}


	public JButton getClearButton() {
		if ( clearButton == null ) {
			clearButton = new JButton();
			clearButton.setText("Clear");
			clearButton.setMaximumSize(new Dimension(50,1000));
			clearButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// When ensureSaved returns true it has already cleared the table.
					if ( ensureSaved() )
						clear();
				}
			});
		}
		return clearButton;
	}

	/**
	 * Returns true only after the table is cleared. If the results are unsaved the user is asked
	 * first: Yes saves and clears only if the save finished, No discards, and Cancel returns false
	 * and keeps the rows.
	 */
	public boolean ensureSaved() {
		if ( !saved ) {
			switch ( JOptionPane.showConfirmDialog(this, "The current calibration results are unsaved. Would you like to save them now?", "Calibration Setup",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) ) {
			// Any other result, such as closing the dialog, is treated like Cancel.
			default:
			case JOptionPane.CANCEL_OPTION:
				return false;
			case JOptionPane.YES_OPTION:
				save();
				if ( saved ) {
					clear();
					return true;
				} else
					return false;
			case JOptionPane.NO_OPTION:
				clear();
				return true;
			}
		}
		clear();
		return true;
	}

	private void clear() {
		saved = true;
		// The row vector is emptied directly, so the event has to be fired by hand for the table
		// to repaint. The columns are kept.
		getModel().getDataVector().clear();
		getModel().fireTableDataChanged();
	}

	/**
	 * Pops up a dialog to ensure that the passed in JTextComponent (JTextField/JTextArea)
	 * contains text. If it does not contain text, the dialog is repeatedly opened until
	 * the user enters text or cancels the dialog.
	 * @param field The JTextComponent which must contain text
	 * @param msg The message to display in the dialog
	 * @return true if text was entered into the field, false if the dialog was cancelled
	 * @exception NullPointerException if the passed in JTextComponent is null
	 */
	private boolean ensureField(JTextComponent field,String msg) {
		// Whitespace counts as text. An empty entry leaves the field empty and asks again, while a
		// cancelled dialog returns null and ends the loop with false.
		while ( field.getText().length() < 1 ) {
			String name = JOptionPane.showInputDialog(this,msg,"Save Results",JOptionPane.QUESTION_MESSAGE);
			if ( name == null )
				return false;
			field.setText(name);
		}
		return true;
	}
	/**
	 * Ensures that a technician name has been entered. See {@link #ensureField}
	 * @return true if the technician name has been entered, false if the dialog was cancelled
	 */
	private boolean ensureName() {
		return ensureField(getTechName(),"Enter a technician name");
	}
	/**
	 * Ensures that a calibration reason has been entered. See {@link #ensureField}
	 * @return true if a reason has been entered, false if the dialog was cancelled
	 */
	private boolean ensureReason() {
		return ensureField(getReason(),"Enter a reason");
	}

	// Saving
	// ======

	/**
	 * Brings up a file dialog and saves the results of the calibration
	 */
	private void save() {
		// Because of short-circuiting, the reason is asked for only after a technician name has
		// been given.
		if ( ensureName() && ensureReason() ) {
						
			parent.sfpCalls.statusInfo("Saving calibration results..");

			parent.sfpCalls.progressStart();
			

			// Builds a default name from the action, the serial number and the calibration date.
			// The month has 1 added because Calendar months start at 0, and the hour, minute and
			// second follow a double underscore, with minute and second padded to two digits.
			String def = String.format("%s_%s_%d_%d_%d__%d_%02d_%02d.csv",
					parent.getFuncPanel().getAction().toString(),
					parent.getResultsPanel().serial,
					parent.getStatusPanel().calDate.get(GregorianCalendar.YEAR),
					parent.getStatusPanel().calDate.get(GregorianCalendar.MONTH)+1,
					parent.getStatusPanel().calDate.get(GregorianCalendar.DAY_OF_MONTH),
					// Hour, minute and second
					parent.getStatusPanel().calDate.get(GregorianCalendar.HOUR_OF_DAY),
					parent.getStatusPanel().calDate.get(GregorianCalendar.MINUTE),
					parent.getStatusPanel().calDate.get(GregorianCalendar.SECOND));
			getFileChooser().setSelectedFile(new File(String.format(def)));
			boolean close = false;
			File file = null;

			while ( !close ) {
				// A cancelled chooser ends the progress display and returns with saved left as it
				// was.
				if ( getFileChooser().showSaveDialog(null) != JFileChooser.APPROVE_OPTION ) {
					// The file dialog was cancelled
					parent.sfpCalls.progressFinish();
					return;
				}

				file = getFileChooser().getSelectedFile();
				
				// Adds the .csv extension only when the chosen name has none.
				if ( null == MyFileFilter.getExtension(file) )
					file = new File(file.getPath()+".csv");

				if ( file.exists() ) {
					// The plain confirm dialog also returns CLOSED_OPTION, which cancels like Cancel.
					switch ( JOptionPane.showConfirmDialog(this, String.format("File '%s' exists. Overwrite it?",file.getName())) ) {
					case JOptionPane.YES_OPTION:
					// Yes, and any result not listed here, accepts the file and ends the loop,
					// while No clears the file and shows the chooser again.
					default:
						close = true;
						break;
					case JOptionPane.NO_OPTION:
						file = null;
						close = false;
						break;
					case JOptionPane.CLOSED_OPTION:
					case JOptionPane.CANCEL_OPTION:
						parent.sfpCalls.progressFinish();
						return;
					}
				} else
					close = true;
			}

			try {
				// doSave sets saved only after the writer has closed, so any exception leaves it
				// false and ensureSaved's Yes path returns false.
				doSave(file);
				if ( saved )
					parent.sfpCalls.statusInfo("Calibration results saved.");
				else
					parent.sfpCalls.statusInfo("Save aborted.");
			} catch (InterruptedException e) {
				parent.sfpCalls.statusWarning("Interrupted while saving results: "+e.getMessage());
			} catch (Exception e) {
				parent.sfpCalls.statusWarning("Error while saving results: "+e.getMessage());
			}

			// Reached after both success and caught errors, so the progress display always ends
			// here.
			parent.sfpCalls.progressFinish();
		}
	}

	/**
	 * Writes the header blocks in a fixed order: technician and reason, date, application, device
	 * details, reference instruments, then the table and, for Verification only, a constants
	 * report.
	 */
	private void doSave(File file) throws Exception {

		// Create a new file
		if ( !file.exists() )
			file.createNewFile();

		// Rejects a directory or a read-only file before the stream is opened.
		if ( !file.isFile() || !file.canWrite() )
			throw new Exception("Cannot write to file");

		// Create the output stream writer
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"ISO-8859-1"));

		// Generate the header
		writer.write(String.format("Technician, %s\n",getTechName().getText()));
		writer.write(String.format("Reason, %s\n",getReason().getText()));
		// The hour uses %2d, so it is padded with a space rather than a zero.
		writer.write(String.format("Date, %d-%d-%d %2d:%02d:%02d\n\n",
				parent.getStatusPanel().calDate.get(GregorianCalendar.YEAR),
				parent.getStatusPanel().calDate.get(GregorianCalendar.MONTH)+1,
				parent.getStatusPanel().calDate.get(GregorianCalendar.DAY_OF_MONTH),
				// Hour, minute and second
				parent.getStatusPanel().calDate.get(GregorianCalendar.HOUR_OF_DAY),
				parent.getStatusPanel().calDate.get(GregorianCalendar.MINUTE),
				parent.getStatusPanel().calDate.get(GregorianCalendar.SECOND)));

		writer.write(String.format("Application, %s\n",parent.sfpCalls.getTitle()));
		writer.write(String.format("Application Version, %s\n\n",parent.sfpCalls.getVersion()));

		writer.write(String.format("Model Number, %s\n",modelnum));
		writer.write(String.format("Serial Number, %s\n",serial));
		writer.write(String.format("Firmware Version, %s\n",fwrev));
		writer.write(String.format("Device Hardware, %s\n\n",dmmrev));

		writer.write("Reference Instruments\n");
		writer.write(", Manufacturer, Model, Serial, Revision, Calibration Information\n");
		// Each IDN string is written without quotes, so any commas inside it become separate CSV
		// cells under the column headings above.
		writer.write(String.format("Calibrator, %s, %s\n",calIDN,calCal));
		writer.write(String.format("DMM, %s, %s\n",dmmIDN,dmmCal));
		writer.write(String.format("Function Generator, %s, %s\n",arbIDN,arbCal));

		writer.write("\n\n");

		// Generate the column headers
		for ( int i=0; i<getModel().getColumnCount(); i++ )
			writer.write(getModel().getColumnName(i)+", ");
		// Each heading, and each cell below, is followed by ", ", so every line ends with a
		// trailing separator.
		writer.write("\n");

		// Generate the column data
		Vector<?> rows = getModel().getDataVector();
		for ( int i=0; i<rows.size(); i++ ) {
			for ( int j=0; j<((Vector<?>)rows.get(i)).size(); j++ ) {
				writer.write(((Vector<?>)rows.get(i)).get(j).toString().trim()+", ");
			}
			writer.write("\n");
		}
		
		// Only the Verification action adds the constants report. If reading the constants fails,
		// a warning is shown and the report is still written.
		if ( parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Verification ) {
			CalConstantArray.init();
			CalConstantArray array = CalConstantArray.getAllConstants();

			try {
				array.get(parent.sfpCalls);
			} catch (Exception e) {
				parent.sfpCalls.statusWarning("Failed to get all cal constants: "+e.getMessage());
			}

			String msg = array.report(false);
			writer.write("\n");
			writer.write(msg);

		}

		// Close the stream
		writer.close();
		// Set only after close() returns, so a failed write leaves the results marked unsaved.
		saved = true;
	}


	private JFileChooser getFileChooser() {
		if ( fileChooser == null ) {
			fileChooser = new JFileChooser();
			// Adds the CSV filter to the chooser's list of filters and keeps it for later saves,
			// since the chooser is cached.
			fileChooser.addChoosableFileFilter(new MyFileFilter("csv","CSV files"));
		}
		return fileChooser;

	}

	/**
	 * Appends every row and scrolls to the last one. Only a non-empty batch marks the results
	 * unsaved.
	 */
	public void addRows(String[][] rows) throws Exception {
		for ( String[] row: rows )
			getModel().addRow(row);
		// Scroll to the last row
		getTable().scrollRectToVisible(getTable().getCellRect(getModel().getRowCount()-1, 0, true));
		if ( rows.length > 0 )
			saved = false;
	}

	/**
	 * Changes the columns that are displayed based on the type
	 * @param type the action whose columns are shown
	 */
	public void setType(CalFunctionsPanel.ActionEnum type) {
		// setColumnIdentifiers pads or cuts the existing rows to the new column count. Actions not
		// listed here get no columns.
		switch ( type ) {
		case Calibration:
			getModel().setColumnIdentifiers(calibrateColumns);
			break;
		case SimpleVerify:
		case Verification:
		case Verify24:
		case VerifyYear:
			getModel().setColumnIdentifiers(verifyColumns);
			break;
		default:
			getModel().setColumnIdentifiers(new String[0]);
			break;
		}
	}

	/**
	 * Enables or disables the table, the buttons and the text fields
	 */
	public void setEnabled(boolean b) {
		// Disables the inputs along with the table and both buttons, so no save or clear can start
		// while they are off.
		getTable().setEnabled(b);
		getSaveButton().setEnabled(b);
		getClearButton().setEnabled(b);
		getTechName().setEnabled(b);
		getReason().setEnabled(b);
	}
}
