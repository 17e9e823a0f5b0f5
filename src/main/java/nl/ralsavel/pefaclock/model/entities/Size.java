package nl.ralsavel.pefaclock.model.entities;

/**
 * One SIZES entry: the size range size1-size2 and its unit.
 */
public class Size {
    private String size1;
    private String size2;
    private String unit;

    public Size(String size1, String size2, String unit) {
        this.size1 = size1;
        this.size2 = size2;
        this.unit = unit;
    }

    public String getSize1() {
        return size1;
    }

    public String getSize2() {
        return size2;
    }

    public String getUnit() {
        return unit;
    }
}
