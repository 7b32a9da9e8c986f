package ex.dmm.calibration;

import ex.Sfp;
import ex.SfpPanel;
import ex.dmm.DmmCore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * CalibrationPanel is added to the main GUI, and places all sub-panels used
 * in the Calibration window
 */
	public class CalibrationPanel extends JScrollPane implements SfpPanel {


	public static final long serialVersionUID = -1L;

	private boolean isStarted = false;
	private boolean isVisible = false;

	public Sfp sfpCalls; 	//< SFP interface

	private InstrumentsPanel instPanel = null;
	private CalFunctionsPanel funcPanel = null;
	private ResultsPanel resultsPanel = null;
	private StatusPanel statusPanel = null;
	private CalDataPanel dataPanel = null;
	private TemperaturePanel tempPanel = null;


	private JPanel calPanel = null;

	private boolean running = false;
	private boolean enabled = false;

	/**
	 * CalibrationPanel combines all of the sub-panels used
	 * in the Calibration window to create the panel
	 * 
	 * @param sfp Invokes functions from the Main GUI
	 */
	public CalibrationPanel(Sfp sfp) {
		this.sfpCalls = sfp;
		// Disabled until start finishes initialisation and the panel is visible.
		setEnabled(false);

		getCalPanel().setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.gridheight = 2;

		getCalPanel().add(getFuncPanel(), gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 3;
		gridBagConstraints.gridheight = 2;
		getCalPanel().add(getInstPanel(), gridBagConstraints);

		gridBagConstraints.gridx = 2;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.weighty = 1;
		getCalPanel().add(getDataPanel(), gridBagConstraints);

		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weighty = 0;
		getCalPanel().add(getTempPanel(), gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		getCalPanel().add(getStatusPanel(), gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.weightx = 10;
		gridBagConstraints.weighty = 10;
		gridBagConstraints.gridwidth = 4;
		getCalPanel().add(getResultsPanel(), gridBagConstraints);

		// Panels are built lazily by their getters, so calling them here fixes their layout
		// positions.
		this.getViewport().add(getCalPanel());

	}

	/**
	 * Re-applies the enabled state so the setup panels lock while a run is in progress.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		setEnabled(isEnabled());
	}

	public JPanel getCalPanel() {
		if(calPanel == null) {
			calPanel = new JPanel();
		}
		return calPanel;
	}

	/**
	 * Accesses Instrument Panel
	 * @return InstrumentsPanel
	 */
	public InstrumentsPanel getInstPanel() {
		if(instPanel == null) {
			instPanel = new InstrumentsPanel(this);
		}
		return instPanel;
	}

	/**
	 * Accesses Function Panel
	 */
	public CalFunctionsPanel getFuncPanel() {
		if(funcPanel == null) {
			funcPanel = new CalFunctionsPanel(this);
		}
		return funcPanel;
	}

	/**
	 * Accesses Results Panel
	 */
	public ResultsPanel getResultsPanel() {
		if(resultsPanel == null) {
			resultsPanel = new ResultsPanel(this);
		}
		return resultsPanel;
	}

	/**
	 * Accesses Status Panel
	 */	
	public StatusPanel getStatusPanel() {
		if(statusPanel == null) {
			statusPanel = new StatusPanel(this);
		}
		return statusPanel;
	}

	/**
	 * Accesses Calibration Data Panel
	 */	
	public CalDataPanel getDataPanel() {
		if(dataPanel == null) {
			dataPanel = new CalDataPanel(this);
		}
		return dataPanel;
	}

	/**
	 * Accesses Temperature Panel
	 */
	public TemperaturePanel getTempPanel() {
		if(tempPanel == null) {
			tempPanel = new TemperaturePanel(this);
		}
		return tempPanel;
	}

	/**
	 * Enables or disables all panels created in this class
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		getFuncPanel().setEnabled(enabled && !running);
		getInstPanel().setEnabled(enabled && !running);
		getStatusPanel().setEnabled(enabled);
		getResultsPanel().setEnabled(enabled);
		getDataPanel().setEnabled(enabled && !running);
		getTempPanel().setEnabled(enabled && !running);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Starts Cal Panel Initialization
	 * Also starts Function Panel initialization
	 */
	public void start() {
		isStarted = true;

		try {
			// The callback runs after initialisation and enables the panel only if it is visible
			// by then; an IOException leaves it disabled, with a warning.
			DmmCore.init(sfpCalls, sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
					new Runnable() {
						public void run() {
							getFuncPanel().init();

							if(isVisible)
								setEnabled(true);
						}
					});
		} catch(IOException e) {
			e.printStackTrace();
			sfpCalls.statusWarning("Failed to initialize calibration: " + e.getMessage());
		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Stops calibration panel and disconnects instruments
	 */
	public void stop() {
		isStarted = false;
		getInstPanel().disconnect();
		setEnabled(false);
	}

	/**
	 * Closes calibration panel, saves results, and disconnects instruments
	 */
	public void close() {
		getInstPanel().disconnect();
		getResultsPanel().ensureSaved();
	}

	/**
	 * Enables/disables calibration panel when its visibility changes
	 */
	public void visible(boolean isVisible) {
		// Enabling needs both visibility and a started panel.
		this.isVisible = isVisible;
		setEnabled(isVisible && isStarted);
	}

	public void locked(boolean isLocked) {
	}

}
