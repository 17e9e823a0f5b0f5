/*
 * Plain settings holder with no parsing or checks: channel uplift values, preferred and selected
 * buyer numbers, preferred currency and auction code. Each value is read and written through its
 * own getter and setter.
 */
package nl.ralsavel.pefaclock.model.entities;

public class AuctionSettings {
    /**
     * Both uplift fields read 0.0 until their setter is called.
     */
    private float channelUpliftPerWeightUnit;
    private float channelUpliftPercentage;
    /**
     * Preferred and selected buyer numbers are separate fields; setting one never changes the
     * other, and both read 0 until set.
     */
    private int preferredBuyerNumber;
    private int selectedBuyerNumber;
    private String preferredCurrency;
    private String auctionCode;

    public float getChannelUpliftPercentage() {
        return channelUpliftPercentage;
    }

    public void setChannelUpliftPercentage(float channelUpliftPercentage) {
        this.channelUpliftPercentage = channelUpliftPercentage;
    }

    public float getChannelUpliftPerWeightUnit() {
        return channelUpliftPerWeightUnit;
    }

    public void setChannelUpliftPerWeightUnit(float channelUpliftPerWeightUnit) {
        this.channelUpliftPerWeightUnit = channelUpliftPerWeightUnit;
    }

    public int getPreferredBuyerNumber() {
        return preferredBuyerNumber;
    }

    public void setPreferredBuyerNumber(int preferredBuyerNumber) {
        this.preferredBuyerNumber = preferredBuyerNumber;
    }

    public String getPreferredCurrency() {
        return preferredCurrency;
    }

    public void setPreferredCurrency(String preferredCurrency) {
        this.preferredCurrency = preferredCurrency;
    }

    public String getAuctionCode() {
        return auctionCode;
    }

    public void setAuctionCode(String auctionCode) {
        this.auctionCode = auctionCode;
    }

    public void setSelectedBuyerNumber(int buyerNumber) {
        selectedBuyerNumber = buyerNumber;
    }

    public int getSelectedBuyerNumber() {
        return selectedBuyerNumber;
    }
}
