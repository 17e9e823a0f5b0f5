/*
 * Collects the channels listed in a split message, with the sender's client id taken from position
 * 0 and a routing stored after parsing. Positions 1 to 16 each become a Channel built from the raw
 * field text, in field order. Positions beyond 16 are ignored.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.util.ArrayList;

public class ReceivedChannels {

    private String clientId;
    private Routing routing;
    private ArrayList<Channel> channels;

    public ReceivedChannels(String[] messageContent, Routing routing) {
        parseMessageContent(messageContent);
        this.routing = routing;
    }

    private void parseMessageContent(String[] messageContent) {
        // Needs at least one element. An id of two characters or fewer becomes "UNKNOWN";
        // otherwise its first two characters are cut off.
        if(messageContent[0].length() > 2) {
            clientId = messageContent[0].substring(2, messageContent[0].length());
        } else {
            clientId = "UNKNOWN";
        }

        // A fresh list is made on every parse, so getChannels is not null after construction
        // unless the setter replaces the list.
        channels = new ArrayList<>();

        // Only position 1 is filtered: it is skipped when its first character is '0', and an empty
        // value there throws on substring. Positions 2 to 16 are added whatever they hold, so the
        // list holds at most 16 entries.
        if(messageContent.length >= 2 && !messageContent[1].substring(0,1).contentEquals("0")) {
            channels.add(new Channel(messageContent[1]));
        }

        if(messageContent.length >= 3) {
            channels.add(new Channel(messageContent[2]));
        }

        if(messageContent.length >= 4) {
            channels.add(new Channel(messageContent[3]));
        }

        if(messageContent.length >= 5) {
            channels.add(new Channel(messageContent[4]));
        }

        if(messageContent.length >= 6) {
            channels.add(new Channel(messageContent[5]));
        }

        if(messageContent.length >= 7) {
            channels.add(new Channel(messageContent[6]));
        }

        if(messageContent.length >= 8) {
            channels.add(new Channel(messageContent[7]));
        }

        if(messageContent.length >= 9) {
            channels.add(new Channel(messageContent[8]));
        }

        if(messageContent.length >= 10) {
            channels.add(new Channel(messageContent[9]));
        }

        if(messageContent.length >= 11) {
            channels.add(new Channel(messageContent[10]));
        }

        if(messageContent.length >= 12) {
            channels.add(new Channel(messageContent[11]));
        }

        if(messageContent.length >= 13) {
            channels.add(new Channel(messageContent[12]));
        }

        if(messageContent.length >= 14) {
            channels.add(new Channel(messageContent[13]));
        }

        if(messageContent.length >= 15) {
            channels.add(new Channel(messageContent[14]));
        }

        if(messageContent.length >= 16) {
            channels.add(new Channel(messageContent[15]));
        }

        if(messageContent.length >= 17) {
            channels.add(new Channel(messageContent[16]));
        }

    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
    }
}
