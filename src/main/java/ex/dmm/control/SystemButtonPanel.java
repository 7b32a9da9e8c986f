/*
 * Builds a column of Lock/Unlock, Reset and Self Test buttons whose actions run device calls
 * through PlatformCore on a SwingWorker background thread, using the client, slot and chassis
 * supplied by the Sfp object. Each button and action is created lazily by its getter on first
 * request and cached in a field, so later calls return the same instance. Every handler brackets
 * its call with progressStart and progressFinish on the Sfp and reports an ExecutionException as a
 * status warning. After each successful call the lock button swaps between the lock and unlock
 * actions, and the self test calls stop on the parent ControlPanel before it starts and start
 * after it has finished.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * This class implements the system Reset, Self-Test and unlock panel used by the control panel of the DMM frame.
 */
public class SystemButtonPanel extends JPanel {
    public static final long serialVersionUID = -1;

    // Components
    private JButton lockButton = null;
    private JButton resetButton = null;
    private JButton selfTestButton = null;

    // Actions
    private Action lockAction = null;
    /**
     * Never has a button of its own: it is put on lockButton in place of lockAction after a
     * successful lock.
     */
    private Action unLockAction = null;
    private Action resetAction = null;
    private Action selfTestAction = null;

    // Send/Receive interface to DIS
    private static int SELFTEST_TIMEOUT_MS = 180000; // give self test 3 minutes to run
    private Sfp sfpCalls = null;
    /**
     * Its stop() is called before a self test begins and its start() after the self test's result
     * has been shown.
     */
    private ControlPanel parent;

    /**
     * Constructor for the button panel.
     *
     * @param sfpCalls which communicates with the DU
     */
    public SystemButtonPanel(Sfp sfpCalls, ControlPanel parent) {
        this.sfpCalls = sfpCalls;
        this.parent = parent;

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(4, 4, 4, 4);
        c.gridx = 0;
        c.gridy = 0;
        // Every button sits in column 1 (gridx 0 + 1), and gridy goes up by one per button, so
        // Lock, Reset and Self Test take rows 0, 1 and 2.
        c.gridx += 1;
        add(getLockButton(), c);
        c.gridy += 1;
        add(getResetButton(), c);
        c.gridy += 1;
        add(getSelfTestButton(), c);
    }

    /**
     * Enable or disable all of the buttons on this panel.
     *
     * @param enabled flags the enabled state of the buttons
     */
    public void setAllEnabled(boolean enabled) {
        // Each action is created disabled, and setAction copies that state onto its button, so the
        // buttons stay disabled until this is called with true.
        getLockButton().setEnabled(enabled);
        getResetButton().setEnabled(enabled);
        getSelfTestButton().setEnabled(enabled);
    }

    /**
     * Gets the lock button
     *
     * @return The button
     */
    private JButton getLockButton() {
        // Lazy creation keeps one button per panel, so the constructor, setAllEnabled and
        // setIsSubPanel all act on the same component.
        if(lockButton == null) {
            lockButton = new JButton("Lock");
            // setAction replaces the text given to the constructor with the action's name and
            // takes on the action's disabled state.
            lockButton.setAction(getLockAction());
            lockButton.setName("OrangeButton");
            lockButton.setPreferredSize(new Dimension(80, 20));
        }
        return lockButton;
    }

    /**
     * Gets the lock action.
     *
     * @return The action
     */
    private Action getLockAction() {
        if(lockAction == null) {
            lockAction = new AbstractAction("Lock") {
                public static final long serialVersionUID = -1;

                public void actionPerformed(ActionEvent e) {
                    // This disables the action, and so the button bound to it, until done runs, so
                    // a second click cannot start another lock while one is still in flight.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            // This runs off the event thread. An IOException thrown here reaches
                            // done wrapped in the ExecutionException that get() throws.
                            PlatformCore.lock(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            // The action is enabled again whether the call succeeded or failed, so
                            // after a failed lock the Lock action is still on the button for a
                            // retry.
                            setEnabled(true);
                            try {
                                get();
                                // get() throws on failure, so the button switches to Unlock only
                                // after a successful lock.
                                lockButton.setAction(getUnLockAction());
                                // The first time, unLockAction was created disabled and setAction
                                // copied that state onto the button, so the button has to be
                                // enabled here.
                                lockButton.setEnabled(true);
                            }
                            catch(InterruptedException ex) {}
                            catch(ExecutionException ex) {
                                sfpCalls.statusWarning("Failed to lock DMM: " + PlatformCore.getMessage(ex));
                            }
                        }
                    }.execute();
                }
            };
            lockAction.setEnabled(false);
        }
        return lockAction;
    }

    /**
     * Gets the unlock action.
     *
     * @return The action
     */
    private Action getUnLockAction() {
        if(unLockAction == null) {
            unLockAction = new AbstractAction("Unlock") {
                public static final long serialVersionUID = -1;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same pattern as the lock action: the action is disabled while the worker
                    // runs and enabled again in done.
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            PlatformCore.unlock(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            try {
                                get();
                                // The button goes back to the Lock action only after a successful
                                // unlock. After a failure the button keeps Unlock.
                                lockButton.setAction(getLockAction());
                                lockButton.setEnabled(true);
                            }
                            catch(InterruptedException ex) {}
                            catch(ExecutionException ex) {
                                sfpCalls.statusWarning("Failed to unlock DMM: " + PlatformCore.getMessage(ex));
                            }
                        }
                    }.execute();
                }
            };
            unLockAction.setEnabled(false);
        }
        return unLockAction;
    }

    /**
     * Gets the Reset Button
     *
     * @return The button
     */
    private JButton getResetButton() {
        if(resetButton == null) {
            resetButton = new JButton("Reset");
            resetButton.setAction(getResetAction());
            resetButton.setName("OrangeButton");
            resetButton.setPreferredSize(new Dimension(80, 20));
        }
        return resetButton;
    }

    /**
     * Gets the Reset Action.
     *
     * @return The action
     */
    private Action getResetAction() {
        if(resetAction == null) {
            resetAction = new AbstractAction("Reset") {
                public static final long serialVersionUID = -1;

                @Override
                public void actionPerformed(ActionEvent e) {
                    setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void, Void>() {
                        public Void doInBackground() throws IOException {
                            // Unlike lock and unlock, reset also passes the chassis from the Sfp.
                            PlatformCore.reset(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), sfpCalls.getChassis());
                            return null;
                        }

                        public void done() {
                            sfpCalls.progressFinish();
                            // A reset leaves the button's action unchanged, whether it succeeded
                            // or failed.
                            setEnabled(true);
                            try {
                                get();
                            }
                            catch(InterruptedException ex) {}
                            catch(ExecutionException ex) {
                                sfpCalls.statusWarning("Failed to reset DMM: " + PlatformCore.getMessage(ex));
                            }
                        }
                    }.execute();
                }
            };
            resetAction.setEnabled(false);
        }
        return resetAction;
    }

    /**
     * Gets the Self Test button
     *
     * @return The button
     */
    private JButton getSelfTestButton() {
        if(selfTestButton == null) {
            selfTestButton = new JButton("Self Test");
            selfTestButton.setAction(getSelfTestAction());
            selfTestButton.setName("OrangeButton");
            selfTestButton.setPreferredSize(new Dimension(80, 20));
        }
        return selfTestButton;
    }

    /**
     * Gets the Self Test Action.
     *
     * @return The action
     */
    private Action getSelfTestAction() {
        if(selfTestAction == null) {
            selfTestAction = new AbstractAction("Self Test") {
                public static final long serialVersionUID = -1;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Unlike the other actions, this one is not disabled while it runs.
                    // progressStart and parent.stop() run on the event thread before the worker
                    // starts.
                    sfpCalls.progressStart();
                    parent.stop();
                    new SwingWorker<PlatformCore.SelfTestResult, Void>() {
                        // The worker's result type is SelfTestResult rather than Void, so done can
                        // read the test's code and message.
                        public PlatformCore.SelfTestResult doInBackground() throws IOException {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            // The long timeout covers only the self-test call; the default is
                            // restored whether selfTest returns or throws.
                            client.setTimeout(SELFTEST_TIMEOUT_MS);
                            try {
                                return PlatformCore.selfTest(client, slot);
                            }
                            finally {
                                client.setDefaultTimeout();
                            }
                        }

                        public void done() {
                            try {
                                PlatformCore.SelfTestResult result = get();
                                // A code of 0 means the test passed. Any other code shows
                                // result.message in an error dialog.
                                if(result.code == 0)
                                    JOptionPane.showMessageDialog(SystemButtonPanel.this,
                                            "Self Test Completed Successfully", "Self Test Completed", JOptionPane.INFORMATION_MESSAGE);
                                else
                                    JOptionPane.showMessageDialog(SystemButtonPanel.this,
                                            "Self Test Failed: " + result.message, "Self Test Completed", JOptionPane.ERROR_MESSAGE);
                            }
                            catch(InterruptedException ex) {}
                            catch(ExecutionException ex) {
                                // A failed call, such as one that runs past the three-minute
                                // timeout and throws, shows only a status warning and no dialog.
                                sfpCalls.statusWarning("Failed to perform self test: " + PlatformCore.getMessage(ex));
                            }
                            // showMessageDialog is modal, so these two calls run only after the
                            // user closes the dialog. Because they sit outside the try, they also
                            // run after a failure or an interruption.
                            sfpCalls.progressFinish();
                            parent.start();
                        }
                    }.execute();
                }
            };
            // Created disabled like the others, so Self Test works only after setAllEnabled(true).
            selfTestAction.setEnabled(false);
        }
        return selfTestAction;
    }

    /**
     * When this is embedded within another panel the lock button is not displayed, call this method
     * with true in that case to hide it
     *
     * @param isSubPanel flags the panel as a sub-panel so that the lock button is hidden
     */
    public void setIsSubPanel(boolean isSubPanel) {
        // Only the lock button is affected. Passing false makes it visible again, and Reset and
        // Self Test stay visible either way.
        getLockButton().setVisible(!isSubPanel);
    }
}
