/*
 * Builds a Swing control strip with buttons to load, save and delete stored configurations, one
 * button that switches between starting and aborting a measurement, and a button that sends a
 * software trigger. Panels, buttons and Actions are made lazily by getters on first use and cached
 * in fields. Every instrument call runs in a SwingWorker against the connected client and slot
 * taken from the Sfp object, which also shows progress and status warnings. Each worker's done
 * step runs on the event thread and updates the buttons. Initiate and Abort share one button, and
 * the parent ControlPanel's other controls are locked while a measurement runs.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public class ButtonPanel extends JPanel
{
    public static final long serialVersionUID = -1;

    private static String DISPLAY_GROUP_NAME = "";
    /**
     * One Dimension instance is shared by all five buttons, and each button uses it as its
     * preferred, minimum and maximum size, so every button is held at 50 by 50 pixels whatever its
     * label.
     */
    private static Dimension BUTTON_PREFERRED_SIZE = new Dimension(50, 50);

    private JPanel savedConfigPanel = null;
    private JPanel measurePanel = null;
    private JPanel softwareTriggerPanel = null;

    private JButton loadConfigButton = null;
    private JButton saveConfigButton = null;
    private JButton deleteConfigButton = null;
    private JButton sendSoftwareTriggerButton = null;
    private JButton initiateButton = null;

    /**
     * Static, so the name last picked in the Load dialog is shared by every ButtonPanel and
     * offered as the initial choice next time; it changes only when that dialog returns a non-null
     * entry.
     */
    private static Object lastSavedConfig = ""; 
    
    // Actions - action to the buttons
    private Action sendSoftwareTriggerAction = null;
    /**
     * Initiate and Abort take turns on the single initiate button; update and the worker callbacks
     * swap which one is attached.
     */
    private Action initiateAction = null;
    private Action abortAction = null;
    private Action loadConfigurationAction = null;
    private Action saveConfigurationAction = null;
    private Action deleteConfigurationAction = null;
    
    Thread sendSoftwareTriggerThread = null;
    
    private ControlPanel parent = null;
    private Sfp sfpCalls = null;

    /**
     * Added as the last entry of the Delete dialog; doDeleteConfiguration checks for this exact
     * String instance to choose the delete-all call.
     */
    private static final String DELETE_ALL = "Delete All Stored Configurations";
    
    ///////////////////////////////////////////////////////////////////
    //	ButtonPanel
    ///////////////////////////////////////////////////////////////////
    public ButtonPanel(Sfp sfpCalls, ControlPanel parent)
    {
	this.sfpCalls = sfpCalls;
	this.parent = parent;
	
	setLayout(new GridBagLayout());
	setBorder(BorderFactory.createTitledBorder(DISPLAY_GROUP_NAME));
	setMaximumSize(new Dimension(100,500));

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.BOTH;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets = new Insets(4, 4, 4, 4);
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.gridx = 0;
	gbc.gridy = 0;


	// Rows fill column 0 from top to bottom: separators at rows 0, 2, 4 and 6 frame the
	// saved-configuration, measurement and trigger groups at rows 1, 3 and 5.
	add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
	gbc.gridy++;
	// The panel getters build their buttons and Actions lazily, so this sequence is where every
	// control and Action is first created.
	add(getSavedConfigPanel(), gbc);
	gbc.gridy++;
	add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
	gbc.gridy++;
	add(getMeasurePanel(), gbc);
	gbc.gridy++;
	add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
	gbc.gridy++;
	add(getSoftwareTriggerPanel(), gbc);
	gbc.gridy++;
	add(new JSeparator(SwingConstants.HORIZONTAL), gbc);

    }

    /**
     * A button bound to an Action also follows the Action's enabled property, so for Load both are
     * set to keep them in step; Save and Delete are switched on the buttons only.
     */
    public void setConfigButtonsEnabled(boolean enabled)
    {
	getLoadConfigButton().setEnabled(enabled);
	getLoadConfigurationAction().setEnabled(enabled);

	getSaveConfigButton().setEnabled(enabled);

	getDeleteConfigButton().setEnabled(enabled);
    }

    /**
     * Both Initiate and Abort are switched because either one may be bound to the shared button at
     * this moment.
     */
    public void setAllEnabled(boolean enabled)
    {
	setConfigButtonsEnabled(enabled);

	getInitiateAction().setEnabled(enabled);
	getAbortAction().setEnabled(enabled);

	getSendSoftwareTriggerAction().setEnabled(enabled);

    }

    /**
     * Keeps the shared button in step with the instrument: the idle state binds and enables
     * Initiate, and any other state binds and enables Abort. The action that gets unbound keeps
     * its old enabled flag.
     */
    public void update(DmmCore.Status status)
    {
	if (status.state == DmmConstants.VTEXDmmStateEnum.VTEXDmmStateIdle){
	    getInitiateButton().setAction(getInitiateAction());
	    getInitiateAction().setEnabled(true);
	}
	else{
	    getInitiateButton().setAction(getAbortAction());
	    getAbortAction().setEnabled(true);
	}
    }
    //////////////////////////////////////////////////////////////////////////////
    // Gui Components
    //////////////////////////////////////////////////////////////////////////////
    private JPanel getSavedConfigPanel()
    {
	// Each panel getter builds its panel on the first call and returns the cached one after that,
	// so the constructor's single call per getter fixes the panel contents.
	if (savedConfigPanel == null){
	    savedConfigPanel = new JPanel();

	    savedConfigPanel.setBorder(new TitledBorder("Saved Configurations"));
	    savedConfigPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	    savedConfigPanel.add(getLoadConfigButton());
	    savedConfigPanel.add(getSaveConfigButton());
	    savedConfigPanel.add(getDeleteConfigButton());
	}
	return savedConfigPanel;
    }

    private JPanel getMeasurePanel()
    {
	if (measurePanel == null){
	    measurePanel = new JPanel();
	    
	    measurePanel.setBorder(new TitledBorder("Measurement"));
	    measurePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	    measurePanel.add(getInitiateButton());
	}
	return measurePanel;
    }

    private JPanel getSoftwareTriggerPanel()
    {
	if (softwareTriggerPanel == null){
	    softwareTriggerPanel = new JPanel();

	    softwareTriggerPanel.setBorder(new TitledBorder("Software Trigger"));
	    softwareTriggerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	    softwareTriggerPanel.add(getSendSoftwareTriggerButton());
	}
	return softwareTriggerPanel;
    }

    //////////////////////////////////////////////////////////////////////////////
    // JButtons
    //////////////////////////////////////////////////////////////////////////////
    private JButton getLoadConfigButton()
    {
	if (loadConfigButton == null){
	    loadConfigButton = new JButton();
	    loadConfigButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
	    loadConfigButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
	    loadConfigButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
	    loadConfigButton.setAction(getLoadConfigurationAction());
	    // The configuration buttons start disabled and wait for setConfigButtonsEnabled or
	    // setAllEnabled.
	    loadConfigButton.setEnabled(false);
	    loadConfigButton.setName("CircleButton");
	}
	return loadConfigButton;
    }

    private JButton getSaveConfigButton()
    {
	if (saveConfigButton == null){
	    saveConfigButton = new JButton();
	    saveConfigButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
	    saveConfigButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
	    saveConfigButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
	    saveConfigButton.setAction(getSaveConfigurationAction());
	    saveConfigButton.setEnabled(false);
	    saveConfigButton.setName("CircleButton");
	}
	return saveConfigButton;
    }

    private JButton getDeleteConfigButton()
    {
	if (deleteConfigButton == null){
	    deleteConfigButton = new JButton();
	    deleteConfigButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
	    deleteConfigButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
	    deleteConfigButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
	    deleteConfigButton.setAction(getDeleteConfigurationAction());
	    deleteConfigButton.setEnabled(false);
	    deleteConfigButton.setName("CircleButton");
	}
	return deleteConfigButton;
    }

    private JButton getInitiateButton()
    {
	if (initiateButton == null){
	    initiateButton = new JButton("Initiate");
	    initiateButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
	    initiateButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
	    initiateButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
	    // Starts bound to Initiate; update or the worker callbacks later swap in Abort.
	    initiateButton.setAction(getInitiateAction());
	    initiateButton.setName("CircleButton");
	}
	return initiateButton;
    }

    private JButton getSendSoftwareTriggerButton()
    {
	if (sendSoftwareTriggerButton == null){
	    sendSoftwareTriggerButton = new JButton("Send");
	    sendSoftwareTriggerButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
	    sendSoftwareTriggerButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
	    sendSoftwareTriggerButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
	    sendSoftwareTriggerButton.setAction(getSendSoftwareTriggerAction());
	    sendSoftwareTriggerButton.setName("CircleButton");
	}
	return sendSoftwareTriggerButton;
    }

    ///////////////////////////////////////////////////////////////////
    //	getInitiateAction()
    ///////////////////////////////////////////////////////////////////
    private Action getInitiateAction()
    {
	if (initiateAction == null){
	    initiateAction = new AbstractAction("Initiate"){
		public static final long serialVersionUID = -1;
	 
		public void actionPerformed(ActionEvent e){
		    // Disabled at once so a second click can't start another initiate while the worker
		    // runs; on success the button is rebound to Abort.
		    setEnabled(false);
		    ButtonPanel.this.sfpCalls.progressStart();
		    SwingWorker<Void, Void> init_worker = new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws IOException {

			    // doInBackground runs off the event thread, so the client and slot are read here
			    // at run time rather than captured at click time.
			    Client connectedClient = ButtonPanel.this.sfpCalls.getConnectedClient();
			    int slot = ButtonPanel.this.sfpCalls.getSlot();
			    
			    // The data type is set to data-and-timestamp before initiating, so the measurement
			    // that starts next uses that format; an IOException from either call skips the
			    // rest and reaches done through get().
			    DmmCore.setDataType(connectedClient, slot, DmmConstants.VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataAndTimestamp);
			    DmmCore.initiate(connectedClient, slot);

			    return null;
			}
		
			@Override
			public void done() {
			    ButtonPanel.this.sfpCalls.progressFinish();
			    // get() rethrows a failure from doInBackground as ExecutionException, so the swap
			    // below happens only when both calls succeeded; done runs on the event thread,
			    // which is why Swing components may be touched here.
			    try{
				get();
    				// Set the button to abort and enable it
			        ButtonPanel.this.initiateButton.setAction(ButtonPanel.this.getAbortAction());
			        ButtonPanel.this.getAbortAction().setEnabled(true);

			        // Disable all other controls
			        ButtonPanel.this.parent.setControlsEnabled(false);

			    } catch(InterruptedException ignore){}
			    catch(ExecutionException ee){
				// The warning text comes from PlatformCore.getMessage applied to the wrapped
				// exception; on this path the button keeps the Initiate action.
				ButtonPanel.this.sfpCalls.statusWarning("Failed to initaite measurement: " +
								    PlatformCore.getMessage(ee));
			    }
			}
		    };

		    init_worker.execute();
		}
	    };
	    // Created disabled; update or setAllEnabled turns it on.
	    initiateAction.setEnabled(false);
	}
	return initiateAction;
    }

    ///////////////////////////////////////////////////////////////////
    //	getAbortAction()
    ///////////////////////////////////////////////////////////////////
    private Action getAbortAction()
    {
	if (abortAction == null){
	    abortAction = new AbstractAction("Abort"){
		public static final long serialVersionUID = -1;

		public void actionPerformed(ActionEvent e){
		    // Disabled on click so Abort can't be sent twice while the worker is still running.
		    setEnabled(false);
		    ButtonPanel.this.sfpCalls.progressStart();
		    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws IOException {

			    // Stops the measurement on the same client and slot that Initiate used.
			    DmmCore.abort(ButtonPanel.this.sfpCalls.getConnectedClient(), ButtonPanel.this.sfpCalls.getSlot());

			    return null;
			}
		    
			@Override
			public void done() {
			    ButtonPanel.this.sfpCalls.progressFinish();
			    try{
				get();
			        // On success the button goes back to Initiate, and the parent's controls that
			        // Initiate locked are unlocked again.
			        ButtonPanel.this.initiateButton.setAction(ButtonPanel.this.getInitiateAction());
			        ButtonPanel.this.getInitiateAction().setEnabled(true);
				ButtonPanel.this.parent.setControlsEnabled(true);

			    } catch(InterruptedException ignore){}
			    catch(ExecutionException ee){
				ButtonPanel.this.sfpCalls.statusWarning("Failed to abort measurement: " +
								    PlatformCore.getMessage(ee));
			    }
			}
		    };
		    worker.execute();
		}
	    };
	    abortAction.setEnabled(false);
	}
	return abortAction;
    }

    ///////////////////////////////////////////////////////////////////
    //	getSendSoftwareTriggerAction()
    ///////////////////////////////////////////////////////////////////
    private Action getSendSoftwareTriggerAction()
    {
	if (sendSoftwareTriggerAction == null){
	    sendSoftwareTriggerAction = new AbstractAction("Send"){
		public static final long serialVersionUID = -1;

		public void actionPerformed(ActionEvent e)
		{
		    // The trigger is sent only when the trigger settings chose software triggering;
		    // otherwise a warning is shown and the action stays enabled for another try.
		    if (!TriggerSettingsPanel.isTriggerSettingSoftware()){
			ButtonPanel.this.sfpCalls.statusWarning(
			    "SW Trigger is not selected in Trigger configuration");
			return;
		    }
		    setEnabled(false);
		    // Unlike the other workers, this one starts no progress indicator.
		    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws IOException {

			    DmmCore.sendSoftwareTrig(ButtonPanel.this.sfpCalls.getConnectedClient(), ButtonPanel.this.sfpCalls.getSlot());
		            return null;
		        }

		        @Override
		        public void done() {
		            try{
		                get();
		            } catch(InterruptedException e){
			        ButtonPanel.this.sfpCalls.statusWarning(
			    	    "Interrupted while sending Software Trigger: " + e.getMessage());
		            }
		            catch(ExecutionException ee){
				ButtonPanel.this.sfpCalls.statusWarning("Failed to send Software Trigger: " +
								    PlatformCore.getMessage(ee));
		            }
		            // Re-enabled after success or after either failure, so Send is usable again
		            // once the call ends.
		            setEnabled(true);
		        }
		    };

		    worker.execute();
		}
	    };
	    sendSoftwareTriggerAction.setEnabled(false);
	}
	return sendSoftwareTriggerAction;
    }

    ///////////////////////////////////////////////////////////////////
    //	getLoadConfigurationAction()
    ///////////////////////////////////////////////////////////////////
    private Action getLoadConfigurationAction()
    {
	if (loadConfigurationAction == null){
	    loadConfigurationAction = new AbstractAction("Load"){
		public static final long serialVersionUID = -1;

		public void actionPerformed(ActionEvent e){
		
		    // Show the dialog on top of ButtonPanel
		    final JRootPane root = ButtonPanel.this.loadConfigButton.getRootPane();
                    // The list is fetched off the event thread; done then shows the dialog on the
                    // event thread, placed over the root pane taken above.
                    SwingWorker<Object[], Void> worker = new SwingWorker<Object[], Void>() {
                        @Override
                        protected Object[] doInBackground() throws Exception {
			    return ButtonPanel.this.getConfigurationList();

		        }
                        @Override
                        protected void done() {
                            try{
				// get() here returns the list fetched in doInBackground; a failure is shown as a
				// status warning, and no dialog is shown.
				final Object[] configs = get();

				// Given a selection array, showInputDialog returns the chosen entry or null on
				// cancel; lastSavedConfig is the initial choice, so after loading "b" once, "b" is
				// preselected the next time.
				final Object savedConfigName =
				    JOptionPane.showInputDialog(root,
								 null, "Load Configuration:",
								 JOptionPane.PLAIN_MESSAGE,
								 null, configs, lastSavedConfig);

                        	if (savedConfigName != null)
				    ButtonPanel.lastSavedConfig = savedConfigName;

				// An empty name is ignored here, although it has already been remembered above.
				if (savedConfigName != null && !savedConfigName.toString().isEmpty()){
        		            // doLoadConfiguration runs its own worker and reports its own errors,
        		            // so this outer worker only hands over the name.
        		            SwingWorker<Object[], Void> worker = new SwingWorker<Object[], Void>() {
            			        @Override
            			        protected Object[] doInBackground() throws Exception {
					    ButtonPanel.this.doLoadConfiguration(savedConfigName.toString());
					    return null;
				        }
				    
            			        @Override
            			        protected void done() {
					    try {
						get();
					    } catch (InterruptedException e) {
						e.printStackTrace();
					    } catch (ExecutionException e) {
						e.printStackTrace();
					    }
					}
				    };
				    worker.execute();
				}
			    } catch(InterruptedException e){
				e.printStackTrace();
			    }
		            catch(ExecutionException ee){
				// When the list can't be fetched, a warning is shown and no dialog appears.
				ButtonPanel.this.sfpCalls.statusWarning("Failed to get Configurations: " + PlatformCore.getMessage(ee));
			    }
			}
		    };
		    worker.execute();

		}
	    };
	    setEnabled(false);
	}
	return loadConfigurationAction;
    }

    ///////////////////////////////////////////////////////////////////
    //	getSaveConfigurationAction()
    ///////////////////////////////////////////////////////////////////
    private Action getSaveConfigurationAction()
    {
	if (saveConfigurationAction == null){
	    saveConfigurationAction = new AbstractAction("Save"){
		public static final long serialVersionUID = -1;
		    
		public void actionPerformed(ActionEvent e){
		    
		    // With no parent component, the dialog is placed on JOptionPane's default frame;
		    // cancel yields null and an empty entry is skipped, so neither reaches the instrument.
		    final String name =
			JOptionPane.showInputDialog("Save Configuration as:");
		    if (name != null && !name.isEmpty())
    			ButtonPanel.this.doSaveConfiguration(name);
		}
	    };
	    setEnabled(false);
	}
	return saveConfigurationAction;
    }

    ///////////////////////////////////////////////////////////////////
    //	getDeleteConfigurationAction()
    ///////////////////////////////////////////////////////////////////
    private Action getDeleteConfigurationAction()
    {
	if (deleteConfigurationAction == null){
	    deleteConfigurationAction = new AbstractAction("Delete"){
		public static final long serialVersionUID = -1;

		public void actionPerformed(ActionEvent e){
		   
		    // Starts empty so a failed fetch still leaves a valid array, and the dialog then
		    // offers only DELETE_ALL.
		    Object[] configs = new Object[0];
		    try {
			configs = getConfigurationList();
		    } catch (IOException e1) {
			ButtonPanel.this.sfpCalls.statusWarning("Failed to get Configurations: " + PlatformCore.getMessage(e1));
		    }
		    // One slot larger than the list, e.g. configurations a and b give [a, b, DELETE_ALL].
		    Object[] configs_all = new Object[configs.length+1];
		    int i = 0;
		    for (Object config : configs)
			configs_all[i++] = config;
		    configs_all[i] = DELETE_ALL; 
		    final Object selected = 
			JOptionPane.showInputDialog(deleteConfigButton.getRootPane(),
				    null, "Delete Configuration:", JOptionPane.PLAIN_MESSAGE,
				    null, configs_all, 0 /*initial selection*/);

		    // Cancel returns null and nothing is deleted; for DELETE_ALL, String.toString returns
		    // the same instance, which the identity check in doDeleteConfiguration relies on.
		    if (selected != null && !selected.toString().isEmpty())
			ButtonPanel.this.doDeleteConfiguration(selected.toString());
		}
	    };
	    setEnabled(false);
	}
	return deleteConfigurationAction;
    }

    private void doLoadConfiguration(final String configName)
    {
	// The three do methods share one pattern: the panel is disabled and a progress indicator
	// started, the instrument call runs in the background, and done re-enables the panel, ends the
	// progress and turns any IOException into a status warning that names the configuration.
	setEnabled(false);
	sfpCalls.progressStart();
	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	    @Override
	    public Void doInBackground() throws IOException {

		DmmCore.loadConfiguration(ButtonPanel.this.sfpCalls.getConnectedClient(),
			    ButtonPanel.this.sfpCalls.getSlot(), configName);

		return null;
	    }
	    @Override
	    public void done() {
		ButtonPanel.this.setEnabled(true);
		ButtonPanel.this.sfpCalls.progressFinish();
		try {
		    get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException ee) {
		    ButtonPanel.this.sfpCalls.statusWarning("Failed to load Configuration: " + configName + "  " + PlatformCore.getMessage(ee));
		}
	    }
	};
	worker.execute();
    }
    
    private void doSaveConfiguration(final String configName)
    {
	setEnabled(false);
	sfpCalls.progressStart();
	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	    @Override
	    public Void doInBackground() throws IOException {

		DmmCore.saveConfiguration(ButtonPanel.this.sfpCalls.getConnectedClient(),
			    ButtonPanel.this.sfpCalls.getSlot(), configName);
		return null;
	    }
	    @Override
	    public void done() {
		ButtonPanel.this.setEnabled(true);
		ButtonPanel.this.sfpCalls.progressFinish();
		try {
		    get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException ee) {
		    ButtonPanel.this.sfpCalls.statusWarning("Failed to save Configuration: " + configName + "  " + PlatformCore.getMessage(ee));
		}
	    }
	};
	worker.execute();
    }

    private void doDeleteConfiguration(final String configName)
    {
	setEnabled(false);
	sfpCalls.progressStart();
	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException {

	        // Client and slot are read once so that both branches below address the same
	        // instrument.
	        final Client connectedClient = ButtonPanel.this.sfpCalls.getConnectedClient();
		final int    slot = ButtonPanel.this.sfpCalls.getSlot();

		// DELETE_ALL is matched by identity (the dialog hands back that very entry), so a stored
		// configuration with exactly this name is deleted alone.
		if (configName == DELETE_ALL)
		    DmmCore.deleteAllConfigurations(connectedClient, slot);
		else
		    DmmCore.deleteConfiguration(connectedClient, slot, configName);

	        return null;
            }
            @Override
            public void done() {
		ButtonPanel.this.setEnabled(true);
		ButtonPanel.this.sfpCalls.progressFinish();
		try {
		    get();
                } catch (InterruptedException ignore) {
                } catch (ExecutionException ee) {
		    ButtonPanel.this.sfpCalls.statusWarning("Failed to delete Configuration: " +
							    configName + "  " + PlatformCore.getMessage(ee));
                }
            }
	};
	worker.execute();
    }

    private Object[] getConfigurationList()  throws IOException
    {
	DmmCore.SavedConfigurations configurations = new DmmCore.SavedConfigurations();
	configurations.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
	// The array is sized by the count the instrument reports, not by the tokens: with configList
	// "a,b,c" and a count of 2 the result is [a, b]; with "a,b" and a count of 3 the last entry
	// stays null.
	final Object[] list = new Object[configurations.numOfConfigs];
	
	// Delimiters are not returned and empty tokens are skipped, so "a,,b" yields only a and b.
	final StringTokenizer tokenizer =
	    new StringTokenizer(configurations.configList, ",", false);
	int i = 0;
	while (tokenizer.hasMoreTokens() && i < configurations.numOfConfigs)
	    list[i++] = tokenizer.nextToken();

	return list;	    
    }
}
