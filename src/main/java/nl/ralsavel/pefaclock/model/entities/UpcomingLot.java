/*
 * Turns one row of text fields into a typed lot record tied to a Routing, then exposes every value
 * through getters and setters. The constructor reads fixed column positions, trims each value and
 * parses number columns with Integer.valueOf or Float.valueOf. Non-numeric text in a parsed column
 * throws NumberFormatException out of the constructor. A row with fewer than ten entries only
 * marks the lot empty and leaves all other fields at their defaults.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.util.Locale;

public class UpcomingLot {

    /**
     * Set to true only when the row has fewer than ten entries. A full row with blank text stays
     * non-empty.
     */
    private boolean isEmpty;

    private String articleCode;
    private String quality;
    private int lotNumber;
    private int supplyNumber;
    private int supplyLineNumber;
    private String vesselCode;
    private float totalWeight;
    private int numberOfBoxes;
    private String calibre;
    private boolean pallet;
    private boolean variable;
    private boolean block;
    private String certificate;
    private Routing routing;

    /**
     * Parsing runs before routing is assigned. If parsing throws, no object is built, so the
     * routing is never kept.
     */
    public UpcomingLot(String[] lotContentArray, Routing routing) {
        parseLotContent(lotContentArray);
        this.routing = routing;
    }

    private void parseLotContent(String[] lotContentArray)
    {
        // Because of this early return, the later checks for at least 3, 5 and 10 entries always
        // pass. A row of exactly ten entries fills article code, calibre and quality only, leaving
        // the numbers at 0, the flags false and the other strings null.
        if(lotContentArray.length < 10){
            isEmpty = true;
            return;
        }
        if(lotContentArray.length >= 3)
            articleCode = lotContentArray[2].trim();
        if(lotContentArray.length >= 5)
            calibre = String.format(Locale.ROOT, "%03d", Integer.valueOf(lotContentArray[4].trim()));
        if(lotContentArray.length >= 10)
            quality = lotContentArray[9].trim();
        if(lotContentArray.length >= 11)
            numberOfBoxes = Integer.valueOf(lotContentArray[10].trim());
        if(lotContentArray.length >= 13)
            lotNumber = Integer.valueOf(lotContentArray[12].trim());
        if(lotContentArray.length >= 14)
            vesselCode = lotContentArray[13].trim();
        if(lotContentArray.length >= 18)
            totalWeight = Float.valueOf(lotContentArray[17].trim());
        if(lotContentArray.length >= 22)
            certificate = lotContentArray[21].trim();
        if(lotContentArray.length >= 23)
            pallet = Integer.valueOf(lotContentArray[22].trim()) == 1 ? true : false;
        if(lotContentArray.length >= 24)
            variable = Integer.valueOf(lotContentArray[23].trim()) == 1 ? true : false;
        if(lotContentArray.length >= 25)
            block = Integer.valueOf(lotContentArray[24].trim()) == 1 ? true : false;
        // A 26-entry row sets the supply number but leaves the supply line number at 0.
        if(lotContentArray.length >= 26)
            supplyNumber = Integer.valueOf(lotContentArray[25].trim());
        if(lotContentArray.length >= 27)
            supplyLineNumber = Integer.valueOf(lotContentArray[26].trim());
    }


    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public String getArticleCode() {
        return articleCode;
    }

    public void setArticleCode(String articleCode) {
        this.articleCode = articleCode;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(int lotNumber) {
        this.lotNumber = lotNumber;
    }

    public String getVesselCode() {
        return vesselCode;
    }

    public void setVesselCode(String vesselCode) {
        this.vesselCode = vesselCode;
    }

    public float getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(float totalWeight) {
        this.totalWeight = totalWeight;
    }

    public int getNumberOfBoxes() {
        return numberOfBoxes;
    }

    public void setNumberOfBoxes(int numberOfBoxes) {
        this.numberOfBoxes = numberOfBoxes;
    }

    public String getCalibre() {
        return calibre;
    }

    public void setCalibre(String calibre) {
        this.calibre = calibre;
    }

    public boolean isPallet() {
        return pallet;
    }

    public void setPallet(boolean pallet) {
        this.pallet = pallet;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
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


}
