/*
 * Builds one auction lot from an array of positional text fields and exposes each value through
 * getters and setters. The constructor hands the array to parseLotContent and then stores the
 * routing object. Each field is read only when the array is long enough to hold its position. An
 * array with fewer than 20 entries marks the lot empty after reading only the auction. The parser
 * also decodes 3-character chunks into three display bar descriptors and turns two remaining/total
 * pairs into progress fractions. Setters only assign and never recompute the derived values.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CurrentLot {
    /**
     * Set by the constructor after parsing and never read by the parser, so it is present even for
     * a lot flagged empty.
     */
    private Routing routing;

    private String auction;
    private String collectCentre;
    private String vesselCode;
    private String vesselName;
    private String fishingGround;
    private String daysAtSea;
    private String fishingMethodCode;
    private String speciesCode;
    private String sizeCode;
    private String formCode;
    private String processingCode;
    private String preservationCode;
    private String qualityCode;
    private float weightPerBox;
    private int minTaking;
    private int lotNumber;
    private float weightRemainder;
    /**
     * Derived during parsing from weightRemainder; setting either one later does not update the
     * other.
     */
    private boolean remainderBox;
    private int totalBoxes;
    private String remarkCode;
    private String remarkText;
    private String buyerUnsold;
    private String currencyClock;
    private float lastTransactionPrice;
    private String localArticleCode;
    private String localArticleDescription;
    private float lastTransactionPriceQuality;
    private String qim;
    private String speciesNameLatin;
    private String speciesOriginSea;
    private int weightDecimals;
    private String unit;
    private String sameArticleAmount;
    private float lastTrendPrice1;
    private float lastTrendPrice2;
    private float lastTrendPrice3;
    private float lastTrendPrice4;
    private String lastTrendVessel1;
    private String lastTrendVessel2;
    private String lastTrendVessel3;
    private String lastTrendVessel4;
    private float lastTrendPriceQuality1;
    private float lastTrendPriceQuality2;
    private float lastTrendPriceQuality3;
    private float lastTrendPriceQuality4;
    private String lastTrendVesselQuality1;
    private String lastTrendVesselQuality2;
    private String lastTrendVesselQuality3;
    private String lastTrendVesselQuality4;
    /**
     * These three start as empty strings, so their getters return "" rather than null when the
     * array is too short to reach them.
     */
    private String fishingCertificateVessel = "";
    private String fishingCertificate = "";
    private String fishingCertificateSupplyLine = "";
    /**
     * Stays null unless the array has at least 91 entries; when it does, all three bars are
     * created together, so callers must handle null for shorter lots.
     */
    private DynamicBarInfo bar1;
    private DynamicBarInfo bar2;
    private DynamicBarInfo bar3;
    private boolean isPallet;
    private boolean isVariable;
    private boolean isBlock;
    /**
     * Never set by parseLotContent, so it stays false unless setSpecialLot is called.
     */
    private boolean isSpecialLot = false;
    /**
     * Set only by the early return for arrays shorter than 20 entries; every field except auction
     * then keeps its default.
     */
    private boolean isEmpty = false;
    private String channelColor;
    private int supplyNumber;
    private int supplyLineNumber;
    /**
     * -1 means unknown; it stays -1 unless the array has at least 110 entries.
     */
    private float auctionProgress = -1f;
    private float speciesProgress = -1f;
    /**
     * Stays null when the field is absent, blank or not a valid date.
     */
    private Date dayOfCatch;
    private boolean perCollectCentre;

    /**
     * A null array throws NullPointerException before routing is stored, and any numeric parse
     * failure inside parseLotContent propagates out of this constructor.
     */
    public CurrentLot(String[] lotContentArray, Routing r) {
        parseLotContent(lotContentArray);
        this.routing = r;
    }

    /**
     * Reads from positional index 1 upward; index 0 and several gaps are never read. Positions
     * depend on length checks, so one missing trailing entry only drops the fields at or beyond
     * it. Numeric fields use Integer.valueOf or Float.valueOf on trimmed text, so a blank or
     * non-numeric entry throws NumberFormatException and aborts construction.
     */
    private void parseLotContent(String[] L) {
        // Read before the emptiness check so an emptied lot can still report its auction.
        if (L.length >= 2)
            this.auction = L[1].trim();

        //lot has been emptied
        if (L.length < 20){
            isEmpty = true;
            return;
        }

        // From here the array has at least 20 entries, so every guard up to index 18 always
        // passes; later fields depend on the actual length.
        if (L.length >= 3)
            this.collectCentre = L[2].trim();
        if (L.length >= 4)
            this.vesselCode = L[3].trim();
        if (L.length >= 5)
            this.vesselName = L[4].trim();
        if (L.length >= 6)
            this.fishingGround = L[5].trim();
        if (L.length >= 7)
            this.daysAtSea = L[6].trim();
        if (L.length >= 10)
            this.speciesCode = L[9].trim();
        if (L.length >= 11)
            this.sizeCode = L[10].trim();
        if (L.length >= 12)
            this.formCode = L[11].trim();
        if (L.length >= 13)
            this.processingCode = L[12].trim();
        if (L.length >= 14)
            this.preservationCode = L[13].trim();
        if (L.length >= 15)
            this.fishingMethodCode = L[14].trim();
        if (L.length >= 16)
            this.qualityCode = L[15].trim();
        // A blank entry here throws rather than giving 0.
        if (L.length >= 18)
            this.weightPerBox = Float.valueOf(L[17].trim());
        if (L.length >= 19)
            this.minTaking = Integer.valueOf(L[18].trim());
        if (L.length >= 22)
            this.lotNumber = Integer.valueOf(L[21].trim());
        if (L.length >= 23)
            this.weightRemainder = Float.valueOf(L[22].trim());
        // Only a strictly positive remainder counts: "2.5" sets the flag, while "0" or a negative
        // value leaves it false.
        if (L.length >= 23)
            if (weightRemainder > 0f)
                this.remainderBox = true;
        if (L.length >= 25)
            this.totalBoxes = Integer.valueOf(L[24].trim());
        if (L.length >= 28)
            this.remarkCode = L[27].trim();
        if (L.length >= 29)
            this.remarkText = L[28].trim();
        if (L.length >= 30)
            this.buyerUnsold = L[29].trim();
        if (L.length >= 32)
            this.currencyClock = L[31].trim();
        // When the array has fewer than 34 entries this stays 0.0, which cannot be told apart from
        // a real zero price.
        if (L.length >= 34)
            this.lastTransactionPrice = Float.valueOf(L[33].trim());
        if (L.length >= 36)
            this.localArticleCode = L[35].trim();
        if (L.length >= 37)
            this.localArticleDescription = L[36].trim();
        if (L.length >= 44)
            this.lastTransactionPriceQuality = Float.valueOf(L[43].trim());
        if (L.length >= 51)
            this.qim = L[50].trim();
        if (L.length >= 52)
            this.speciesNameLatin = L[51].trim();
        if (L.length >= 53)
            this.speciesOriginSea = L[52].trim();
        if (L.length >= 54)
            this.weightDecimals = Integer.valueOf(L[53].trim());
        if (L.length >= 55)
            this.unit = L[54].trim();
        // Trend values are stored in reverse: index 68 becomes number 4 and index 71 becomes
        // number 1. The quality prices (73–76) and both vessel lists (78–81, 83–86) follow the
        // same reversed order.
        if (L.length >= 69)
            this.lastTrendPrice4 = Float.valueOf(L[68].trim());
        if (L.length >= 70)
            this.lastTrendPrice3 = Float.valueOf(L[69].trim());
        if (L.length >= 71)
            this.lastTrendPrice2 = Float.valueOf(L[70].trim());
        if (L.length >= 72)
            this.lastTrendPrice1 = Float.valueOf(L[71].trim());
        if (L.length >= 74)
            this.lastTrendPriceQuality4 = Float.valueOf(L[73].trim());
        if (L.length >= 75)
            this.lastTrendPriceQuality3 = Float.valueOf(L[74].trim());
        if (L.length >= 76)
            this.lastTrendPriceQuality2 = Float.valueOf(L[75].trim());
        if (L.length >= 77)
            this.lastTrendPriceQuality1 = Float.valueOf(L[76].trim());
        if (L.length >= 79)
            this.lastTrendVessel4 = L[78].trim();
        if (L.length >= 80)
            this.lastTrendVessel3 = L[79].trim();
        if (L.length >= 81)
            this.lastTrendVessel2 = L[80].trim();
        if (L.length >= 82)
            this.lastTrendVessel1 = L[81].trim();
        if (L.length >= 84)
            this.lastTrendVesselQuality4 = L[83].trim();
        if (L.length >= 85)
            this.lastTrendVesselQuality3 = L[84].trim();
        if (L.length >= 86)
            this.lastTrendVesselQuality2 = L[85].trim();
        if (L.length >= 87)
            this.lastTrendVesselQuality1 = L[86].trim();
        // Kept as raw text, so no numeric check happens here.
        if (L.length >= 89)
            this.sameArticleAmount = L[88].trim();
        //read dynamic bars
        if (L.length >= 91) {
            // Counts whole 3-character chunks and drops any trailing remainder: a 10-character
            // field gives (10 - 1) / 3 = 3 chunks and ignores the last character.
            int dynamicBarsCount = (L[90].trim().length() - (L[90].trim().length()%3))/3;
            ArrayList<DynamicBarInfo> dynamicBarsList = new ArrayList<>();
            for(int i = 0; i < dynamicBarsCount; i++){
                // Chunk i covers characters 3i to 3i+2 of the trimmed field; DynamicBarInfo
                // decodes it.
                dynamicBarsList.add(new DynamicBarInfo(L[90].trim().substring(i*3, i*3+3)));
            }

            //make sure all bars have default colors
            bar1 = new DynamicBarInfo(DynamicBarInfo.DataType.NONE, DynamicBarInfo.BarColor.NONE);
            bar2 = new DynamicBarInfo(DynamicBarInfo.DataType.NONE, DynamicBarInfo.BarColor.NONE);
            bar3 = new DynamicBarInfo(DynamicBarInfo.DataType.NONE, DynamicBarInfo.BarColor.NONE);

            //pick the relevant bars to display
            for(DynamicBarInfo b : dynamicBarsList){
                if(b.getBarNumber() == 1){
                    if(b.getBarColor() == DynamicBarInfo.BarColor.RED){
                        bar1.setBarColor(DynamicBarInfo.BarColor.RED);
                    }
                    if(b.getDataType() == DynamicBarInfo.DataType.DAY_OF_CATCH){
                        bar1.setHasDayOfCatch(true);
                    } else if(bar1.getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE & b.getDataType() == DynamicBarInfo.DataType.FISHING_METHOD | bar1.getDataType() == DynamicBarInfo.DataType.FISHING_METHOD & b.getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE){
                        bar1.setDataType(DynamicBarInfo.DataType.FISHING_METHOD_AND_CERTIFICATE);
                    } else if(b.getDataType() != null){
                        bar1.setDataType(b.getDataType());
                    }

                } else if(b.getBarNumber() == 2){
                    if(b.getBarColor() == DynamicBarInfo.BarColor.RED){
                        bar2.setBarColor(DynamicBarInfo.BarColor.RED);
                    }
                    if(b.getDataType() == DynamicBarInfo.DataType.DAY_OF_CATCH){
                        bar2.setHasDayOfCatch(true);
                    } else if(bar2.getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE & b.getDataType() == DynamicBarInfo.DataType.FISHING_METHOD | bar2.getDataType() == DynamicBarInfo.DataType.FISHING_METHOD & b.getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE){
                        bar2.setDataType(DynamicBarInfo.DataType.FISHING_METHOD_AND_CERTIFICATE);
                    } else if(b.getDataType() != null){
                        bar2.setDataType(b.getDataType());
                    }
                } else if(b.getBarNumber() == 3){
                    if(b.getBarColor() == DynamicBarInfo.BarColor.RED){
                        bar3.setBarColor(DynamicBarInfo.BarColor.RED);
                    }
                    if(b.getDataType() == DynamicBarInfo.DataType.DAY_OF_CATCH){
                        bar3.setHasDayOfCatch(true);
                    } else if(bar3.getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE & b.getDataType() == DynamicBarInfo.DataType.FISHING_METHOD | bar3.getDataType() == DynamicBarInfo.DataType.FISHING_METHOD & b.getDataType() == DynamicBarInfo.DataType.FISHING_CERTIFICATE){
                        bar3.setDataType(DynamicBarInfo.DataType.FISHING_METHOD_AND_CERTIFICATE);
                    } else if(b.getDataType() != null){
                        bar3.setDataType(b.getDataType());
                    }
                }

            }
        }
        if (L.length >= 92)
            this.fishingCertificateVessel = L[91].trim();
        if (L.length >= 93)
            this.fishingCertificate = L[92].trim();
        if (L.length >= 94)
            this.fishingCertificateSupplyLine = L[93].trim();
        //todo: what is pos 95?
        if (L.length >= 96)
            this.isPallet = L[95].trim().contentEquals("1");
        if (L.length >= 97)
            this.isVariable = L[96].trim().contentEquals("1");
        if (L.length >= 98)
            this.isBlock = L[97].trim().contentEquals("1");
        // Stored as the raw trimmed text, with no colour parsing.
        if (L.length >= 104)
            this.channelColor = L[103].trim();
        if (L.length >= 105)
            this.supplyNumber = Integer.valueOf(L[104].trim());
        if (L.length >= 106)
            this.supplyLineNumber = Integer.valueOf(L[105].trim());
        // The species and auction progress need all four entries at indexes 106–109, so both are
        // set together or both stay -1. Each is the sold fraction 1 - remaining/total: 25
        // remaining of 100 gives 0.75. Float division by a zero total gives a non-finite value
        // rather than an exception.
        if (L.length >= 110){
            float toSell = Float.valueOf(L[106].trim());
            float total = Float.valueOf(L[107].trim());
            this.speciesProgress = 1.0f - toSell/total;

            toSell = Float.valueOf(L[108].trim());
            total = Float.valueOf(L[109].trim());
            this.auctionProgress = 1.0f - toSell/total;
        }
        if (L.length >= 111){
            try {
                // Blank text yields null. Otherwise the text is parsed as a four-digit year,
                // two-digit month and two-digit day in the default time zone. The formatter is
                // lenient by default, so an out-of-range month or day rolls over instead of
                // failing.
                this.dayOfCatch = L[110].trim().length() > 0 ? new SimpleDateFormat("yyyyMMdd").parse(L[110].trim()) : null;
            } catch (ParseException e) {
                // A parse failure prints the stack trace and leaves dayOfCatch null, and parsing
                // then continues with the next field.
                e.printStackTrace();
            }
        }
        if (L.length >= 112){
            // Any positive integer counts as true, while "0" or a negative value gives false. A
            // blank or non-numeric entry throws.
            this.perCollectCentre = Integer.valueOf(L[111].trim()) > 0;
        }
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public String getAuction() {
        return auction;
    }

    public void setAuction(String auction) {
        this.auction = auction;
    }

    public String getCollectCentre() {
        return collectCentre;
    }

    public void setCollectCentre(String collectCentre) {
        this.collectCentre = collectCentre;
    }

    public String getVesselCode() {
        return vesselCode;
    }

    public void setVesselCode(String vesselCode) {
        this.vesselCode = vesselCode;
    }

    public String getVesselName() {
        return vesselName;
    }

    public void setVesselName(String vesselName) {
        this.vesselName = vesselName;
    }

    public String getFishingGround() {
        return fishingGround;
    }

    public void setFishingGround(String fishingGround) {
        this.fishingGround = fishingGround;
    }

    public String getDaysAtSea() {
        return daysAtSea;
    }

    public void setDaysAtSea(String daysAtSea) {
        this.daysAtSea = daysAtSea;
    }

    public String getFishingMethodCode() {
        return fishingMethodCode;
    }

    public void setFishingMethodCode(String fishingMethodCode) {
        this.fishingMethodCode = fishingMethodCode;
    }

    public String getSpeciesCode() {
        return speciesCode;
    }

    public void setSpeciesCode(String speciesCode) {
        this.speciesCode = speciesCode;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getFormCode() {
        return formCode;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public String getProcessingCode() {
        return processingCode;
    }

    public void setProcessingCode(String processingCode) {
        this.processingCode = processingCode;
    }

    public String getPreservationCode() {
        return preservationCode;
    }

    public void setPreservationCode(String preservationCode) {
        this.preservationCode = preservationCode;
    }

    public String getQualityCode() {
        return qualityCode;
    }

    public void setQualityCode(String qualityCode) {
        this.qualityCode = qualityCode;
    }

    public float getWeightPerBox() {
        return weightPerBox;
    }

    public void setWeightPerBox(float weightPerBox) {
        this.weightPerBox = weightPerBox;
    }

    public int getMinTaking() {
        return minTaking;
    }

    public void setMinTaking(int minTaking) {
        this.minTaking = minTaking;
    }

    public int getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(int lotNumber) {
        this.lotNumber = lotNumber;
    }

    public float getWeightRemainder() {
        return weightRemainder;
    }

    /**
     * Does not update remainderBox, so the two can disagree after this call.
     */
    public void setWeightRemainder(float weightRemainder) {
        this.weightRemainder = weightRemainder;
    }

    /**
     * Reflects only the remainder read at parse time, or a later setRemainderBox call.
     */
    public boolean getRemainderBox() {
        return remainderBox;
    }

    public void setRemainderBox(boolean remainderBox) {
        this.remainderBox = remainderBox;
    }

    public int getTotalBoxes() {
        return totalBoxes;
    }

    public void setTotalBoxes(int totalBoxes) {
        this.totalBoxes = totalBoxes;
    }

    public String getRemarkCode() {
        return remarkCode;
    }

    public void setRemarkCode(String remarkCode) {
        this.remarkCode = remarkCode;
    }

    public String getRemarkText() {
        return remarkText;
    }

    public void setRemarkText(String remarkText) {
        this.remarkText = remarkText;
    }

    public String getBuyerUnsold() {
        return buyerUnsold;
    }

    public void setBuyerUnsold(String buyerUnsold) {
        this.buyerUnsold = buyerUnsold;
    }

    public String getCurrencyClock() {
        return currencyClock;
    }

    public void setCurrencyClock(String currencyClock) {
        this.currencyClock = currencyClock;
    }

    public float getLastTransactionPrice() {
        return lastTransactionPrice;
    }

    public void setLastTransactionPrice(float lastTransactionPrice) {
        this.lastTransactionPrice = lastTransactionPrice;
    }

    public String getLocalArticleCode() {
        return localArticleCode;
    }

    public void setLocalArticleCode(String localArticleCode) {
        this.localArticleCode = localArticleCode;
    }

    public String getLocalArticleDescription() {
        return localArticleDescription;
    }

    public void setLocalArticleDescription(String localArticleDescription) {
        this.localArticleDescription = localArticleDescription;
    }

    /**
     * Read from index 43; it stays 0.0 for shorter arrays.
     */
    public float getLastTransactionPriceQuality() {
        return lastTransactionPriceQuality;
    }

    public void setLastTransactionPriceQuality(float lastTransactionPriceQuality) {
        this.lastTransactionPriceQuality = lastTransactionPriceQuality;
    }

    public String getQim() {
        return qim;
    }

    public void setQim(String qim) {
        this.qim = qim;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpeciesNameLatin() {
        return speciesNameLatin;
    }

    public void setSpeciesNameLatin(String speciesNameLatin) {
        this.speciesNameLatin = speciesNameLatin;
    }

    public String getSpeciesOriginSea() {
        return speciesOriginSea;
    }

    public void setSpeciesOriginSea(String speciesOriginSea) {
        this.speciesOriginSea = speciesOriginSea;
    }

    public String getSameArticleAmount() {
        return sameArticleAmount;
    }

    public void setSameArticleAmount(String sameArticleAmount) {
        this.sameArticleAmount = sameArticleAmount;
    }

    /**
     * Comes from index 71, the last of the four trend positions.
     */
    public float getLastTrendPrice1() {
        return lastTrendPrice1;
    }

    public void setLastTrendPrice1(float lastTrendPrice1) {
        this.lastTrendPrice1 = lastTrendPrice1;
    }

    public float getLastTrendPrice2() {
        return lastTrendPrice2;
    }

    public void setLastTrendPrice2(float lastTrendPrice2) {
        this.lastTrendPrice2 = lastTrendPrice2;
    }

    public float getLastTrendPrice3() {
        return lastTrendPrice3;
    }

    public void setLastTrendPrice3(float lastTrendPrice3) {
        this.lastTrendPrice3 = lastTrendPrice3;
    }

    /**
     * Comes from index 68, the first of the four trend positions.
     */
    public float getLastTrendPrice4() {
        return lastTrendPrice4;
    }

    public void setLastTrendPrice4(float lastTrendPrice4) {
        this.lastTrendPrice4 = lastTrendPrice4;
    }

    public String getLastTrendVessel1() {
        return lastTrendVessel1;
    }

    public void setLastTrendVessel1(String lastTrendVessel1) {
        this.lastTrendVessel1 = lastTrendVessel1;
    }

    public String getLastTrendVessel2() {
        return lastTrendVessel2;
    }

    public void setLastTrendVessel2(String lastTrendVessel2) {
        this.lastTrendVessel2 = lastTrendVessel2;
    }

    public String getLastTrendVessel3() {
        return lastTrendVessel3;
    }

    public void setLastTrendVessel3(String lastTrendVessel3) {
        this.lastTrendVessel3 = lastTrendVessel3;
    }

    public String getLastTrendVessel4() {
        return lastTrendVessel4;
    }

    public void setLastTrendVessel4(String lastTrendVessel4) {
        this.lastTrendVessel4 = lastTrendVessel4;
    }

    public float getLastTrendPriceQuality1() {
        return lastTrendPriceQuality1;
    }

    public void setLastTrendPriceQuality1(float lastTrendPriceQuality1) {
        this.lastTrendPriceQuality1 = lastTrendPriceQuality1;
    }

    public float getLastTrendPriceQuality2() {
        return lastTrendPriceQuality2;
    }

    public void setLastTrendPriceQuality2(float lastTrendPriceQuality2) {
        this.lastTrendPriceQuality2 = lastTrendPriceQuality2;
    }

    public float getLastTrendPriceQuality3() {
        return lastTrendPriceQuality3;
    }

    public void setLastTrendPriceQuality3(float lastTrendPriceQuality3) {
        this.lastTrendPriceQuality3 = lastTrendPriceQuality3;
    }

    public float getLastTrendPriceQuality4() {
        return lastTrendPriceQuality4;
    }

    public void setLastTrendPriceQuality4(float lastTrendPriceQuality4) {
        this.lastTrendPriceQuality4 = lastTrendPriceQuality4;
    }

    /**
     * True only when the source array had fewer than 20 entries, or when set explicitly.
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public String getLastTrendVesselQuality1() {
        return lastTrendVesselQuality1;
    }

    public void setLastTrendVesselQuality1(String lastTrendVesselQuality1) {
        this.lastTrendVesselQuality1 = lastTrendVesselQuality1;
    }

    public String getLastTrendVesselQuality2() {
        return lastTrendVesselQuality2;
    }

    public void setLastTrendVesselQuality2(String lastTrendVesselQuality2) {
        this.lastTrendVesselQuality2 = lastTrendVesselQuality2;
    }

    public String getLastTrendVesselQuality3() {
        return lastTrendVesselQuality3;
    }

    public void setLastTrendVesselQuality3(String lastTrendVesselQuality3) {
        this.lastTrendVesselQuality3 = lastTrendVesselQuality3;
    }

    public String getLastTrendVesselQuality4() {
        return lastTrendVesselQuality4;
    }

    public void setLastTrendVesselQuality4(String lastTrendVesselQuality4) {
        this.lastTrendVesselQuality4 = lastTrendVesselQuality4;
    }

    public String getFishingCertificateVessel() {
        return fishingCertificateVessel;
    }

    public void setFishingCertificateVessel(String fishingCertificateVessel) {
        this.fishingCertificateVessel = fishingCertificateVessel;
    }

    public String getFishingCertificate() {
        return fishingCertificate;
    }

    public void setFishingCertificate(String fishingCertificate) {
        this.fishingCertificate = fishingCertificate;
    }

    public String getFishingCertificateSupplyLine() {
        return fishingCertificateSupplyLine;
    }

    public void setFishingCertificateSupplyLine(String fishingCertificateSupplyLine) {
        this.fishingCertificateSupplyLine = fishingCertificateSupplyLine;
    }

    /**
     * May return null when the source array had fewer than 91 entries; otherwise it returns the
     * merged bar built during parsing.
     */
    public DynamicBarInfo getBar1() {
        return bar1;
    }

    public void setBar1(DynamicBarInfo bar1) {
        this.bar1 = bar1;
    }

    public DynamicBarInfo getBar2() {
        return bar2;
    }

    public void setBar2(DynamicBarInfo bar2) {
        this.bar2 = bar2;
    }

    public DynamicBarInfo getBar3() {
        return bar3;
    }

    public void setBar3(DynamicBarInfo bar3) {
        this.bar3 = bar3;
    }

    /**
     * Derived from the exact "1" test at index 95.
     */
    public boolean isPallet() {
        return isPallet;
    }

    public void setPallet(boolean pallet) {
        isPallet = pallet;
    }

    public boolean isVariable() {
        return isVariable;
    }

    public void setVariable(boolean variable) {
        isVariable = variable;
    }

    public boolean isBlock() {
        return isBlock;
    }

    public void setBlock(boolean block) {
        isBlock = block;
    }

    /**
     * Always false unless set by setSpecialLot, because parsing never touches it.
     */
    public boolean isSpecialLot() {
        return isSpecialLot;
    }

    public void setSpecialLot(boolean specialLot) {
        isSpecialLot = specialLot;
    }

    public String getChannelColor() {
        return channelColor;
    }

    public void setChannelColor(String channelColor) {
        this.channelColor = channelColor;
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

    /**
     * Returns -1 when the progress entries were absent; otherwise it is the sold fraction of the
     * auction.
     */
    public float getAuctionProgress() {
        return auctionProgress;
    }

    public void setAuctionProgress(float auctionProgress) {
        this.auctionProgress = auctionProgress;
    }

    /**
     * Same -1 rule as auction progress; it is computed from indexes 106 and 107.
     */
    public float getSpeciesProgress() {
        return speciesProgress;
    }

    public void setSpeciesProgress(float speciesProgress) {
        this.speciesProgress = speciesProgress;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this lot's value. There is no
     * setter, so only parsing assigns it.
     */
    public Date getDayOfCatch() {
        return dayOfCatch;
    }

    /**
     * Has no setter; it is fixed by parsing and is false when index 111 is absent.
     */
    public boolean isPerCollectCentre() {
        return perCollectCentre;
    }
}
