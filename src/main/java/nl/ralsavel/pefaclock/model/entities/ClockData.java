/*
 * Parses one clock settings record, already split into fields: start and stop price, step value
 * and delays, box counts, buy time, minimal purchase amount and number of runs. Positions 1 to 11
 * are each read only when the array is long enough, so a short record leaves later values at 0.
 * Some values are rescaled on the way in. The routing is stored after parsing and is not used by
 * it.
 */
package nl.ralsavel.pefaclock.model.entities;

import nl.ralsavel.pefaclock.Utilities;

public class ClockData {
    private float startPrice;
    private float stopPrice;
    private int startDelay;
    private int stepDelay;
    private int stopDelay;
    private float stepValue;
    private int buyTime;
    private int numberOfBoxes;
    private int restBox;
    private int minimalPurchaseAmount;
    private int numberOfRuns;
    private Routing routing;
    private int priceDecimals;

    public ClockData(String[] clockDataContentArray, Routing routing) {
        if (clockDataContentArray.length >= 2)
            this.startPrice = Float.valueOf(clockDataContentArray[1].trim());

        if (clockDataContentArray.length >= 3) {
            // The step value is divided by 100, and its raw text length sets the price decimals.
            // For example, "25" gives 0.25 and 1 decimal, "5" gives 0.05 and 2 decimals, and "150"
            // gives 1.5 and 0 decimals.
            this.stepValue = Float.valueOf(clockDataContentArray[2].trim()) / 100;

            if (clockDataContentArray[2].trim().length() <= 1) {
                this.priceDecimals = 2;
            } else if (clockDataContentArray[2].trim().length() == 2) {
                this.priceDecimals = 1;
            } else if (clockDataContentArray[2].trim().length() >= 3) {
                this.priceDecimals = 0;
            }
        }

        if (clockDataContentArray.length >= 4)
            this.stepDelay = Integer.valueOf(clockDataContentArray[3].trim()) * 10;

        if (clockDataContentArray.length >= 5)
            this.startDelay = Integer.valueOf(clockDataContentArray[4].trim()) * 10;

        if (clockDataContentArray.length >= 6)
            this.numberOfBoxes = Integer.valueOf(clockDataContentArray[5].trim());

        if (clockDataContentArray.length >= 7)
            this.restBox = Integer.valueOf(clockDataContentArray[6].trim());

        if (clockDataContentArray.length >= 8)
            this.stopPrice = Float.valueOf(clockDataContentArray[7].trim());

        if (clockDataContentArray.length >= 9)
            this.buyTime = Integer.valueOf(clockDataContentArray[8].trim());

        if (clockDataContentArray.length >= 10)
            this.stopDelay = Integer.valueOf(clockDataContentArray[9].trim());

        if (clockDataContentArray.length >= 11)
            this.minimalPurchaseAmount = Integer.valueOf(clockDataContentArray[10].trim());

        if (clockDataContentArray.length >= 12)
            this.numberOfRuns = Integer.valueOf(clockDataContentArray[11].trim());

        this.routing = routing;
    }

    public float getStartPrice() {
        return startPrice;
    }

    public void setStartPrice(float startPrice) {
        this.startPrice = startPrice;
    }

    public float getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(float stopPrice) {
        this.stopPrice = stopPrice;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public int getStepDelay() {
        return stepDelay;
    }

    public void setStepDelay(int stepDelay) {
        this.stepDelay = stepDelay;
    }

    public int getStopDelay() {
        return stopDelay;
    }

    public void setStopDelay(int stopDelay) {
        this.stopDelay = stopDelay;
    }

    public float getStepValue() {
        return stepValue;
    }

    public void setStepValue(float stepValue) {
        // Divides by 100 like the constructor, so callers pass the raw step value, and then passes
        // the result through Utilities.roundDecimals with 4. Unlike parsing, it does not update
        // priceDecimals.
        this.stepValue = Utilities.roundDecimals(stepValue / 100,4);
    }

    public int getBuyTime() {
        return buyTime;
    }

    public void setBuyTime(int buyTime) {
        this.buyTime = buyTime;
    }

    public int getNumberOfBoxes() {
        return numberOfBoxes;
    }

    public void setNumberOfBoxes(int numberOfBoxes) {
        this.numberOfBoxes = numberOfBoxes;
    }

    public int getRestBox() {
        return restBox;
    }

    public void setRestBox(int restBox) {
        this.restBox = restBox;
    }

    public int getMinimalPurchaseAmount() {
        return minimalPurchaseAmount;
    }

    public void setMinimalPurchaseAmount(int minimalPurchaseAmount) {
        this.minimalPurchaseAmount = minimalPurchaseAmount;
    }

    public int getNumberOfRuns() {
        return numberOfRuns;
    }

    public void setNumberOfRuns(int numberOfRuns) {
        this.numberOfRuns = numberOfRuns;
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public int getPriceDecimals() {
        return priceDecimals;
    }

    public void setPriceDecimals(int priceDecimals) {
        this.priceDecimals = priceDecimals;
    }
}
