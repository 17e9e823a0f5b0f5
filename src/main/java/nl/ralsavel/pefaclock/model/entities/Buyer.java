/*
 * Holds one buyer, built either from a number alone or from a split socket record whose fixed
 * positions give number, name, auction code, budget, limit and currency. Allowed channels arrive
 * separately through setAllowedChannels(String), which either flags every channel as allowed or
 * fills a list of channel codes. Routing is only stored; parsing does not read it.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.util.ArrayList;

public class Buyer {
    private int buyerNumber;
    private String buyerName;
    private String auctionCode;
    private double budget;
    private double limit;
    private ArrayList<String> allowedChannels;
    private Routing routing;
    private boolean allChannelsAllowed;
    private String currency;

    public Buyer(int buyerNumber) {
        this.buyerNumber = buyerNumber;
    }

    /**
     * This constructor gets the raw buyer line content with syntax from the socket
     * @param buyerRecordSplitted the raw buyer content array
     * @param routing the routing with channel number, clock number, clock board number, message board message
     */
    public Buyer(String[] buyerRecordSplitted, Routing routing) {
        this.routing = routing;
        parseData(buyerRecordSplitted);
    }

    /**
     * Reads positions 1, 2, 4, 6, 7 and 8 and skips 0, 3 and 5. Each position is read only when
     * the array is long enough, so a short record leaves the rest at 0 or null. Numeric fields are
     * trimmed and passed to Integer.valueOf or Double.valueOf, which throw NumberFormatException
     * on text that is not a number.
     */
    private void parseData(String[] splittedRecord)
    {
        if (splittedRecord.length > 1)
            this.buyerNumber = Integer.valueOf(splittedRecord[1].trim());

        if (splittedRecord.length > 2)
            this.buyerName = splittedRecord[2].trim();

        if (splittedRecord.length > 4)
            this.auctionCode = splittedRecord[4].trim();

        if (splittedRecord.length > 6)
            this.budget = Double.valueOf(splittedRecord[6].trim());

        if (splittedRecord.length > 7)
            this.limit = Double.valueOf(splittedRecord[7].trim());

        if (splittedRecord.length > 8) {
            this.currency = splittedRecord[8].trim();
        }
    }

    public int getBuyerNumber() {
        return buyerNumber;
    }

    public void setBuyerNumber(int buyerNumber) {
        this.buyerNumber = buyerNumber;
    }

    public ArrayList<String> getAllowedChannels() {
        return allowedChannels;
    }

    public void setAllowedChannels(ArrayList<String> allowedChannels) {
        this.allowedChannels = allowedChannels;
    }

    /**
     * This method sets the channels whereon this buyer is allowed
     * @param channels the list of channels whereon buyer is allowed
     */
    public void setAllowedChannels(String channels) {
        // Only the exact string "0" means all channels. It sets the flag and leaves
        // allowedChannels as it was, which is null if the list was never set.
        if (channels.contentEquals("0"))
            allChannelsAllowed = true;
        else {
            this.allowedChannels = new ArrayList<>();
            // Drops the last character, then splits on '+'. For example, "3+12+" becomes "3+12"
            // and yields "3" and "12".
            String[] splittedStringValue = channels.substring(0, channels.length() - 1).split("\\+", -1);

            for (String stringValue : splittedStringValue) {
                allowedChannels.add(stringValue);
            }
        }
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public String getAuctionCode() {
        return auctionCode;
    }

    public void setAuctionCode(String auctionCode) {
        this.auctionCode = auctionCode;
    }

    public double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        this.budget = budget;
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public boolean isAllChannelsAllowed() {
        return allChannelsAllowed;
    }

    public void setAllChannelsAllowed(boolean allChannelsAllowed) {
        this.allChannelsAllowed = allChannelsAllowed;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
