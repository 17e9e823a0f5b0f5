/*
 * Groups a measured delay with the warning and error delay values that go with it. All three are
 * plain ints, with no unit, range check or comparison applied here.
 */
package nl.ralsavel.pefaclock.model.entities;

public class EchoData {
    private int delay;
    private int delayWarning;
    private int delayError;

    /**
     * Arguments are taken in the order delay, warning, error; because all three are ints, swapping
     * them goes unnoticed.
     */
    public EchoData(int delay, int delayWarning, int delayError) {
        this.delay = delay;
        this.delayWarning = delayWarning;
        this.delayError = delayError;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelayWarning() {
        return delayWarning;
    }

    public void setDelayWarning(int delayWarning) {
        this.delayWarning = delayWarning;
    }

    public int getDelayError() {
        return delayError;
    }

    public void setDelayError(int delayError) {
        this.delayError = delayError;
    }
}
