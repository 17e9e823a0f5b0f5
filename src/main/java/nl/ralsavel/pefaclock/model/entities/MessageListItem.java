/*
 * Turns a split message array into one list row: auction code, time, text, type and auction name,
 * each read from a fixed position and left null when the array is too short.
 */
package nl.ralsavel.pefaclock.model.entities;

public class MessageListItem {

    private String message;
    private String time;
    private AuctionMasterMessage.Type type;
    private String auction;
    private String auctionName;

    public MessageListItem(String[] messageContentArray) {
        parseMessageListItem(messageContentArray);
    }

    private void parseMessageListItem(String[] messageContentArray) {
        // Only positions 1, 3, 5, 6 and 11 are read, each trimmed.
        if(messageContentArray.length > 1) {
            auction = messageContentArray[1].trim();
        }
        if(messageContentArray.length > 3) {
            // Keeps everything before the last colon, e.g. "10:15:30" becomes "10:15"; a value
            // with no colon gives an end index of -1 and throws.
            time = messageContentArray[3].trim().substring(0,messageContentArray[3].trim().lastIndexOf(":"));
        }
        if(messageContentArray.length > 5) {
            message = messageContentArray[5].trim();
        }
        if(messageContentArray.length > 6) {
            // "A" maps to ALARM and "S" to MESSAGE; any other code, blank included, leaves type
            // null.
            switch(messageContentArray[6].trim()) {
                case "A":
                    type = AuctionMasterMessage.Type.ALARM;
                    break;
                case "L":
                    type = AuctionMasterMessage.Type.LOTINFO;
                    // "L" falls through to "T"; both end up as ALARM
                case "T":
                    type = AuctionMasterMessage.Type.TRANSACTION;
                    type = AuctionMasterMessage.Type.ALARM;
                    break;
                case "S":
                    type = AuctionMasterMessage.Type.MESSAGE;
                    break;
                default:
                    type = null;
                    break;
            }
        }
        if(messageContentArray.length > 11) {
            auctionName = messageContentArray[11].trim();
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public AuctionMasterMessage.Type getType() {
        return type;
    }

    public void setType(AuctionMasterMessage.Type type) {
        this.type = type;
    }

    public String getAuction() {
        return auction;
    }

    public void setAuction(String auction) {
        this.auction = auction;
    }

    public void setAuctionName(String auctionName) {
        this.auctionName = auctionName;
    }

    public String getAuctionName() {
        return auctionName;
    }
}
