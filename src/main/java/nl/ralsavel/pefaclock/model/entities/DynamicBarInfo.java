/*
 * Describes one bar by its data type, colour and one-based number, either decoded from a short
 * code string or set directly.
 */
package nl.ralsavel.pefaclock.model.entities;

public class DynamicBarInfo {
    public enum DataType {NONE, FISHING_METHOD, FISHING_CERTIFICATE, FISHING_METHOD_AND_CERTIFICATE, DAY_OF_CATCH}
    public enum BarColor {GREEN, RED, NONE}

    private DataType dataType;
    private BarColor barColor;
    private int barNumber;
    private boolean hasDayOfCatch;

    /**
     * A code shorter than three characters leaves every field at its default: null type, null
     * colour and bar number 0.
     */
    public DynamicBarInfo(String barInfoString) {
        parseBarInfoString(barInfoString);
    }

    /**
     * This path leaves barNumber at 0 until setBarNumber is called.
     */
    public DynamicBarInfo(DataType dataType, BarColor barColor) {
        this.dataType = dataType;
        this.barColor = barColor;
    }

    // Format: data type letter, zero-based bar digit, colour letter
    private void parseBarInfoString(String barInfoString) {
        if(barInfoString.length() >= 3) {
            // Only F, C and D are recognised, and any other letter leaves dataType null, so NONE
            // and FISHING_METHOD_AND_CERTIFICATE come only from the other constructor or
            // setDataType.
            if(barInfoString.charAt(0) == 'F') {
                dataType = DataType.FISHING_METHOD;
            } else if(barInfoString.charAt(0) == 'C') {
                dataType = DataType.FISHING_CERTIFICATE;
            }  else if(barInfoString.charAt(0) == 'D') {
                dataType = DataType.DAY_OF_CATCH;
            }
            // The second character must be a digit: "C0R" gives bar 1 and red, and "F2X" gives bar
            // 3 and no colour.
            barNumber = Integer.valueOf(barInfoString.substring(1, 2)) + 1;
            if(barInfoString.charAt(2) == 'R') {
                barColor = BarColor.RED;
            } else {
                barColor = BarColor.NONE;
            }
        }
    }

    public int getBarNumber() {
        return barNumber;
    }

    public void setBarNumber(int barNumber) {
        this.barNumber = barNumber;
    }

    public BarColor getBarColor() {
        return barColor;
    }

    public void setBarColor(BarColor barColor) {
        this.barColor = barColor;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean hasDayOfCatch() {
        return hasDayOfCatch;
    }

    /**
     * Parsing never sets this flag, so it stays false until this setter is called.
     */
    public void setHasDayOfCatch(boolean hasDayOfCatch) {
        this.hasDayOfCatch = hasDayOfCatch;
    }
}
