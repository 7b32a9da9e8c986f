package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.spec.Platform;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Digital multimeter control panel class.
 */
public class ControlPanel extends JScrollPane implements SfpPanel {
	public static final long serialVersionUID = -1L;

	/**
	 * Event wait timeout of the monitor, seconds part.
	 * @see #startMonitorThread()
	 */
	private static int MONITOR_TIMEOUT_SEC = 3;

	/**
	 * Event wait timeout of the monitor, nanoseconds part.
	 * @see #MONITOR_TIMEOUT_SEC
	 */
	private static int MONITOR_TIMEOUT_NSEC = 0;

	/**
	 * Monitor task repetition period, in ms.
	 * @see #startMonitorTask()
	 */
	private static int MONITOR_TASK_PERIOD = 4000;

	/**
	 * Event mask for the monitor's eventWait command.
	 * @see #monitorThread
	 */
	private static int NEW_MEASUREMENT_EVENT_MASK = 32;

	/** Helper class for managed state tracking. */
	static class SettingsChangedFlags {
		/** Indicates that status was changed. */
		public boolean status = true;
		/** Indicates that basic group of settings was changed. */
		public boolean basic = true;
		/** Indicates that advanced group of settings was changed. */
		public boolean advanced = true;
		/** Indicates that modal group of settings was changed. */
		public boolean modal = true;
		/** Indicates that trigger group of settings was changed. */
		public boolean trigger = true;
	};

	/** Panel is started. */
	private boolean isStarted = false;

	/** Panel is visible. */
	private boolean isVisible = false;

	/** A reference to the plug-in platform (SFP) interface. */
	private Sfp sfpCalls = null;

	/**
	 * Task scheduler for peridically running some DMM operations.
	 * @see #startMonitorTask()
	 */
	private Timer timer = null;

	/**
	 * Client for the monitor thread.
	 * @see #startMonitorThread()
	 */
	private Client monitorClient = null;

	/**
	 * Monitor thread object.
	 * @see #startMonitorThread()
	 */
	private Thread monitorThread = null;

	/**
	 * Monitor task object.
	 * @see #startMonitorTask()
	 */
	private TimerTask monitorTask = null;

	/** Measurement panel containing multi-line display and temperature readout. */
	private MeasurementPanel measurePanel = null;

	/** System button panel. */
	private SystemButtonPanel systemButtonPanel = null;

	/** DMM reading panel. Displays DMM readings buffer. */
	private ReadingPanel readingPanel = null;

	/** Basic settings panel. */
	private BasicSettingsPanel basicSettingsPanel = null;

	/** Advanced settings panel. */
	private AdvancedSettingsPanel advancedSettingsPanel = null;

	/** Trigger settings panel. */
	private TriggerSettingsPanel triggerSettingsPanel = null;

	/**
	 * Modal settings panel. Contains function-specific settings,
	 * vary depending on selected function in Basic Settings panel.
	 */
	private ModalSettingsPanel modalSettingsPanel = null;

	/** DMM control button panel. */
	private ButtonPanel buttonPanel = null;

	/** Root panel for all the controls and measurements. */
	private JPanel controlPanel = null;

	/**
	 * Panel constructor.
	 * @param sfp reference to the plug-in platform interface
	 */
	public ControlPanel(Sfp sfp) {
		sfpCalls = sfp;
		// Sub-panels are created before the layout is built. Creating the basic settings panel
		// also creates the modal panel and registers it as that panel's function-change listener.
		getSubPanels();
		this.getViewport().add(getControlPanel());
	}

	/** Instantiate all subpanels. */
	private void getSubPanels() {
		getMeasurementPanel();
		getBasicSettingsPanel();
		getAdvancedSettingsPanel();
		getTriggerSettingsPanel();
		getReadingPanel();
	}

	/**
	 * Returns a measurement panel.
	 * @see #measurePanel
	 * @return an instance of MeasurementPanel
	 */
	private MeasurementPanel getMeasurementPanel() {
		if (measurePanel == null)
			measurePanel = new MeasurementPanel(sfpCalls);
		return measurePanel;
	}

	/**
	 * Returns a system button panel.
	 * @see #systemButtonPanel
	 * @return an instance of SystemButtonPanel
	 */
	private SystemButtonPanel getSystemButtonPanel() {
		if (systemButtonPanel == null)
			systemButtonPanel= new SystemButtonPanel(sfpCalls, this);
		return systemButtonPanel;
	}

	/**
	 * Returns a reading panel.
	 * @see #readingPanel
	 * @return an instance of ReadingPanel
	 */
	private ReadingPanel getReadingPanel() {
		if (readingPanel == null)
			readingPanel = new ReadingPanel(sfpCalls);
		return readingPanel;
	}

	/**
	 * Returns a basic settings panel.
	 * @see #basicSettingsPanel
	 * @return an instance of BasicSettingsPanel
	 */
	private BasicSettingsPanel getBasicSettingsPanel() {
		if (basicSettingsPanel == null) {
			basicSettingsPanel = new BasicSettingsPanel(sfpCalls);
			// The modal panel is created here before the listener is registered. Later calls to
			// getModalSettingsPanel() return this same instance, so the panel laid out is the one
			// that hears function changes.
			basicSettingsPanel.addFunctionChangeListener(getModalSettingsPanel());
		}
		return basicSettingsPanel;
	}

	/**
	 * Returns an advanced settings panel.
	 * @see #advancedSettingsPanel
	 * @return an instance of AdvancedSettingsPanel
	 */
	private AdvancedSettingsPanel getAdvancedSettingsPanel() {
		if (advancedSettingsPanel == null)
			advancedSettingsPanel = new AdvancedSettingsPanel(sfpCalls);
		return advancedSettingsPanel;
	}

	/**
	 * Returns a trigger settings panel.
	 * @see #triggerSettingsPanel
	 * @return an instance of TriggerSettingsPanel
	 */
	private TriggerSettingsPanel getTriggerSettingsPanel() {
		if (triggerSettingsPanel == null)
			triggerSettingsPanel = new TriggerSettingsPanel(sfpCalls);
		return triggerSettingsPanel;
	}

	/**
	 * Returns a modal settings panel.
	 * @see #modalSettingsPanel
	 * @return an instance of ModalSettingsPanel
	 */
	private ModalSettingsPanel getModalSettingsPanel() {
		if (modalSettingsPanel == null)
			modalSettingsPanel = new ModalSettingsPanel(sfpCalls);
		return modalSettingsPanel;
	}

	/**
	 * Returns a button panel.
	 * @see #buttonPanel
	 * @return an instance of ButtonPanel
	 */
	private ButtonPanel getButtonPanel() {
		if (buttonPanel == null)
			buttonPanel= new ButtonPanel(sfpCalls, this);
		return buttonPanel;
	}

	/**
	 * Creates the root panel for all the controls and measurements.
	 * @see #controlPanel
	 * @return an instance of JPanel
	 */
	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4,0,0,0);
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.gridheight = 1;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			// Row 0 holds the measurement display across columns 0-1 and the system buttons in
			// column 2. No vertical weight is set until the reading panel.
			controlPanel.add(getMeasurementPanel(), c);
			c.gridwidth = 1;
			c.gridx = 2;
			c.insets = new Insets(4,4,4,4);
			controlPanel.add(getSystemButtonPanel(), c);
			c.gridy = 1;
			c.gridheight = 3;
			// The button panel occupies column 2 over rows 1-3.
			controlPanel.add(getButtonPanel(), c);
			c.gridx = 0;
			c.gridheight = 2;
			// Column 0: basic settings fill rows 1-2 and modal settings fill row 3. Column 1:
			// trigger settings fill row 1 and advanced settings fill rows 2-3.
			controlPanel.add(getBasicSettingsPanel(), c);
			c.gridx = 1;
			c.gridheight = 1;
			controlPanel.add(getTriggerSettingsPanel(), c);
			c.gridy = 3;
			c.gridx = 0;
			c.gridheight = 1;
			controlPanel.add(getModalSettingsPanel(), c);
			c.gridy = 2;
			c.gridx = 1;
			c.gridheight = 2;
			controlPanel.add(getAdvancedSettingsPanel(), c);
			c.gridy = 4;
			c.gridx = 0;
			c.weighty = 1.0;
			c.gridheight = 1;
			c.gridwidth = 3;
			c.insets = new Insets(4,0,0,0);
			// The reading table spans all three columns on row 4. It is the only child with
			// weighty 1.0, so it receives all extra height.
			controlPanel.add(getReadingPanel(), c);
		}
		return controlPanel;
	}

	@Override
	public void start() {
		isStarted = true;
		try {
			// The callback runs after DmmCore initialisation. The monitor starts here only if the
			// panel is already visible; otherwise visible(true) starts it later. On IOException
			// a warning is shown, and the controls are still enabled below.
			DmmCore.init(sfpCalls, sfpCalls.getConnectedClient(), sfpCalls.getSlot(), new Runnable() {
				@Override
				public void run() {
					getBasicSettingsPanel().init();
					if (isVisible)
						startMonitor();
				}
			});
		} catch (IOException e) {
			sfpCalls.statusWarning("Failed to initialize DMM: " + PlatformCore.getMessage(e));
		}
		setAllComponentsEnabled(true);
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void stop() {
		isStarted = false;
		stopMonitor();
		setAllComponentsEnabled(false);
	}

	@Override
	public void close() {
		if (timer != null)
			timer.cancel();
	}

	@Override
	public void visible(boolean visible) {
		isVisible = visible;
		// The monitor runs only while the panel is both started and visible; any other combination
		// stops it. stopMonitor() null-checks everything, so calling it when nothing runs does
		// nothing.
		if (isVisible && isStarted) {
	        startMonitor();
		} else {
	        stopMonitor();
		}
	}

	@Override
	public void locked(boolean locked) {

	}

	/**
	 * Returns a timer for periodical tasks.
	 * @see #timer
	 * @see #startMonitorTask()
	 * @return reference to the timer object
	 */
	private Timer getTimer() {
		if (timer == null)
			timer = new Timer();
		return timer;
	}

	/** Starts monitor task and monitor thread. */
	private void startMonitor() {
		startMonitorTask();
        startMonitorThread();
	}

	/** Starts monitor task, a periodically running activity. */
	private void startMonitorTask() {
		// This guard stops the task being scheduled twice. stopMonitor() cancels the task and
		// nulls it, so a new TimerTask object is built on the next start, because a cancelled
		// TimerTask cannot be scheduled again.
		if (monitorTask == null) {
			monitorTask = new TimerTask() {
				@Override
				public void run() {
					try {
						// This runs on the timer thread, and only the display update is posted to
						// the event thread. An IOException is dropped, so the shown temperature
						// keeps its last value.
						final double temperature = DmmCore.getTemperature(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								getMeasurementPanel().updateTemperature(temperature);
							}
						});
					} catch (IOException e) {
						// ignore
					}
				}
			};
			// The first run comes after 4000 ms, then one run every 4000 ms.
			getTimer().schedule(monitorTask, MONITOR_TASK_PERIOD, MONITOR_TASK_PERIOD);
		}
	}

    /**
     * Sets the settings controls and configuration buttons enabled or disabled.
     * @see #getBasicSettingsPanel()
     * @see #getAdvancedSettingsPanel()
     * @see #getTriggerSettingsPanel()
     * @see #getModalSettingsPanel()
     * @see #getButtonPanel()
     * @param enabled determines if the controls are enabled
     */
    public void setControlsEnabled(boolean enabled) {
    	getBasicSettingsPanel().setAllEnabled(enabled);
    	getAdvancedSettingsPanel().setAllEnabled(enabled);
    	getTriggerSettingsPanel().setAllEnabled(enabled);
    	getModalSettingsPanel().setAllEnabled(enabled);
    	getButtonPanel().setConfigButtonsEnabled(enabled);
    }

    /** Starts the monitor, a background thread for permanent dmm monitoring. */
	private void startMonitorThread() {
		if (monitorThread == null) {
			// A fresh Client is made on each start, since stopMonitor() closes the previous one.
			// Closing that client is how a thread blocked in eventWait is released.
			monitorClient = new Client();
			monitorThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// All flags start true, so the first pass reads status and every settings
					// group.
					final SettingsChangedFlags changedFlags = new SettingsChangedFlags();
					// Allocate data structures
					final DmmCore.Status status = new DmmCore.Status();
					final DmmCore.BasicSettings basicSettings = new DmmCore.BasicSettings();
					final DmmCore.AdvancedSettings advancedSettings = new DmmCore.AdvancedSettings();
					final DmmCore.ModalSettings modalSettings = new DmmCore.ModalSettings();
					final DmmCore.TemperatureSettings temperatureSettings = new DmmCore.TemperatureSettings();
					final DmmCore.TriggerSettings triggerSettings = new DmmCore.TriggerSettings();
					// This runs on the event thread. It redraws only the groups whose flags are
					// set, then clears every flag, so the next loop iteration queries only what
					// changed since.
					final Runnable refreshRunnable = new Runnable() {
						@Override
						public void run() {
							if (changedFlags.status || changedFlags.basic)
								updateStatusComponents(status, basicSettings);
							if (changedFlags.basic)
								updateBasicComponents(basicSettings);
							if (changedFlags.advanced)
								updateAdvancedComponents(advancedSettings, basicSettings);
							if (changedFlags.basic || changedFlags.modal)
								updateModalComponents(basicSettings, modalSettings, temperatureSettings);
							if (changedFlags.trigger)
								updateTriggerComponents(triggerSettings);
							changedFlags.status = false;
							changedFlags.basic = false;
							changedFlags.advanced = false;
							changedFlags.modal = false;
							changedFlags.trigger = false;
							// Settings and configuration controls are enabled only while the DMM
							// state is Idle.
							setControlsEnabled(status.state == DmmConstants.VTEXDmmStateEnum.VTEXDmmStateIdle);
						}
					};
					Client.Operation eventWaitOperation = Client.opCreate(
							Platform.Req.eventWait, sfpCalls.getSlot(), MONITOR_TIMEOUT_SEC, MONITOR_TIMEOUT_NSEC, false,
							NEW_MEASUREMENT_EVENT_MASK, 0);
					Client.Operation eventWaitResponse = Client.opCreate(Platform.Resp.eventWait);
					int slot = sfpCalls.getSlot();
					// client used for reading status and settings
					Client queryClient = new Client();
					// client used for waiting on events
					Client eventClient;
					try
					{
						sfpCalls.getConnectedClient();
						// Two duplicated connections are used. monitorClient stays blocked in
						// eventWait while queryClient reads status and settings at the same time.
						sfpCalls.dupConnectedClient(monitorClient);
						eventClient = monitorClient;
						sfpCalls.dupConnectedClient(queryClient);
					} catch (IOException e) {
						sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
						return;
					}

					try
					{
						while (true) {
							// The eventWait request is sent before the queries and its response is
							// read after them. Reads therefore overlap the wait, and an event
							// raised during the reads is not lost.
							eventClient.opSend(0, eventWaitOperation);
							eventClient.send();
							try
							{
								if (changedFlags.status)
									status.get(queryClient, slot);
								if (changedFlags.basic)
									basicSettings.get(queryClient, slot);
								if (changedFlags.advanced)
									advancedSettings.get(queryClient, slot);
								if (changedFlags.modal) {
									// Only one modal group is read, chosen by the last-read basic
									// function: temperature settings for the temperature function,
									// modal settings otherwise.
									if (basicSettings.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
										temperatureSettings.get(queryClient, slot);
									else
										modalSettings.get(queryClient, slot);
								}
								if (changedFlags.trigger)
									triggerSettings.get(queryClient, slot);
								EventQueue.invokeLater(refreshRunnable);
							} catch (Client.RetvalException e) {
								// This one return value is passed over silently. Any other query
								// failure is reported, and the loop still goes on to the event
								// receive.
								if (e.getRetval() != -1163067351) {
									sfpCalls.statusWarning("Monitor error: " + PlatformCore.getMessage(e));
									e.printStackTrace();
								}
							}
							try
							{
								eventClient.opRecv(0, eventWaitResponse);
								// Any received event marks status for a reread, so the next pass
								// queries status only.
								changedFlags.status = true;
							} catch (Client.RetvalException e) {
								// For this one return value the loop continues and every group is
								// reread. Any other failure ends the monitor thread.
								if (e.getRetval() != -2147450876) {
									sfpCalls.statusWarning("Monitor failed: " + PlatformCore.getMessage(e));
									return;
								} else {
									changedFlags.status = true;
									changedFlags.basic = true;
									changedFlags.advanced = true;
									changedFlags.modal = true;
									changedFlags.trigger = true;
								}
							}
						}
					} catch (SocketException e) {
						// ignore: connection was closed
					} catch (IOException e) {
						sfpCalls.statusWarning("Monitor failed: " + PlatformCore.getMessage(e));
						e.printStackTrace();
					} finally {
						// The query connection ends with the thread; the next start duplicates a
						// fresh one.
						queryClient.close();
					}
				}
			});
			monitorThread.start();
		}
	}

	/** Stops activity in monitor thread. */
	private void stopMonitor() {
		// The order matters. The task is cancelled first, then the client is closed to break the
		// blocking eventWait, then the thread is joined. The join waits at most 5 s, and the
		// reference is cleared even if the thread has not ended.
		if (monitorTask != null) {
			monitorTask.cancel();
			monitorTask = null;
		}
		if (monitorClient != null) {
			monitorClient.close();
		}
		if (monitorThread != null) {
			try {
				monitorThread.join(5000);
			} catch (InterruptedException e) {
			}
			monitorThread = null;
		}
	}

	/**
	 * Sets all controls enabled and disabled.
	 * @param enabled determines if the controls are enabled
	 */
	private void setAllComponentsEnabled(boolean enabled) {
		getReadingPanel().setAllEnabled(enabled);
		getMeasurementPanel().setAllEnabled(enabled);
		getSystemButtonPanel().setAllEnabled(enabled);
		getBasicSettingsPanel().setAllEnabled(enabled);
		getAdvancedSettingsPanel().setAllEnabled(enabled);
		getTriggerSettingsPanel().setAllEnabled(enabled);
		getModalSettingsPanel().setAllEnabled(enabled);
		getButtonPanel().setAllEnabled(enabled);
	}

	/**
	 * Updates components depending on status and basic settings values.
	 * @param status current status
	 * @param basicSettings current settings
	 */
	private void updateStatusComponents(DmmCore.Status status, DmmCore.BasicSettings basicSettings) {
		getMeasurementPanel().update(status, basicSettings);
		getReadingPanel().update(status.fifoCount);
		getButtonPanel().update(status);
	}

	/**
	 * Updates components depending on basic settings.
	 * @param basicSettings current settings
	 */
	private void updateBasicComponents(DmmCore.BasicSettings basicSettings) {
		getBasicSettingsPanel().update(basicSettings);
	}

	/**
	 * Updates components depending on advanced settings and basic settings.
	 * @param advancedSettings current settings
	 * @param basicSettings current settings
	 */
	private void updateAdvancedComponents(DmmCore.AdvancedSettings advancedSettings, DmmCore.BasicSettings basicSettings) {
		getAdvancedSettingsPanel().update(advancedSettings, basicSettings);
	}

	/**
	 * Updates components depending on modal and basic settings.
	 * @param basicSettings current settings
	 * @param modalSettings current settings
	 * @param temperatureSettings current settings
	 */
	private void updateModalComponents(DmmCore.BasicSettings basicSettings, DmmCore.ModalSettings modalSettings, DmmCore.TemperatureSettings temperatureSettings) {
		getModalSettingsPanel().update(basicSettings, modalSettings, temperatureSettings);
		// With the temperature function the basic settings panel is fed the temperature settings
		// first, then the basic settings again, so the basic values are applied last.
		if (basicSettings.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
			getBasicSettingsPanel().update(temperatureSettings);
			getBasicSettingsPanel().update(basicSettings);
		}
	}

	/**
	 * Updates components depending on trigger settings.
	 * @param triggerSettings current settings
	 */
	private void updateTriggerComponents(DmmCore.TriggerSettings triggerSettings) {
		getTriggerSettingsPanel().update(triggerSettings);
	}
}
