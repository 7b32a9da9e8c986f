/*
 * Drives a calibration or verification run of the connected device from one toggle button and a
 * progress bar. Pressing the button checks system uptime, makes sure earlier results are saved and
 * locks the slot. calibrate() then records temperatures and dates, reads the device identity,
 * opens a debug log and calls calibrateNext(). calibrateNext() runs the first pending CalFunction
 * in a CalWorker while a ProgressWorker thread polls its progress; CalWorker.done() removes that
 * function and calls calibrateNext() again until the list is empty, when dates are applied and
 * data saved. Success and error paths end in finished(), which resets the UI, closes the log and
 * unlocks the slot if it was locked.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.dmm.DmmSfp;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Panel for calibration status.  Includes calibration progress and the initiate/abort button.
 * 
 */
public class StatusPanel extends JPanel {
	private static final long serialVersionUID = -1;
	private static final String DISPLAY_GROUP_NAME = "Calibration Status";
	
	/**
	 * Owning panel; it supplies sfpCalls and the function, results, data and temperature panels
	 * read throughout a run.
	 */
	CalibrationPanel parent = null;
	
	Sfp sfpCalls = null;
	
	private JToggleButton calibrateButton = null;
	private JCheckBox fakeCheck = null;
	private JProgressBar calProgress = null;
	
	private DebugLog log = null;
	
	/**
	 * Set only after a successful lock in doInitiate(); finished() clears it and unlocks, so a
	 * tolerated lock failure never leads to an unlock call.
	 */
	private boolean shouldUnlock = false;
	
	/**
	 * Timestamp of the current run, replaced in calibrate(); it feeds both the date constant and
	 * the debug log file name.
	 */
	Calendar calDate = new GregorianCalendar();
	Calendar dueDate = null;
	
	CalConstantArray temperatures = CalConstantArray.temperatureConstants;
	CalConstantArray dates = CalConstantArray.dateConstants;
	
	/**
	 * 30*60*1000 ms, so 30 minutes held as a Date from the epoch, compared directly against the
	 * uptime Date returned by the platform.
	 */
	private static final java.util.Date minUptime = new java.util.Date(30*60*1000);
	
	/**
	 * Set by CalWorker when a function's constants fail verify(); it blocks the final save and
	 * changes the completion message.
	 */
	private boolean toleranceErrors = false;
	/**
	 * Written by CalWorker's background thread in fake runs and read by ProgressWorker, counting 1
	 * to 4.
	 */
	private int fakeProgress = 0;
	
	private String lastSetupStr = "";
	
	/**
	 * Pending functions, fetched lazily; the head is the one currently running and is removed in
	 * CalWorker.done(). calibrate() nulls it so each run re-reads the selection.
	 */
	private List<CalFunction> funcs = null;
	
	public StatusPanel(CalibrationPanel parent) {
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
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		
		// Moves to row 1, leaving row 0 empty; weightx 1.0 lets the progress bar take the
		// horizontal slack while the button keeps its size.
		gbc.gridy++;
		gbc.weightx = 1.0;
		add(getCalProgress(), gbc);
		
		gbc.gridx++;
		gbc.weightx = 0;
		add(getCalibrateButton(), gbc);
	}
	
	/**
	 * Toggle button that starts the selected action or aborts the running one.
	 * @return
	 */
	public JToggleButton getCalibrateButton() {
		if (calibrateButton == null) {
			calibrateButton = new JToggleButton("Initiate");
			calibrateButton.setName("CircleButton");
			calibrateButton.setPreferredSize(new Dimension(50,50));
			calibrateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Selection state after the click: selected means a new run was requested,
					// deselected means the user pressed Abort.
					if (calibrateButton.isSelected()) {
						initiate();

					} else {
						//we are aborting calibration
						abort();
					}
				}
			});
		}
		return calibrateButton;
	}
	
	private void abort() {
		// Asks each pending function to abort; the button text and progress bar are not reset
		// here.
		getCalProgress().setString("Aborting " + parent.getFuncPanel().getAction().toString() + "...");
		try {
			for (CalFunction func : getFuncs()) func.abort();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Uptime is fetched on a worker thread and judged in done() on the Swing thread before
	 * anything is locked.
	 */
	private void initiate() {
		calibrateButton.setText("Abort");
		new SwingWorker<java.util.Date, Void>() {
			@Override
			public java.util.Date doInBackground() throws IOException {
				return PlatformCore.uptime(sfpCalls.getConnectedClient());
			}
			
			@Override
			public void done() {
				try {
					// check time uptime
					java.util.Date uptime = get();
					// Zone offset 0 so the uptime duration reads back as plain fields; for 12 min
					// 5 s, HOUR is 0, MINUTE 12, SECOND 5, shown as 12:05.
					Calendar uptimeCal = new GregorianCalendar(new SimpleTimeZone(0,""));
					Calendar minUptimeCal = new GregorianCalendar(new SimpleTimeZone(0,""));
					uptimeCal.setTime(uptime);
					minUptimeCal.setTime(minUptime);
					
					if (uptime.before(minUptime)) {
						// Only reached when uptime is below 30 minutes, so HOUR*60+MINUTE gives
						// total minutes. OK proceeds; Cancel or closing the dialog ends the run
						// through finished().
						switch (JOptionPane.showConfirmDialog(StatusPanel.this,
								String.format("The ex1200 system has only been powered on for %d:%02d minutes.\n", uptimeCal.get(Calendar.HOUR)*60 + uptimeCal.get(Calendar.MINUTE), uptimeCal.get(Calendar.SECOND)) + 
								String.format("It is recommended to allow at least %d:%02d minutes after power-on before calibrating.\n", minUptimeCal.get(Calendar.HOUR)*60 + minUptimeCal.get(Calendar.MINUTE), minUptimeCal.get(Calendar.SECOND)) + 
								"Continue anyway?",	
								"Uptime too short",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.ERROR_MESSAGE))
						{
							// Cancel, closing the dialog and any other result all fall through to the
							// abort path.
							case JOptionPane.OK_OPTION:
								doInitiate();
								break;	// OK selected
							case JOptionPane.CANCEL_OPTION:
							default: 
								tee("Calibration aborted because uptime is too short.", true);
								finished();
								break;
						}
					} else {
						doInitiate();
					}	
				} catch (InterruptedException e) {
					e.printStackTrace();
					sfpCalls.statusWarning("Interrupted while getting system uptime: " + e.getMessage());
					finished();
				} catch (ExecutionException e) {
					e.printStackTrace();
					sfpCalls.statusWarning("Error while getting system uptime: " + PlatformCore.getMessage(e));
					finished();
				}
			}
		}.execute();
	}
	
	private void doInitiate() {
		new SwingWorker<Void, Void>() {
			private boolean saved;
			
			@Override
			public Void doInBackground() throws IOException {
				// ensureSaved() runs before the lock; if it returns false, done() ends the run,
				// and since the lock may already be held, finished() still unlocks it.
				saved = parent.getResultsPanel().ensureSaved();
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				
				try {
					PlatformCore.lock(client, slot);
					shouldUnlock = true;
				} catch (Client.RetvalException e) {
					// One specific lock return code is tolerated without setting shouldUnlock; any
					// other code is rethrown and reaches done() as an ExecutionException.
					if (e.getRetval() != -1163067352) throw e;
					// this return code is ignored
				}
				return null;
			}
			
			@Override
			public void done() {
				try {
					get();
					if (!saved) {
						tee("Calibration aborted.", true);
						finished();
						return;
					}
					
					// Tells the results panel the action type before calibrate() starts adding
					// rows.
					parent.getResultsPanel().setType(parent.getFuncPanel().getAction());
					calibrate();
				} catch (InterruptedException e) {
					tee("Interrupted: " + e.getMessage(), true);
					finished();
				} catch (ExecutionException e) {
					tee ("Error: " + e.getMessage(), true);
					finished();
				}
			}
		}.execute();
	}

	/**
	 * Progress bar showing the progress of the current action.
	 * @return
	 */
	public JProgressBar getCalProgress() {
		if (calProgress == null) {
			// Initial range 0..10; ProgressWorker replaces the maximum per function.
			calProgress = new JProgressBar(0, 10);
			calProgress.setStringPainted(true);
			calProgress.setIndeterminate(false);
			calProgress.setString("Idle");
		}
		return calProgress;
	}
	
	
	public JCheckBox getFakeCheck() {
		if (fakeCheck == null) {
			fakeCheck = new JCheckBox("Fake Run");
		}
		return fakeCheck;
	}
	
	/**
	 * Shows a message dialog to inform the user what to do during setup. Should be called before triggering each calibration
	 * function.
	 * 
	 * @param setupMsg The message to be shown
	 * @param setupImgPath The path to the image shown
	 */
	public void setupMessage(String setupMsg, String setupImgPath) {
		// Compares references, so only the same String instance as the last one shown skips the
		// dialog; calibrate() resets lastSetupStr to "" at the start of each run.
		if (setupMsg != lastSetupStr) {
			JOptionPane.showMessageDialog(
					this,
					setupMsg,
					"Calibration Setup",
					JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(DefaultSfp.class.getResource(setupImgPath), "Setup Illustration"));
		}
		
		lastSetupStr = setupMsg;
	}
	
	/**
	 *  @see javax.swing.JComponent#setEnabled(boolean)
	 *  Turns off/on all panel functionality by disabling the initiate button.
	 * @param enabled	Setting the enabled state of the panel. True for enabled, false for disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only the button is toggled, so other child components keep their own enabled state.
		getCalibrateButton().setEnabled(enabled);
	}
	
	/**
	 * Shared teardown for completion, errors and cancellation; it re-enables DmmSfp controls,
	 * clears the running state and returns the button to Initiate.
	 */
	private void finished() {
		if (sfpCalls instanceof DmmSfp)
			((DmmSfp)sfpCalls).setEnabled(true);
		parent.setRunning(false);
		sfpCalls.progressFinish();
		getCalibrateButton().setText("Initiate");
		getCalibrateButton().setSelected(false);
		getCalProgress().setIndeterminate(false);
		getCalProgress().setValue(0);
		// Close errors are ignored; the field stays set, and calibrate() nulls it before opening
		// the next log.
		if (log != null)
			try { log.close(); } catch (IOException e) {}

		// The flag is cleared before the unlock worker starts, so a second finished() call does
		// not unlock again.
		if (shouldUnlock) {
			shouldUnlock = false;
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					PlatformCore.unlock(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					return null;
				}
			}.execute();
		}
	}
	
	
	/** Runs the next pending function, or applies dates, saves and finishes once none remain. */
	public void calibrateNext() throws IOException{
		// Repeats through CalWorker.done(): each call runs the current head, and an empty list
		// triggers the closing steps below.
		if (getFuncs().size() > 0) {
			CalFunction func = getFuncs().get(0);
			
			tee("Running " + parent.getFuncPanel().getAction().toString() + ": " + func.describe(), false);
			
			if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration)
				setupMessage(func.getSetupStr(), func.getSetupImage());
			else
				setupMessage(func.getVerifySetupStr(), func.getVerifySetupImage());
			
			// CalWorker does the work and chains to the next function; ProgressWorker is a plain
			// thread that only updates the bar.
			new CalWorker(func).execute();
			
			new ProgressWorker(func).start();
			
		} else {
			
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					
					// Dates reach the device only for a real Calibration with every function
					// selected.
					if (parent.getFuncPanel().allIsSelected() && parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration && !getFakeCheck().isSelected())
						dates.apply(sfpCalls);
					
					// Saving needs the save-done checkbox, no tolerance errors and a real run.
					if (parent.getDataPanel().getSaveDoneCheck().isSelected() && !toleranceErrors && !getFakeCheck().isSelected()) {
						parent.getDataPanel().doSave();
					}
					
					return null;
				}
				
				@Override
				public void done() {
					try {
						get();
						
						String msg = "";
						if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration) {
							if (toleranceErrors)
								msg = " Some values were out of tolerance. Constants not saved.";
							else
								msg = String.format(" Constants saved to slot %d.", (Integer)parent.getDataPanel().getDatasetBox().getSelectedItem());
						}
						tee(parent.getFuncPanel().getAction().toString() + " completed." + msg,false);
						
					} catch (Exception e) {
						Throwable cause = e.getCause();
						if (cause == null) cause = e;
						tee("Error setting calibration date parameters: " + cause.getMessage(), true);
					}
					finished();
				}
			}.execute();
			
		}
	}
	
	/**
	 * Cached for the whole run; getFunctions() may throw IOException, which callers pass on or
	 * report.
	 */
	private List<CalFunction> getFuncs() throws IOException {
		if (funcs == null)
			funcs = parent.getFuncPanel().getFunctions();
		
		return funcs;
	}
	
	
	/**
	 * Writes to the debug log, opening it on first use. Any log failure is swallowed so the
	 * progress bar text is still updated; the error flag does not change the output.
	 */
	public void tee(String message, boolean error) {
		try {
			getDebugLog().writeln(message);
		}
		catch (Exception e) {}
		
		getCalProgress().setString(message);
	}
	
	public DebugLog getDebugLog() throws IOException {
		if (log == null) {
			// Name is action, serial, then year, 1-based month and day, then hour with minute and
			// second padded to two digits, all taken from calDate.
			String logFileName = String.format("%s_%s_%d_%d_%d__%d_%02d_%02d.log",parent.getFuncPanel().getAction().toString(),
																				  parent.getResultsPanel().serial,
																				  calDate.get(Calendar.YEAR),
																				  calDate.get(Calendar.MONTH) + 1,
																				  calDate.get(Calendar.DAY_OF_MONTH),
																				  calDate.get(Calendar.HOUR_OF_DAY),
																				  calDate.get(Calendar.MINUTE),
																				  calDate.get(Calendar.SECOND));
			try {
				log = new DebugLog(logFileName);
			} catch (IOException e) {
				throw new IOException("Failed to open debug log file: " + e.getMessage());	
			}
			// Every log line is also forwarded to the status bar as info.
			log.addListener(new DebugLog.DebugListener() {
				@Override
				public void debugUpdate(String message) {
					sfpCalls.statusInfo(message);
				}
			});
		}
		return log;
	}	
	
	public void calibrate() {
		sfpCalls.progressStart();
		parent.setRunning(true);
		
		CalConstantArray.init();
		funcs = null;
		lastSetupStr = "";
		toleranceErrors = false;
		
		try {
			parent.getTempPanel().recordExternalTemp();
			
			// Temperature limits are skipped for fake runs and SimpleVerify; a tolerance failure
			// reports the item name and its min-max range, then ends the run.
			if (!getFakeCheck().isSelected() && parent.getFuncPanel().getAction() != CalFunctionsPanel.ActionEnum.SimpleVerify)
				temperatures.verify();
		} catch (CalConstant.CalToleranceException e) {
			tee(String.format("%s out of tolerance (%.01f - %.01f)",
					e.constant.getItemNames().get(e.constant.item),
					e.constant.min, e.constant.max), true);
			finished();
			return;
		} catch (Exception e) {
			tee(e.getMessage(), true);
			finished();
			return;
		}
		
		// record the cal date
		try {
			// The due date is one year after the cal date; both go into dates and are written to
			// the device only at the end of calibrateNext().
			calDate = new GregorianCalendar();
			dueDate = new GregorianCalendar();
			dueDate.add(Calendar.YEAR, 1);									
			dates.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
					  DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
					  DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate,
					  0.0, calDate);
			dates.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
					  DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
					  DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate,
					  0.0, dueDate);
		} catch (Exception e) {
			tee("Failed to record cal date: " + e.getMessage(), true);
			finished();
			return;
		}
		
		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws Exception {
				String problem = "";
				
				// Identity fields default to "simulation" and are replaced only in real runs;
				// problem tracks which read was in progress, so a failure names that field.
				parent.getResultsPanel().modelnum = "simulation";
				parent.getResultsPanel().serial   = "simulation";
				parent.getResultsPanel().fwrev    = "simulation";
				parent.getResultsPanel().dmmrev   = "simulation";
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				int chassis = sfpCalls.getChassis();
				
				if (!parent.getStatusPanel().getFakeCheck().isSelected()) {
					
					try {
						problem = "device model number";
						parent.getResultsPanel().modelnum = PlatformCore.getDeviceName(client);
						problem = "device serial number";
						parent.getResultsPanel().serial   = PlatformCore.getSerialNumber(client);
						problem = "device firmware version";
						parent.getResultsPanel().fwrev    = PlatformCore.getFirmwareVersion(client, slot);
						problem = "device hardware version";
						parent.getResultsPanel().dmmrev   = PlatformCore.getModuleVersion(client, slot, chassis);
						
					} catch (Client.RetvalException e) {
						throw new Exception(
								String.format("Error getting %s: %s", problem, Errors.toString(e.getRetval()))
						);
					}
				}
				
				// The log is reopened after the serial is read, so its file name carries the real
				// serial and the new calDate.
				log = null;
				getDebugLog();
				
				// Temperatures are written to the device only for Calibration.
				if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration)
					temperatures.apply(sfpCalls);
				
				return null;
			}
			
			@Override
			public void done() {
				try {
					get();
					tee("Running " + parent.getFuncPanel().getAction().toString(), true);
					
					// add the temperatures after temperatures were successfully applied to device
					if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration)
						parent.getResultsPanel().addRows(temperatures.reportCells(true));
					
					calibrateNext();
				} catch (Exception e) {
					// get() wraps background failures in ExecutionException; the cause carries the
					// useful message.
					Throwable cause = e.getCause();
					if (cause == null) cause = e;
					tee("Calibration failed: " + cause.getMessage(), true);
					finished();
				}
			}
		}.execute();
	}
	
	private class ProgressWorker extends Thread  {
		private CalFunction func;
		
		public ProgressWorker(CalFunction func) {
			this.func = func;
		}
		
		@Override
		public void run() {
			int progress = 0;
			
			// Polls every 500 ms until the function stops running (fake runs keep going) or
			// progress reaches the bar's maximum, which stays 10 until the first invokeLater
			// update.
			while ((getFakeCheck().isSelected() || func.isRunning()) && progress < getCalProgress().getMaximum()) {
				try {
					Thread.sleep(500);
				} 
				catch (InterruptedException e) {}

				progress = getFakeCheck().isSelected() ? 
						fakeProgress :
						func.getProgress();

				final int iter = progress;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The maximum is 4 in fake runs, matching CalWorker's four fake steps;
						// otherwise it is the function's length.
						getCalProgress().setMaximum(getFakeCheck().isSelected() ? 4 : func.getLength());
						getCalProgress().setValue(iter);
					}
				});
			}
		}
	}
	
	/** A Swing worker thread that performs the actions corresponding to 
	 * the current selected action (ie. calibrate or verify). */
	private class CalWorker extends SwingWorker<String[][], Void> {
    	CalFunction func;
		
		public CalWorker(CalFunction func) {
			this.func = func;
		}
		
		@Override
		public String[][] doInBackground() throws Exception {
			String[][] results = null;
			
			// Fake runs only sleep 4 × 500 ms, raising fakeProgress to 4 so the bar still moves.
			if (getFakeCheck().isSelected()) {
				fakeProgress = 0;
				
				for (int i=0; i<4; i++) {
					fakeProgress++;
					Thread.sleep(500);
				}
			}

			switch (parent.getFuncPanel().getAction()) {
				case Calibration:
					if (!getFakeCheck().isSelected())
						func.runCalibration();
					// The report is produced even in fake runs, from whatever the function holds.
					results = func.report();
					
					// An out-of-tolerance result only sets the flag; the remaining functions still
					// run.
					try {
						func.getConstants().verify();
					} catch (CalConstant.CalToleranceException e) {
						toleranceErrors = true;
					}
					break;
					
				case Verification:
				case Verify24:
				case VerifyYear:
				case SimpleVerify:
					// Fake verifications add no result rows.
					if (getFakeCheck().isSelected()) {
						results = new String[0][];
						break;
					}
					VerificationTestCase[] verifications = func.runVerification(); 
					results = new String[verifications.length][];
					for (int i=0; i<verifications.length; i++)
						results[i] = verifications[i].report();
					break;
				default:
					// Any other action shows an error dialog and yields no rows.
					JOptionPane.showMessageDialog(StatusPanel.this, "Invalid Calibration Action",
							"Invalid Calibration Action",JOptionPane.ERROR_MESSAGE);
					results = new String[0][];
			}
			return results;
		}
		
		@Override
		public void done() {
			try {
				parent.getResultsPanel().addRows(get());
				// The head is removed only after its rows are added, then the next function
				// starts; any exception here ends the run through finished().
				getFuncs().remove(0);
				calibrateNext();
			} catch (InterruptedException e) {
				tee("Interrupted while running " + parent.getFuncPanel().getAction().toString() + ": " + e.getMessage(), true);
				finished();
			} catch (ExecutionException e) {
				tee("Error while running " + parent.getFuncPanel().getAction().toString() + ": " + PlatformCore.getMessage(e), true);
				finished();
			} catch (Exception e) {
				tee("Error while running " + parent.getFuncPanel().getAction().toString() + ": " + e.getMessage(), true);
				finished();
			}
			
		}
	}
}
