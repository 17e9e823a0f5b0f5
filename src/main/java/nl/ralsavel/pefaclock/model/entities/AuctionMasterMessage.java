/*
 * Turns one auction master record, already split into fields, into a typed message: field 3
 * (trimmed) chooses the kind and field 2 carries the payload. Text messages keep the payload as it
 * is. Lot info payloads are cut on ']' into segments that either become LotBox objects or mark the
 * first or last message of a series. Transaction payloads are split on semicolons and handed to
 * Transaction. After construction the setters let callers overwrite any parsed value.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.util.ArrayList;

public class AuctionMasterMessage {
    private String message;
    private Type messageType;
    private ArrayList<LotBox> lotBoxes;
    private Transaction transaction;
    private Routing routing;
    private boolean firstMessage;
    private boolean lastMessage;

    /**
     * The kind is chosen by the code letter in field 3: S, L, T or A. Any other letter, or a
     * record of fewer than four fields, leaves messageType null.
     */
    public enum Type {
        MESSAGE,
        LOTINFO,
        TRANSACTION,
        ALARM
    }

    /**
     * This constructor gets the raw auction master message content with syntax from the socket
     * @param auctionMasterMessageContentArray the raw auction master message content array
     * @param routing the routing with channel number, clock number, clock board number, message board message
     */
    public AuctionMasterMessage(String[] auctionMasterMessageContentArray, Routing routing) {
        // set first: parsing hands the routing to each lot box
        this.routing = routing;
        parseAuctionMasterMessage(auctionMasterMessageContentArray);
    }

    private void parseAuctionMasterMessage(String[] auctionMasterMessageContentArray) {
        String[] splittedLotContent;

        // Short records are skipped entirely, so every field keeps its default of null or false.
        if (auctionMasterMessageContentArray.length >= 4) {
            if (auctionMasterMessageContentArray[3].trim().contentEquals("S")) {
                messageType = Type.MESSAGE;
                this.message = auctionMasterMessageContentArray[2];
            }
            else if (auctionMasterMessageContentArray[3].trim().contentEquals("L")) {
                messageType = Type.LOTINFO;
                lotBoxes = new ArrayList<>();
                // The -1 limit keeps empty trailing segments. For example, "x]y]" gives "x", "y"
                // and "", and the empty last segment matches none of the markers below.
                splittedLotContent = auctionMasterMessageContentArray[2].split("\\]", -1);

                for (int i = 0; i < splittedLotContent.length; i++) {
                    // Markers are tested in this order, so a segment holding both LB and LA counts
                    // only as a lot box and does not set firstMessage.
                    if (splittedLotContent[i].contains("LB")) {
                        LotBox lotBox = new LotBox(splittedLotContent[i].split("\\;", -1), routing);
                        lotBoxes.add(lotBox);
                    }
                    else if (splittedLotContent[i].contains("LA")) {
                        firstMessage = true;
                    }
                    else if (splittedLotContent[i].contains("LE")) {
                        lastMessage = true;
                    }
                }
            }
            else if (auctionMasterMessageContentArray[3].trim().contentEquals("T")) {
                messageType = Type.TRANSACTION;
                splittedLotContent = auctionMasterMessageContentArray[2].split("\\;", -1);
                transaction = new Transaction(splittedLotContent);
            }
            else if (auctionMasterMessageContentArray[3].trim().contentEquals("A")) {
                // Alarm records keep no payload; only the type is set.
                messageType = Type.ALARM;
            }
        }
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Type getMessageType() {
        return messageType;
    }

    public void setMessageType(Type messageType) {
        this.messageType = messageType;
    }

    public ArrayList<LotBox> getLotBoxes() {
        return lotBoxes;
    }

    public void setLotBoxes(ArrayList<LotBox> lotBoxes) {
        this.lotBoxes = lotBoxes;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public boolean isFirstMessage() {
        return firstMessage;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }
}
