/*
 * Lays out three reference instruments (calibrator, DMM and function generator) in grid rows under
 * a header, with one toggle button below them that connects or disconnects all three. When any
 * host field loses focus, its text is copied into the other host fields that are still empty, and
 * discovery then runs on a SwingWorker; the Runnables that discovery returns are run in done().
 * Connecting also runs on a SwingWorker. On success it copies each instrument's status text and
 * calInfo into the parent's results panel, and on failure it calls disconnect(). The instruments
 * are built lazily from parent.sfpCalls, so parent must be set before any getter runs.
 */
package ex.dmm.calibration;

import ex.swing.TitledBorder;
import ex.util.vxi11Instruments.Instrument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

public class InstrumentsPanel extends JPanel {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = -1L;

	// Static Constants
	private static final String DISPLAY_GROUP_NAME="Reference Instruments";
	/**
	 * Used for both the minimum and the maximum size, which fixes the panel at 400 by 275.
	 */
	private static final int width = 400;
	private static final int height = 275;

	// Private Data
	// ===================================================
	private Instrument calibrator = null;
	private Instrument dmm = null;
	private Instrument arb = null;

	private JToggleButton connectButton;
	private JButton discoverButton;

	private CalibrationPanel parent;

	/**
	 * Each getter creates its instrument on first use, so this can be called before the
	 * constructor has added the rows.
	 */
	public void setUsed(boolean calibratorUsed, boolean dmmUsed, boolean arbUsed) {
		getCalibrator().setUsed(calibratorUsed);
		getDmm().setUsed(dmmUsed);
		getArb().setUsed(arbUsed);
	}

	public InstrumentsPanel(CalibrationPanel parent) {

		// Must come first, because the instrument getters called below read parent.sfpCalls.
		this.parent = parent;

		setLayout(new GridBagLayout());
		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		setMinimumSize(new Dimension(width, height));
		setMaximumSize(new Dimension(width, height));
		setName("GradientPanel");

		//Get layout constraints
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4,4,4,4);
		c.gridwidth = 1;
		c.gridheight = 1;

		//Add the header
		c.gridy = 0; // Row 1
		// Column 0 of the header row is left empty, and the two headings sit over columns 1 and 2.
		c.gridx = 1; // Column 1
		add(new JLabel("Hostname"),c);
		c.gridx = 2; // Column 2
		add(new JLabel("Device"),c);

		//Add the instruments
		getCalibrator().addInRow(this, 1); // Starting on the 2nd row
		getDmm().addInRow(this, 2); // Starting on the 3rd row
		getArb().addInRow(this, 3); // Starting on the 4th row

		//Add focus listeners to the hosts
		getCalibrator().getHost().addFocusListener(getHostPropListener());
		// The getter caches its listener, so all three host fields share one instance.
		getDmm().getHost().addFocusListener(getHostPropListener());
		getArb().getHost().addFocusListener(getHostPropListener());

		//Add the buttons
		c.gridx = 0; // Column 1
		// Row 4 lies below the three instrument rows (1 to 3), and a gridwidth of 4 spreads the
		// button across them.
		c.gridy = 4; // Row 5
		c.gridwidth = 4;
		add(getConnectButton(),c);
	}

	private FocusListener hostPropListener = null;
	private FocusListener getHostPropListener() {
		if ( hostPropListener == null ) {
			hostPropListener = new FocusListener() {
				public void focusGained(FocusEvent arg0) {
					// Do nothing
				}
				// Fills only the empty host fields from the field that lost focus. For example,
				// typing a host into the calibrator field leaves the same text in the DMM and
				// function generator fields if they were blank. Discovery runs on every focus
				// loss, even when nothing changed.
				public void focusLost(FocusEvent arg0) {
					Component comp = arg0.getComponent();
					if ( comp instanceof JTextField ) {
						if ( getCalibrator().getHost().getText().length() == 0 )
							getCalibrator().getHost().setText(((JTextField)comp).getText());
						if ( getDmm().getHost().getText().length() == 0 )
							getDmm().getHost().setText(((JTextField)comp).getText());
						if ( getArb().getHost().getText().length() == 0 )
							getArb().getHost().setText(((JTextField)comp).getText());
						discover();
					}
				}
			};
		}
		return hostPropListener;
	}

	public Instrument getCalibrator() {
		if ( calibrator == null ) {
			// Built lazily from the parent's sfpCalls, and the same pattern is used for the DMM
			// and function generator.
			calibrator = new Instrument(parent.sfpCalls,Instrument.Type.InstrumentTypeCalibrator);
		}
		return calibrator;
	}
	public Instrument getDmm() {
		if ( dmm == null ) {
			dmm = new Instrument(parent.sfpCalls,Instrument.Type.InstrumentTypeDmm);
		}
		return dmm;
	}
	public Instrument getArb() {
		if ( arb == null ) {
			arb = new Instrument(parent.sfpCalls,Instrument.Type.InstrumentTypeFuncGen);
		}
		return arb;
	}

	public JToggleButton getConnectButton() {
		if ( connectButton == null ) {
			connectButton = new JToggleButton("Connect");
			connectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// By the time the action fires, the toggle already holds its new state, so
					// selected means the user asked to connect.
					if ( getConnectButton().isSelected() )
						connect();
					else
						disconnect();
				}
			});
		}
		return connectButton;
	}

	/**
	 * Discovers the help instruments in a background thread.
	 * @see Instrument#discoverDevices(java.util.Map)
	 */
	private void discover() {
		// Discovery calls run off the event thread, and the Runnables they return are run in
		// done() in calibrator, DMM, function generator order.
		new SwingWorker<List<Runnable>,Void>() {
			@Override
			protected List<Runnable> doInBackground() throws Exception {
				List<Runnable> runs = new ArrayList<Runnable>();
				// The same map instance is passed to all three discovery calls in turn.
				Map<String,Map<String, ?>> shared = new HashMap<String,Map<String, ?>>();
				runs.add(getCalibrator().discoverDevices(shared));
				runs.add(getDmm().discoverDevices(shared));
				runs.add(getArb().discoverDevices(shared));
				return runs;
			}
			@Override
			protected void done() {
				try {
					// Null entries are skipped. If discovery threw, get() throws
					// ExecutionException, which is caught below, so no Runnable runs.
					for ( Runnable delayed : get() )
						if ( delayed != null )
							delayed.run();
				} catch (InterruptedException e) {
					// This should not happen
				} catch (ExecutionException e) {
					// This should not happen
				}
			}
		}.execute();
	}

	public void connect() {
		
		// Change the button
		getConnectButton().setText("Connecting...");
		// The button and the instrument fields stay disabled until done() either restores the
		// button or calls disconnect().
		getConnectButton().setEnabled(false);
		getCalibrator().setEnabled(false);
		getDmm().setEnabled(false);
		getArb().setEnabled(false);
		parent.sfpCalls.progressStart();

		// Connect in the background
		new SwingWorker<Void,Void>() {
			@Override
			public Void doInBackground() throws Exception {
				// Connects run one after another. If one throws, the later ones are not attempted,
				// and done() sees an ExecutionException and disconnects all three.
				getCalibrator().connect();
				getDmm().connect();
				getArb().connect();
				return null;
			}
			@Override
			public void done() {
				try {
					get();
				
					// Record the instrument identities in the results
					parent.getResultsPanel().calIDN = getCalibrator().getStatus().getText().trim();
					parent.getResultsPanel().dmmIDN = getDmm().getStatus().getText().trim();
					parent.getResultsPanel().arbIDN = getArb().getStatus().getText().trim();
					parent.getResultsPanel().calCal = getCalibrator().calInfo;
					parent.getResultsPanel().dmmCal = getDmm().calInfo;
					parent.getResultsPanel().arbCal = getArb().calInfo;
					parent.sfpCalls.progressFinish();
					// If restoring the button fails, the connection is dropped and the error is
					// shown as a warning.
					try {
						getConnectButton().setText("Disconnect");
						getConnectButton().setEnabled(true);
					} catch (Exception e) {
						disconnect();
						parent.sfpCalls.statusWarning(e.toString());
					}
				} catch (InterruptedException e) {
					Throwable cause = e.getCause();
					String msg;
					if ( cause != null && cause.getMessage() != null )
						msg = cause.getMessage();
					else
						msg = e.getMessage();
					parent.sfpCalls.statusWarning("Interrupted while connecting to helper instruments: "+msg);
					disconnect();
				} catch (ExecutionException e) {
					// Prefers the message of the underlying exception thrown in doInBackground and
					// falls back to the wrapper's own message.
					Throwable cause = e.getCause();
					String msg;
					if ( cause != null && cause.getMessage() != null )
						msg = cause.getMessage();
					else
						msg = e.getMessage();
					parent.sfpCalls.statusWarning("Failed to connect to helper instruments: "+msg);
					disconnect();
				}
			}
		}.execute();

	}

	public void disconnect() {
		// Change the button
		getConnectButton().setText("Connect");
		// Clears the toggle so the next click connects again, which the failure paths in connect()
		// need because the button is still selected there.
		getConnectButton().setSelected(false);
		getConnectButton().setEnabled(true);
		// Disconnect the instruments
		getCalibrator().disconnect();
		getDmm().disconnect();
		getArb().disconnect();
		// Close the progress monitor if open
		parent.sfpCalls.progressFinish();
	}

	/**
	 * The connect button always follows b, but the instrument fields change only while not
	 * connected, so they stay locked during a connection.
	 */
	public void setEnabled(boolean b) {
		getConnectButton().setEnabled(b);
		if ( !getConnectButton().isSelected() ) {
			getCalibrator().setEnabled(b);
			getDmm().setEnabled(b);
			getArb().setEnabled(b);
		}
	}


}
