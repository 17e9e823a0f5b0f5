/*
 * Parses a split transaction-registered message into price, amount or box id, buyer number and a
 * rest-box flag. It then takes the transaction number, special-box details and buyer name from the
 * ';'-separated detail list in element 5. The Routing passed in is stored after parsing. Weight
 * and article code are never filled by parsing and only change through their setters.
 */
package nl.ralsavel.pefaclock.model.entities;

public class TransactionRegistered {
    private float price;
    private boolean boughtRestBox;
    private int transactionNumber;
    private int buyerNumber;
    private int amountOrBoxId;
    private int numberOfSpecialBoxes;
    private boolean boughtSpecialRestBox;
    private float weight;
    private String articleCode;
    private String buyerName;
    private Routing routing;

    public TransactionRegistered(String[] transactionRegisteredContentArray, Routing routing) {
        parseTransactionRegistered(transactionRegisteredContentArray);
        this.routing = routing;
    }

    //S|PR|AU|AM|BO|BE|DE

    //[0] S
    //[1] PR = 2.40
    //[2] AU = 2
    //[3] AM = 8
    //[4] BO = -1
    //[5] BE = ;-separated transaction details
    //[6] DE

    private void parseTransactionRegistered(String[] transactionRegisteredContentArray){
        // Each top-level element is read only when the array reaches it, then trimmed and parsed;
        // a non-numeric value throws NumberFormatException.
        if(transactionRegisteredContentArray.length >= 2)
            this.price = Float.valueOf(transactionRegisteredContentArray[1].trim());
        if(transactionRegisteredContentArray.length >= 3)
            this.amountOrBoxId = Integer.valueOf(transactionRegisteredContentArray[2].trim());
        if(transactionRegisteredContentArray.length >= 4)
            this.buyerNumber = Integer.valueOf(transactionRegisteredContentArray[3].trim());
        // Only -1 marks a bought rest box, so with BO = 5 the flag stays false.
        if(transactionRegisteredContentArray.length >= 5)
            this.boughtRestBox = Integer.valueOf(transactionRegisteredContentArray[4].trim()) == -1;
        if(transactionRegisteredContentArray.length >= 6) {
            // The -1 limit keeps trailing empty parts so detail positions stay fixed; "a;;" splits
            // into three parts rather than one.
            String[] contentParts = transactionRegisteredContentArray[5].split("\\;", -1);
            // The transaction number is the fifth detail part, at index 4, and is parsed without a
            // blank check, so an empty part throws.
            if(contentParts.length >= 5)
                this.transactionNumber = Integer.valueOf(contentParts[4].trim());
            // Blank parts are skipped here, which leaves the count at 0 instead of failing on an
            // empty number.
            if(contentParts.length >= 17 && (contentParts[16]).trim().length() > 0)
                this.numberOfSpecialBoxes = Integer.valueOf(contentParts[16].trim());
            // Only the integer 1 marks a special rest box, unlike the -1 rule used for the main
            // rest box.
            if(contentParts.length >= 18 && (contentParts[17]).trim().length() > 0)
                this.boughtSpecialRestBox = Integer.valueOf(contentParts[17].trim()) == 1;
            // A blank buyer name leaves the field null rather than an empty string.
            if(contentParts.length >= 22 && (contentParts[21]).trim().length() > 0)
                this.buyerName = contentParts[21].trim();
        }
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public boolean isBoughtRestBox() {
        return boughtRestBox;
    }

    public void setBoughtRestBox(boolean boughtRestBox) {
        this.boughtRestBox = boughtRestBox;
    }

    public int getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(int transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public int getBuyerNumber() {
        return buyerNumber;
    }

    public void setBuyerNumber(int buyerNumber) {
        this.buyerNumber = buyerNumber;
    }

    /**
     * Holds element 2 as parsed; the code does not tell whether the value is an amount or a box
     * id.
     */
    public int getAmountOrBoxId() {
        return amountOrBoxId;
    }

    public void setAmountOrBoxId(int amountOrBoxId) {
        this.amountOrBoxId = amountOrBoxId;
    }

    public int getNumberOfSpecialBoxes() {
        return numberOfSpecialBoxes;
    }

    public void setNumberOfSpecialBoxes(int numberOfSpecialBoxes) {
        this.numberOfSpecialBoxes = numberOfSpecialBoxes;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getArticleCode() {
        return articleCode;
    }

    public void setArticleCode(String articleCode) {
        this.articleCode = articleCode;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public boolean isBoughtSpecialRestBox() {
        return boughtSpecialRestBox;
    }

    public void setBoughtSpecialRestBox(boolean boughtSpecialRestBox) {
        this.boughtSpecialRestBox = boughtSpecialRestBox;
    }
}
