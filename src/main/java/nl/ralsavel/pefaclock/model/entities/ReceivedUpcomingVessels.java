/*
 * Parses an already split upcoming-vessels message into four lists of vessel strings and keeps the
 * Routing it arrived with. The constructor fills the lists through parseMessageContent before it
 * stores the routing, and parsing reads only the message elements, never the routing. Elements 1
 * to 4 each carry a ';'-separated list that goes to its own list, and element 0 is not read. After
 * parsing, the isEmpty flag tells callers whether any list received a vessel, and setEmpty can
 * overwrite that result later.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.util.ArrayList;
import java.util.Arrays;

public class ReceivedUpcomingVessels {
    private ArrayList<String> vesselsWithSuppliesInCurrentSession;
    private ArrayList<String> vesselsWithSuppliesInOtherSession;
    private ArrayList<String> vesselsWithoutSuppliesInCurrentSession;
    private ArrayList<String> vesselsWithoutSuppliesInOtherSession;

    /**
     * Computed once during parsing, so it does not follow later changes made to the lists returned
     * by the getters.
     */
    private boolean isEmpty;

    private Routing routing;

    public ReceivedUpcomingVessels(String[] messageContent, Routing routing){
        parseMessageContent(messageContent);
        this.routing = routing;
    }

    /**
     * Each list is created fresh before any element is read, so a message with fewer than five
     * elements still leaves every list non-null and simply empty.
     */
    private void parseMessageContent(String[] messageContent){
        vesselsWithSuppliesInCurrentSession = new ArrayList<String>();
        vesselsWithSuppliesInOtherSession = new ArrayList<String>();
        vesselsWithoutSuppliesInCurrentSession = new ArrayList<String>();
        vesselsWithoutSuppliesInOtherSession = new ArrayList<String>();
        //part 1
        if(messageContent.length > 1 && messageContent[1].trim().length() > 0) {
            // The -1 limit keeps trailing empty entries, so "0001A;;" gives three entries, and the
            // length check below drops the blank ones.
            ArrayList<String> vesselEntries = new ArrayList<String>(Arrays.asList(messageContent[1].split("\\;", -1)));
            for (String vesselEntry : vesselEntries) {
                if (vesselEntry.trim().length() > 4) {
                    // Drops the first four characters of each entry, so "0001ABC" is stored as
                    // "ABC"; an entry must exceed four characters after trimming, but the cut is
                    // taken from the untrimmed text.
                    vesselsWithSuppliesInCurrentSession.add(vesselEntry.substring(4, vesselEntry.length()));
                }
            }
        }
        //part 2
        if(messageContent.length > 2 && messageContent[2].trim().length() > 0) {
            ArrayList<String> vesselEntries = new ArrayList<String>(Arrays.asList(messageContent[2].split("\\;", -1)));
            for (String vesselEntry : vesselEntries) {
                if (vesselEntry.trim().length() > 4) {
                    vesselsWithSuppliesInOtherSession.add(vesselEntry.substring(4, vesselEntry.length()));
                }
            }
        }
        //part 3
        if(messageContent.length > 3 && messageContent[3].trim().length() > 0) {
            ArrayList<String> vesselEntries = new ArrayList<String>(Arrays.asList(messageContent[3].split("\\;", -1)));
            for (String vesselEntry : vesselEntries) {
                if (vesselEntry.trim().length() > 4) {
                    vesselsWithoutSuppliesInCurrentSession.add(vesselEntry.substring(4, vesselEntry.length()));
                }
            }
        }
        //part 4
        if(messageContent.length > 4 && messageContent[4].trim().length() > 0) {
            ArrayList<String> vesselEntries = new ArrayList<String>(Arrays.asList(messageContent[4].split("\\;", -1)));
            for (String vesselEntry : vesselEntries) {
                if (vesselEntry.trim().length() > 4) {
                    vesselsWithoutSuppliesInOtherSession.add(vesselEntry.substring(4, vesselEntry.length()));
                }
            }
        }
        // isEmpty is true only when no list holds a vessel. Parsing only ever sets it to true;
        // otherwise it keeps the default false.
        if((vesselsWithSuppliesInCurrentSession.isEmpty() &&
                vesselsWithSuppliesInOtherSession.isEmpty() &&
                vesselsWithoutSuppliesInCurrentSession.isEmpty() &&
                vesselsWithoutSuppliesInOtherSession.isEmpty())){
            isEmpty = true;
        }
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    /**
     * Returns the list itself, so any change a caller makes is visible through this object.
     */
    public ArrayList<String> getVesselsWithSuppliesInCurrentSession() {
        return vesselsWithSuppliesInCurrentSession;
    }

    public ArrayList<String> getVesselsWithSuppliesInOtherSession() {
        return vesselsWithSuppliesInOtherSession;
    }

    public ArrayList<String> getVesselsWithoutSuppliesInCurrentSession() {
        return vesselsWithoutSuppliesInCurrentSession;
    }

    public ArrayList<String> getVesselsWithoutSuppliesInOtherSession() {
        return vesselsWithoutSuppliesInOtherSession;
    }
}
