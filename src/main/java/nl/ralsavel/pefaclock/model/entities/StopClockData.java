/*
 * Reads a stop price and a counter from elements 1 and 2 of a split message and keeps the Routing
 * it arrived with; missing elements leave both values at 0.
 */
package nl.ralsavel.pefaclock.model.entities;

public class StopClockData {
    private Routing routing;
    private float stopPrice;
    private int counter;

    public StopClockData(String[] clockDataContentArray, Routing routing) {
        if (clockDataContentArray.length >= 2)
            stopPrice = Float.valueOf(clockDataContentArray[1].trim());
        // The counter is parsed as a float and rounded to the nearest int, so "2.6" becomes 3 and
        // "2.5" also becomes 3.
        if (clockDataContentArray.length >= 3)
            counter =  Math.round(Float.valueOf(clockDataContentArray[2].trim()));
        this.routing = routing;
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public float getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(float stopPrice) {
        this.stopPrice = stopPrice;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
