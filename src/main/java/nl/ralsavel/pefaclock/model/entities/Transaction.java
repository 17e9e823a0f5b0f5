/*
 * Describes one sale, either parsed from a split transaction message by the String[] constructor
 * or built empty and filled through setters. Parsing reads fixed positions for box count, rest-box
 * flag, weight, price, buyer number, transaction id, buyer, article code, calibre and article. The
 * vessel, the decimal counts, the conversion rate, the currency flag and the two uplift values are
 * never set by parsing, so only the setters give them values.
 */
package nl.ralsavel.pefaclock.model.entities;

public class Transaction {
    private int transactionId;
    private int numberOfBoxes;
    private float weight;
    private float price;
    private int buyerNumber;

    private String vessel;
    private String buyer;
    private String calibre;
    private String article;
    private String articleCode;

    private int priceDecimals;
    private int weightDecimals;
    private int localPriceDecimals;
    private float conversionRate;
    private boolean mainCurrencyIsPreferredCurrency;
    private float priceUpliftPercentage;
    /**
     * Read and written only through its accessors; nothing in this class applies it to the price.
     */
    private float priceUpliftperWeightUnit;

    private boolean restBoxBought;

    /**
     * Every numeric element is trimmed before Integer.valueOf or Float.valueOf, and a blank or
     * non-numeric one throws NumberFormatException.
     */
    public Transaction(String[] changedTransactionDecision) {
        parseChangedTransactionDecision(changedTransactionDecision);
    }

    /**
     * Leaves every number at 0, every flag false and every string null until setters run.
     */
    public Transaction() {
    }

    /**
     * Each field is read only when the array is long enough to hold its index; elements 0, 1, 7 to
     * 10, 12 and 13 are never read.
     */
    private void parseChangedTransactionDecision(String[] transactionDecisionContentArray) {
        if (transactionDecisionContentArray.length > 2)
            this.numberOfBoxes = Integer.valueOf(transactionDecisionContentArray[2].trim());
        // Any value above 0 marks a rest box, so "1" or "2" both set the flag while "0" or "-1" do
        // not.
        if (transactionDecisionContentArray.length > 3)
            this.restBoxBought = Integer.valueOf(transactionDecisionContentArray[3].trim()) > 0;
        if (transactionDecisionContentArray.length > 4)
            this.weight = Float.valueOf(transactionDecisionContentArray[4].trim());
        if (transactionDecisionContentArray.length > 5)
            this.price = Float.valueOf(transactionDecisionContentArray[5].trim());
        if (transactionDecisionContentArray.length > 6)
            this.buyerNumber = Integer.valueOf(transactionDecisionContentArray[6].trim());
        if (transactionDecisionContentArray.length > 11)
            this.transactionId = Integer.valueOf(transactionDecisionContentArray[11].trim());
        // Text fields are trimmed but otherwise kept as they are; an empty element yields an empty
        // string, not null.
        if (transactionDecisionContentArray.length > 14)
            this.buyer = transactionDecisionContentArray[14].trim();
        if (transactionDecisionContentArray.length > 15)
            this.articleCode = transactionDecisionContentArray[15].trim();
        if (transactionDecisionContentArray.length > 16)
            this.calibre = transactionDecisionContentArray[16].trim();
        if (transactionDecisionContentArray.length > 17)
            this.article = transactionDecisionContentArray[17].trim();

        // The extra box is added after all elements are read, so element 2 = "5" with element 3 =
        // "1" gives 6 boxes; an array too short for element 3 gives no increment.
        if (restBoxBought) {
            numberOfBoxes++;
        }
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getVessel() {
        return vessel;
    }

    public void setVessel(String vessel) {
        this.vessel = vessel;
    }

    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getCalibre() {
        return calibre;
    }

    public void setCalibre(String calibre) {
        this.calibre = calibre;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public int getNumberOfBoxes() {
        return numberOfBoxes;
    }

    /**
     * Stores the value as given; the rest-box increment happens only during parsing.
     */
    public void setNumberOfBoxes(int numberOfBoxes) {
        this.numberOfBoxes = numberOfBoxes;
    }

    public int getBuyerNumber() {
        return buyerNumber;
    }

    public void setBuyerNumber(int buyerNumber) {
        this.buyerNumber = buyerNumber;
    }

    public int getPriceDecimals() {
        return priceDecimals;
    }

    public void setPriceDecimals(int priceDecimals) {
        this.priceDecimals = priceDecimals;
    }

    public int getLocalPriceDecimals() {
        return localPriceDecimals;
    }

    public void setLocalPriceDecimals(int localPriceDecimals) {
        this.localPriceDecimals = localPriceDecimals;
    }

    public float getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(float conversionRate) {
        this.conversionRate = conversionRate;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public boolean isMainCurrencyIsPreferredCurrency() {
        return mainCurrencyIsPreferredCurrency;
    }

    public void setMainCurrencyIsPreferredCurrency(boolean mainCurrencyIsPreferredCurrency) {
        this.mainCurrencyIsPreferredCurrency = mainCurrencyIsPreferredCurrency;
    }

    public float getPriceUpliftPercentage() {
        return priceUpliftPercentage;
    }

    public void setPriceUpliftPercentage(float priceUpliftPercentage) {
        this.priceUpliftPercentage = priceUpliftPercentage;
    }

    public float getPriceUpliftperWeightUnit() {
        return priceUpliftperWeightUnit;
    }

    public void setPriceUpliftperWeightUnit(float priceUpliftperWeightUnit) {
        this.priceUpliftperWeightUnit = priceUpliftperWeightUnit;
    }

    public boolean isRestBoxBought() {
        return restBoxBought;
    }

    /**
     * Changing this flag does not adjust the box count.
     */
    public void setRestBoxBought(boolean restBoxBought) {
        this.restBoxBought = restBoxBought;
    }

    public String getArticleCode() {
        return articleCode;
    }

    public void setArticleCode(String articleCode) {
        this.articleCode = articleCode;
    }
}
