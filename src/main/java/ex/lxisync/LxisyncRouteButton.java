package ex.lxisync;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.spec.Lxisync;
import ex.spec.LxisyncConstants;
import ex.util.Arrays;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * A button for setting the connection settings (switches) for one of the backplane triggers.
 */
public class LxisyncRouteButton extends JButton {
    private static final long serialVersionUID = -1;
    private Sfp sfpCalls = null;
    private int lxiSyncSlot = -1;
    /**
     * Cached destination state. showLxiDialog fills it and doSet reads it back, so doSet works on
     * the destinations the last dialog loaded.
     */
    LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();

    public enum Direction {IN, OUT}

    /**
     * Constructor
     *
     * @param sfpCalls     Instrument communication
     * @param backplaneSel Combo box that allows user to select a backplane line
     * @param dir          The direction to connect [application in] or [driver out]
     */
    public LxisyncRouteButton(Sfp sfpCalls, JComboBox backplaneSel, Direction dir) {
        super("Route");

        this.sfpCalls = sfpCalls;

        // attach the action
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selected item is read at click time, so the route follows whatever line the
                // combo box shows then.
                showLxiDialog(dir, backplaneSel.getSelectedItem().toString());
            }
        });
    }

    /**
     * Get the slot of the LxiSync
     *
     * @return the card's slot number
     * @throws IOException if the card can not be found
     */
    public int getLxiSyncSlot() throws IOException {
        // The first slot that answers a query is cached; later calls skip the scan.
        if(lxiSyncSlot < 0) {
            // Scans slots 0 to 1023. Any IOException, such as no card in that slot, moves on to
            // the next; if none answers, an IOException is thrown.
            for(int slot = 0; slot < 1024; ++slot) {
                try {
                    LxiSyncCore.query(sfpCalls.getConnectedClient(), slot);
                    return lxiSyncSlot = slot;
                }
                catch(IOException ex) {
                }
            }
            throw new IOException("No LxiSync slot found.");
        }
        return lxiSyncSlot;
    }

    /**
     * Gets a list of the possible LXI trigger inputs
     */
    private List<String> getLxiInputs() throws IOException {
        List<String> inputs = new ArrayList<>();

        Client.Operation[] requests = new Client.Operation[]{
                Client.opCreate(Lxisync.Req.getRouteAlarmList),
                Client.opCreate(Lxisync.Req.getRouteSourceList),
        };
        Client.Operation[] responses = new Client.Operation[]{
                Client.opCreate(Lxisync.Resp.getRouteAlarmList),
                Client.opCreate(Lxisync.Resp.getRouteSourceList),
        };
        // Both list requests go out in one exchange. Argument 1 of each response holds a
        // comma-separated list of names.
        sfpCalls.getConnectedClient().opSendRecv(getLxiSyncSlot(), requests, responses);

        String[] respAlarm = ((String)responses[0].getArg(1)).split(",");
        for(String s : respAlarm)
            inputs.add(s);

        // leave out the backplane lines
        String[] respSources = ((String)responses[1].getArg(1)).split(",");
        // Backplane lines (names starting with "BPL") are skipped so a line is not offered as a
        // source for itself.
        for(String s : respSources)
            if(!s.startsWith("BPL"))
                inputs.add(s);
        return inputs;
    }


    /**
     * Gets a list of the possible LXI trigger outputs
     */
    private List<String> getLxiOutputs() throws IOException {
        List<String> outputs = new ArrayList<>();

        Client.Operation[] requests = new Client.Operation[]{
                Client.opCreate(Lxisync.Req.getRouteDestinationList),
        };
        Client.Operation[] responses = new Client.Operation[]{
                Client.opCreate(Lxisync.Resp.getRouteDestinationList),
        };
        sfpCalls.getConnectedClient().opSendRecv(getLxiSyncSlot(), requests, responses);

        // leave out the backplane lines
        String[] respDests = ((String)responses[0].getArg(1)).split(",");
        // Backplane destinations are dropped so only the exposed lines are offered as outputs.
        for(String s : respDests)
            if(!s.startsWith("BPL"))
                outputs.add(s);
        return outputs;
    }

    /**
     * This method displays the selection dialog to LXI-sync switches for routing a specific backplane line.
     *
     * @param dir Routing direction
     *            Direction.IN to expose a trigger for routing to a backplane line
     *            Direction.OUT to Route a backplane trigger line to one of the expose LXI trigger lines
     * @param bpl The name of the backplane trigger to route
     */
    public void showLxiDialog(final Direction dir, final String bpl) {
        final String msg;
        switch(dir) {
            case IN:
                msg = String.format("Choose an external trigger to route to %s", bpl);
                break;
            case OUT:
                msg = String.format("Choose an external trigger to route %s to", bpl);
                break;
            default:
                return;
        }

        // This should happen in the background; since it could take some time.
        new SwingWorker<List<String>, Void>() {
            String initial = "None";

            protected List<String> doInBackground() throws Exception {
                List<String> ext;
                // get the list of lines
                switch(dir) {
                    case IN:
                        // initial selection
                        dests.setDests(new String[] {
                                bpl,
                        });
                        dests.get(sfpCalls.getConnectedClient(), getLxiSyncSlot());

                        // A current source is preselected only when exactly one source (no comma)
                        // drives this line; otherwise the dialog starts at "None".
                        if(dests.destinations.get(bpl).sourcesList.length() > 0 &&
                                !dests.destinations.get(bpl).sourcesList.contains(",") &&
                                dests.destinations.get(bpl).driveMode == LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven)
                            initial = dests.destinations.get(bpl).sourcesList;

                        // IN returns here, so the OUT handling below never runs for IN.
                        return getLxiInputs();
                    case OUT:
                        // for output get the list of destinations and check each
                        // one to see if it's assigned to this backplane line
                        ext = getLxiOutputs();
                        if(dir == Direction.OUT) {
                            dests.setDests(ext.toArray(new String[ext.size()]));
                            dests.get(sfpCalls.getConnectedClient(), getLxiSyncSlot());
                            // Preselects the first output found driven by this line. The set order
                            // decides which one wins when several match.
                            for(String tst : dests.destinations.keySet())
                                if(dests.destinations.get(tst).sourcesList.equals(bpl) &&
                                        dests.destinations.get(tst).driveMode == LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven) {
                                    initial = tst;
                                    break;
                                }

                        }
                        break;
                    default:
                        return null;
                }

                return ext;
            }

            protected void done() {
                try {
                    List<String> list = get();
                    // "None" is put first so the user can clear the route. Because of this the
                    // list is never empty and the size check always passes.
                    list.add(0, "None");

                    if(list.size() > 0) {
                        Object result = JOptionPane.showInputDialog(null, msg,
                                "Route Backplane Triggers", JOptionPane.QUESTION_MESSAGE,
                                null, list.toArray(), initial);
                        // A null result means the dialog was cancelled, so no change is sent.
                        if(result != null) {
                            String selected = result.toString();
                            doSet(dir,
                                    bpl,
                                    selected.equals("None") ? new String[] {} : new String[] {
                                            selected,
                                    });
                        }
                    }

                }
                catch(InterruptedException ex) {
                    sfpCalls.statusWarning("Interrupted while getting list of external triggers: " + ex.getMessage());
                }
                catch(ExecutionException ex) {
                    sfpCalls.statusWarning("Error while getting list of external triggers: " + PlatformCore.getMessage(ex));
                }
            }
        }.execute();
    }

    /**
     * Routes the selected inputs to outputs
     *
     * @param dir The routing direction
     * @param bpl Backplane trigger to use
     * @param ext External signals to use
     */
    public void doSet(final Direction dir, final String bpl, final String[] ext) {
        // The map the last dialog loaded; a later dialog reads into a new map, not into this one.
        final Map<String, LxiSyncCore.Destinations.Destination> destinations = dests.destinations;
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int lxiSlot = getLxiSyncSlot();

                // apply the changes to each destination
                for(String s : destinations.keySet()) {
                    switch(dir) {
                        case IN: // exposed line drives backplane line
                            // Joins ext with commas, e.g. {"A","B"} gives "A,B"; an empty ext
                            // gives "".
                            String extLine = "";
                            for(String ss : ext) {
                                if(extLine.length() > 0)
                                    extLine += ",";
                                extLine += ss;
                            }

                            // The inverted list is cleared before the sources are set, so the line
                            // ends up driven only by the new non-inverted sources.
                            LxiSyncCore.setRouteDestinationInvertedSourcesList(client, lxiSlot, bpl, "");
                            LxiSyncCore.setRouteDestinationSourcesList(client, lxiSlot, bpl, extLine);
                            // The drive mode is Driven when any source is set and Off when the
                            // list is empty.
                            LxiSyncCore.setRouteDestinationDriveMode(client, lxiSlot, bpl, extLine.length() > 0 ? LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven
                                    : LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff);
                            break;
                        case OUT: // check every exposed line for usage of this backplane line
                            // Selected outputs are driven by bpl. Unselected outputs are switched
                            // off only if they were taken from bpl, so routes from other lines
                            // stay as they are.
                            if(Arrays.contains(ext, s)) {
                                LxiSyncCore.setRouteDestinationInvertedSourcesList(client, lxiSlot, s, "");
                                LxiSyncCore.setRouteDestinationSourcesList(client, lxiSlot, s, bpl);
                                LxiSyncCore.setRouteDestinationDriveMode(client, lxiSlot, s, LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven);
                            }
                            else {
                                if(destinations.get(s).sourcesList.equals(bpl)) {
                                    LxiSyncCore.setRouteDestinationSourcesList(client, lxiSlot, s, "");
                                    LxiSyncCore.setRouteDestinationDriveMode(client, lxiSlot, s, LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff);
                                }
                                if(destinations.get(s).invertedSourcesList.equals(bpl)) {
                                    LxiSyncCore.setRouteDestinationInvertedSourcesList(client, lxiSlot, s, "");
                                    LxiSyncCore.setRouteDestinationDriveMode(client, lxiSlot, s, LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff);
                                }
                            }
                            break;
                    }
                }
                return null;
            }

            protected void done() {
                try {
                    get();
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
                catch(ExecutionException e) {
                    sfpCalls.statusWarning("Error while setting route: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();

    }
}
