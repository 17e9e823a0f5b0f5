/*
 * Holds one pretake. It is either created empty for filling through setters, or parsed from a
 * split array whose positions 0 to 7 carry id, buyer, currency, price, type code, box count and
 * the rest and executed flags. The price in auction currency is not parsed and is set only through
 * its setter.
 */
package nl.ralsavel.pefaclock.model.entities;

public class Pretake {

    /**
     * The type codes the parser accepts; it stores these same letters.
     */
    public static final String INCOMPLETE = "I";
    public static final String COMPLETE = "C";
    public static final String PARTIAL = "P";

    private int id;
    /**
     * Starts true for both constructors; the parser leaves it unchanged.
     */
    private boolean saved = true;
    private int buyer;
    private String currency;
    private float price;
    private float priceInAuctionCurrency;
    private int boxes;
    private boolean rest;
    private String type;
    private boolean executed;

    public Pretake() {

    }

    public Pretake(String[] content) {
        parseContent(content);
    }

    /**
     * Numeric positions are parsed without trimming, so padded values throw NumberFormatException.
     * Absent positions keep 0, null or false.
     */
    private void parseContent(String[] content) {
        if(content.length > 0) {
            id = Integer.valueOf(content[0]);
        }
        if(content.length > 1) {
            buyer = Integer.valueOf(content[1]);
        }
        if(content.length > 2) {
            currency = content[2];
        }
        if(content.length > 3) {
            price = Float.valueOf(content[3]);
        }
        if(content.length > 4) {
            // Only a trimmed I, C or P sets type; any other code leaves it null.
            if(content[4].trim().contentEquals("I")) {
                type = "I";
            }
            if(content[4].trim().contentEquals("C")) {
                type = "C";
            }
            if(content[4].trim().contentEquals("P")) {
                type = "P";
            }
        }
        if(content.length > 5) {
            boxes = Integer.valueOf(content[5]);
        }
        if(content.length > 6) {
            // True only for the exact text "True" after trimming; the match is case-sensitive, so
            // "true" gives false.
            rest = content[6].trim().contentEquals("True");
        }
        if(content.length > 7) {
            executed = content[7].trim().contentEquals("True");
        }

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBuyer() {
        return buyer;
    }

    public void setBuyer(int buyer) {
        this.buyer = buyer;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getBoxes() {
        return boxes;
    }

    public void setBoxes(int boxes) {
        this.boxes = boxes;
    }

    public boolean isRest() {
        return rest;
    }

    public void setRest(boolean rest) {
        this.rest = rest;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public float getPriceInAuctionCurrency() {
        return priceInAuctionCurrency;
    }

    public void setPriceInAuctionCurrency(float priceInAuctionCurrency) {
        this.priceInAuctionCurrency = priceInAuctionCurrency;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}
