package ex.lxisync;

import ex.Client;
import ex.Slot;
import ex.platform.PlatformCore;
import ex.spec.Lxisync.Req;
import ex.spec.Lxisync.Resp;
import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls to the LXI sync card, which routes trigger lines: each destination line is driven from a
 * list of sources, a list of inverted sources and a drive mode.
 */
public class LxiSyncCore {
    private LxiSyncCore() {}

    /**
     * The routing of a set of destination lines, read from the card.
     */
    public static class Destinations {
        /**
         * The routing of one destination line
         */
        public static class Destination {
            /** Comma-separated source names, "" for none */
            public String sourcesList = "";
            /** Comma-separated inverted source names, "" for none */
            public String invertedSourcesList = "";
            public VTEXSystemEventDriveModeEnum driveMode = null;
        }

        /**
         * Before setDests is called, get asks for no lines.
         */
        private String[] names = new String[0];
        /** The lines last read, in the order given to setDests */
        public Map<String, Destination> destinations = new LinkedHashMap<>();

        /**
         * Sets the destination lines the next get reads
         *
         * @param names Destination line names
         */
        public void setDests(String[] names) {
            // The array is kept, not copied, so changing it later changes what the next get reads.
            this.names = names;
        }

        /**
         * Reads the routing of each set destination line from the card
         *
         * @param client Instrument communication
         * @param slot   The card's slot
         */
        public void get(Client client, int slot) throws IOException {
            // Each line takes three slots, in this order: sources, inverted sources, drive mode.
            // Responses use the same layout; for example, the line at i = 1 uses entries 3, 4 and
            // 5.
            Client.Operation[] requests = new Client.Operation[3 * names.length];
            Client.Operation[] responses = new Client.Operation[3 * names.length];
            for(int i = 0; i < names.length; ++i) {
                requests[3 * i] = Client.opCreate(Req.getRouteDestinationSourcesList, names[i]);
                requests[3 * i + 1] = Client.opCreate(Req.getRouteDestinationInvertedSourcesList, names[i]);
                requests[3 * i + 2] = Client.opCreate(Req.getRouteDestinationDriveMode, names[i]);
                responses[3 * i] = Client.opCreate(Resp.getRouteDestinationSourcesList);
                responses[3 * i + 1] = Client.opCreate(Resp.getRouteDestinationInvertedSourcesList);
                responses[3 * i + 2] = Client.opCreate(Resp.getRouteDestinationDriveMode);
            }
            // All lines are read in one exchange.
            client.opSendRecv(slot, requests, responses);

            // Results go into a new map that replaces destinations only after every line is read.
            // A failing exchange therefore leaves the previous read in place, and lines no longer
            // named drop out.
            Map<String, Destination> read = new LinkedHashMap<>();
            for(int i = 0; i < names.length; ++i) {
                Destination d = new Destination();
                // Argument 1 of each response holds the value.
                d.sourcesList = (String)responses[3 * i].getArg(1);
                d.invertedSourcesList = (String)responses[3 * i + 1].getArg(1);
                int mode = (Integer)responses[3 * i + 2].getArg(1);
                // A mode that matches no enum value leaves driveMode null.
                for(VTEXSystemEventDriveModeEnum m : VTEXSystemEventDriveModeEnum.values())
                    if(m.intValue() == mode)
                        d.driveMode = m;
                read.put(names[i], d);
            }
            destinations = read;
        }
    }

    /**
     * Checks that a slot holds an LXI sync card
     *
     * @param client Instrument communication
     * @param slot   The slot to check
     * @throws IOException if the slot holds no LXI sync card or can not be asked
     */
    public static void query(Client client, int slot) throws IOException {
        Slot.Type type = PlatformCore.getModuleType(client, slot);
        if(type != Slot.Type.Lxisync)
            throw new IOException(String.format("Slot %d holds %s, not an LxiSync.", slot, type));
    }

    private static void call(Client client, int slot, Req req, Object... args) throws IOException {
        // The response kind has the same name as the request, so a Req with no Resp of that name
        // throws IllegalArgumentException.
        client.opSendRecv(slot, new Client.Operation[] {Client.opCreate(req, args)},
                new Client.Operation[] {Client.opCreate(Resp.valueOf(req.name()))});
    }

    /**
     * Sets the sources that drive a destination line
     *
     * @param dest Destination line name
     * @param list Comma-separated source names, "" for none
     */
    public static void setRouteDestinationSourcesList(Client client, int slot, String dest, String list) throws IOException {
        call(client, slot, Req.setRouteDestinationSourcesList, dest, list);
    }

    /**
     * Sets the sources that drive a destination line inverted
     *
     * @param dest Destination line name
     * @param list Comma-separated source names, "" for none
     */
    public static void setRouteDestinationInvertedSourcesList(Client client, int slot, String dest, String list) throws IOException {
        call(client, slot, Req.setRouteDestinationInvertedSourcesList, dest, list);
    }

    /**
     * Sets how a destination line is driven
     *
     * @param dest Destination line name
     * @param mode The drive mode
     */
    public static void setRouteDestinationDriveMode(Client client, int slot, String dest, VTEXSystemEventDriveModeEnum mode) throws IOException {
        // The mode goes as its int value, so a null mode throws NullPointerException before
        // anything is sent.
        call(client, slot, Req.setRouteDestinationDriveMode, dest, mode.intValue());
    }
}
