/*
 * Models one row of an extranet table. The annotated type and columns come from JSON, and the
 * remaining fields hold values set through setters. Rows form a tree: a parent keeps its children
 * in a list and has a collapsed flag for display. Lot fields (auction code, supply number and
 * supply-line number) identify a lot, and isEqualToLotRow compares them. Several flags, such as
 * hasPretakes and hasImages, are stored separately from the lists they describe and are not kept
 * in step automatically.
 */
package nl.ralsavel.pefaclock.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ExtranetRow{
    /**
     * HEADER, CHILD and FOOTER are values for type, while the SECTION constants are values for
     * section. The two sets overlap numerically, with CHILD and SECTION_MARKET_PRICES both 1, so
     * compare each field only with its own set.
     */
    public static final int HEADER = 0;
    public static final int CHILD = 1;
    public static final int FOOTER = 2;
    public static final int SECTION_MARKET_PRICES      = 1;
    public static final int SECTION_SUPPLY_OVERVIEW    = 2;
    public static final int SECTION_ACTUAL_SUPPLIES    = 3;
    public static final int SECTION_TRANSACTIONS       = 4;
    public static final int SECTION_EXPECTED_SUPPLIES  = 5;

    @SerializedName("type")
    private int type;
    @SerializedName("columns")
    private ArrayList<ExtranetColumn> columns;

    /**
     * Field initializers give each new row an empty child list, empty pretake and image lists, a
     * collapsed state and visible pretakes. Gson keeps these defaults when it builds a row through
     * the implicit no-argument constructor and the JSON lacks those keys.
     */
    private ArrayList<ExtranetRow> children = new ArrayList<>();
    private boolean isCollapsed = true;

    /**
     * Numeric weight and price values sit beside their string counterparts such as weight and
     * priceOwnCurrency; setting one does not update the other.
     */
    private float totalWeight;
    private float weightValue;

    private float totalSoldWeight;
    private String weight;
    private String quality;
    private String numberOfBoxes;

    private int section;

    private String auctionCode;
    private int supplyLineNumber;
    private int supplyNumber;
    private boolean isActive;
    private boolean hasActiveLot;

    private String title;
    private String subTitle;
    private String lotType;
    private boolean sold;
    private boolean certificate;

    private String priceOwnCurrency;
    private String priceOtherCurrency;
    private float priceValue;

    private String weightUnit;
    /**
     * header is a plain reference to another row; addChild does not touch it, so it has to be set
     * with setHeader.
     */
    private ExtranetRow header;
    private ArrayList<Pretake> pretakes = new ArrayList<>();
    /**
     * hasPretakes is independent of the pretakes list: filling the list leaves the flag unchanged.
     */
    private boolean hasPretakes;
    private boolean pretakesVisible = true;
    private boolean wasUnsoldWhenLoaded;
    private ArrayList<String> images = new ArrayList<>();
    /**
     * hasImages() reports this flag, not whether images holds entries; addImage leaves it
     * unchanged, so call setHasImages to keep the two in step.
     */
    private boolean hasImages;
    private boolean showImages;

    public ArrayList<ExtranetColumn> getColumns() {
        return columns;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the live list, so adding through it has the same effect as addChild.
     */
    public ArrayList<ExtranetRow> getChildren() {
        return children;
    }

    /**
     * Replaces the list reference; a null argument makes later addChild calls throw
     * NullPointerException.
     */
    public void setChildren(ArrayList<ExtranetRow> children) {
        this.children= children;
    }

    public void addChild(ExtranetRow child) {
        this.children.add(child);
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(boolean collapsed) {
        isCollapsed = collapsed;
    }

    public float getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(float totalWeight) {
        this.totalWeight = totalWeight;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getNumberOfBoxes() {
        return numberOfBoxes;
    }

    public void setNumberOfBoxes(String numberOfBoxes) {
        this.numberOfBoxes = numberOfBoxes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public boolean isSold() {
        return sold;
    }

    public void setSold(boolean sold) {
        this.sold = sold;
    }

    public boolean isCertificate() {
        return certificate;
    }

    public void setCertificate(boolean certificate) {
        this.certificate = certificate;
    }

    public String getLotType() {
        return lotType;
    }

    public void setLotType(String lotType) {
        this.lotType = lotType;
    }

    public String getPriceOwnCurrency() {
        return priceOwnCurrency;
    }

    public void setPriceOwnCurrency(String priceOwnCurrency) {
        this.priceOwnCurrency = priceOwnCurrency;
    }

    public String getPriceOtherCurrency() {
        return priceOtherCurrency;
    }

    public void setPriceOtherCurrency(String priceOtherCurrency) {
        this.priceOtherCurrency = priceOtherCurrency;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getAuctionCode() {
        return auctionCode;
    }

    public void setAuctionCode(String auctionCode) {
        this.auctionCode = auctionCode;
    }

    public int getSupplyNumber() {
        return supplyNumber;
    }

    public void setSupplyNumber(int supplyNumber) {
        this.supplyNumber = supplyNumber;
    }

    public int getSupplyLineNumber() {
        return supplyLineNumber;
    }

    public void setSupplyLineNumber(int supplyLineNumber) {
        this.supplyLineNumber = supplyLineNumber;
    }

    public boolean hasActiveLot() {
        return hasActiveLot;
    }

    public void setHasActiveLot(boolean hasActiveLot) {
        this.hasActiveLot = hasActiveLot;
    }

    public boolean isEqualToLotRow(ExtranetRow lotRow) {
        return lotRow.getAuctionCode().contentEquals(this.auctionCode) &&
                lotRow.getSupplyLineNumber() == this.supplyLineNumber &&
                lotRow.getSupplyNumber() == this.supplyNumber;
    }

    public ArrayList<Pretake> getPretakes() {
        return pretakes;
    }

    /**
     * Same rule as setChildren: the given list is kept, not copied.
     */
    public void setPretakes(ArrayList<Pretake> pretakes) {
        this.pretakes = pretakes;
    }

    public boolean isHasPretakes() {
        return hasPretakes;
    }

    public void setHasPretakes(boolean hasPretakes) {
        this.hasPretakes = hasPretakes;
    }

    public ExtranetRow getHeader() {
        return header;
    }

    public void setHeader(ExtranetRow header) {
        this.header = header;
    }

    public float getWeightValue() {
        return weightValue;
    }

    public void setWeightValue(float weightValue) {
        this.weightValue = weightValue;
    }

    public float getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(float priceValue) {
        this.priceValue = priceValue;
    }

    public float getTotalSoldWeight() {
        return totalSoldWeight;
    }

    public void setTotalSoldWeight(float totalSoldWeight) {
        this.totalSoldWeight = totalSoldWeight;
    }

    public boolean isPretakesVisible() {
        return pretakesVisible;
    }

    public void setPretakesVisible(boolean pretakesVisible) {
        this.pretakesVisible = pretakesVisible;
    }

    /**
     * Set by callers; nothing in this class compares it with sold.
     */
    public boolean wasUnsoldWhenLoaded() {
        return wasUnsoldWhenLoaded;
    }

    public void setWasUnsoldWhenLoaded(boolean wasUnsoldWhenLoaded) {
        this.wasUnsoldWhenLoaded = wasUnsoldWhenLoaded;
    }

    public void addImage(String image) {
        images.add(image);
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setHasImages(boolean hasImages) {
        this.hasImages = hasImages;
    }

    public boolean hasImages() {
        return hasImages;
    }

    public boolean showImages() {
        return showImages;
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
    }
}
