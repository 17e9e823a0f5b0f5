/*
 * Parses a split transaction-decision message into the price, timer, box and buyer details of a
 * winning bid, and keeps the Routing it came with. Each position is read only when the array
 * reaches it, so a short message leaves the later fields at their defaults of 0, false or null.
 * Element 9 is itself split into buyer name and optional country, and element 10 is not read. The
 * Routing is stored after parsing, which does not consult it.
 */
package nl.ralsavel.pefaclock.model.entities;

public class TransactionDecision {
    private float price;
    private float timer;
    private int numberOfBoxes;
    private int buyer;
    private boolean boughtRestBox;
    private int timePerTransaction;
    private String winnerConnectionId;
    private String tenStepOrLow;
    private String winnerBuyerName;
    private String winnerBuyerCountry;
    private String homeAuction;
    private String location;
    private boolean multiTransactionClient;
    private String buyerString;

    private Routing routing;

    /**
     * Parsing runs before the routing is assigned, so a parse exception means no object is
     * created.
     */
    public TransactionDecision(String[] transactionDecisionContentArray, Routing routing) {
        parseTransactionDecision(transactionDecisionContentArray);
        this.routing = routing;
    }

    private void parseTransactionDecision(String[] transactionDecisionContentArray){
        if(transactionDecisionContentArray.length >= 2)
            this.price = Float.valueOf(transactionDecisionContentArray[1].trim());
        if(transactionDecisionContentArray.length >= 3)
            this.timer = Float.valueOf(transactionDecisionContentArray[2].trim());
        if(transactionDecisionContentArray.length >= 4)
            this.numberOfBoxes = Integer.valueOf(transactionDecisionContentArray[3].trim());
        if(transactionDecisionContentArray.length >= 5)
            this.buyer = Integer.valueOf(transactionDecisionContentArray[4].trim());
        // Only the exact integer 1 marks a rest box; 0, 2 or -1 all leave the flag false.
        if(transactionDecisionContentArray.length >= 6)
            this.boughtRestBox = Integer.valueOf(transactionDecisionContentArray[5].trim()) == 1;
        // The value must be a whole number, so "1.5" throws here, unlike the price and timer,
        // which are read as floats.
        if(transactionDecisionContentArray.length >= 7)
            this.timePerTransaction = Integer.valueOf(transactionDecisionContentArray[6].trim());
        if(transactionDecisionContentArray.length >= 8)
            this.winnerConnectionId = transactionDecisionContentArray[7].trim();
        // Stored as trimmed text without any check on its content.
        if(transactionDecisionContentArray.length >= 9)
            this.tenStepOrLow = transactionDecisionContentArray[8].trim();
        if(transactionDecisionContentArray.length >= 10) {
            // The split pattern matches one literal backslash, so "ABC\XY" gives name "ABC" and
            // country "XY", while "ABC" alone leaves the country null.
            String tempName = transactionDecisionContentArray[9].trim();
            String[] tempNameElements = tempName.split("\\\\");
            this.winnerBuyerName = tempNameElements[0];
            //test if country is also sent
            if(tempNameElements.length > 1)
                this.winnerBuyerCountry = tempNameElements[1];
        }
        // Element 10 is skipped, so the home auction comes from element 11 and the remaining
        // fields follow from there.
        if(transactionDecisionContentArray.length >= 12)
            this.homeAuction = transactionDecisionContentArray[11].trim();
        if(transactionDecisionContentArray.length >= 13)
            this.location = transactionDecisionContentArray[12].trim();
        // Only an exact, case-sensitive "Y" counts; "y", "N" or an empty element all give false.
        if(transactionDecisionContentArray.length >= 14)
            this.multiTransactionClient = transactionDecisionContentArray[13].trim().contentEquals("Y");
        // Kept as a separate raw string; it is not derived from the numeric buyer read from
        // element 4.
        if(transactionDecisionContentArray.length >= 15)
            this.buyerString = transactionDecisionContentArray[14].trim();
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

    public float getTimer() {
        return timer;
    }

    public void setTimer(float timer) {
        this.timer = timer;
    }

    public int getNumberOfBoxes() {
        return numberOfBoxes;
    }

    public void setNumberOfBoxes(int numberOfBoxes) {
        this.numberOfBoxes = numberOfBoxes;
    }

    public int getBuyer() {
        return buyer;
    }

    public void setBuyer(int buyer) {
        this.buyer = buyer;
    }

    public boolean isBoughtRestBox() {
        return boughtRestBox;
    }

    public void setBoughtRestBox(boolean boughtRestBox) {
        this.boughtRestBox = boughtRestBox;
    }

    public String getWinnerConnectionId() {
        return winnerConnectionId;
    }

    public void setWinnerConnectionId(String winnerConnectionId) {
        this.winnerConnectionId = winnerConnectionId;
    }

    public String getTenStepOrLow() {
        return tenStepOrLow;
    }

    public void setTenStepOrLow(String tenStepOrLow) {
        this.tenStepOrLow = tenStepOrLow;
    }

    public String getWinnerBuyerName() {
        return winnerBuyerName;
    }

    public void setWinnerBuyerName(String winnerBuyerName) {
        this.winnerBuyerName = winnerBuyerName;
    }

    public String getHomeAuction() {
        return homeAuction;
    }

    public void setHomeAuction(String homeAuction) {
        this.homeAuction = homeAuction;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isMultiTransactionClient() {
        return multiTransactionClient;
    }

    public void setMultiTransactionClient(boolean multiTransactionClient) {
        this.multiTransactionClient = multiTransactionClient;
    }

    public String getBuyerString() {
        return buyerString;
    }

    public void setBuyerString(String buyerString) {
        this.buyerString = buyerString;
    }

    public int getTimePerTransaction() {
        return timePerTransaction;
    }

    public void setTimePerTransaction(int timePerTransaction) {
        this.timePerTransaction = timePerTransaction;
    }

    /**
     * Returns null when element 9 carried no backslash part or the message stopped before element
     * 9; the class has no matching setter.
     */
    public String getWinnerBuyerCountry() {
        return winnerBuyerCountry;
    }
}
