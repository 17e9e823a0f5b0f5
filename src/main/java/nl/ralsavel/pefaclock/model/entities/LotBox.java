/*
 * Holds one lot box and passes it between Android components as a Parcelable. A box is made from a
 * split message array, from explicit values, or as a marker carrying only a type and a vessel.
 * writeToParcel and the Parcel constructor handle the fields in one shared order, because the
 * Parcel is read back positionally. The routing is not written, so a copy rebuilt through CREATOR
 * has a null routing.
 */
package nl.ralsavel.pefaclock.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class LotBox implements Parcelable {

    /**
     * Values for the type field. Only the type-and-vessel constructor and setType assign a type,
     * so boxes parsed from a message keep a null type.
     */
    public static final String BOX = "BOX";
    public static final String SELECTOR = "SELECTOR";
    public static final String BLANK = "BLANK";

    private int id;
    private String type;
    private int numberOfBoxes;
    private float weight;
    private String vessel;
    private boolean takeComplete;
    private float restWeight;
    private Routing routing;
    private boolean isSelected;

    /**
     * Position 0 of the array is not read; routing is stored after parsing.
     */
    public LotBox(String[] lotContentArray, Routing routing) {
        parseLotContent(lotContentArray);
        this.routing = routing;
    }

    public LotBox(int id, int numberOfBoxes, float weight, String vessel, boolean takeComplete, float restWeight) {
        this.id = id;
        this.numberOfBoxes = numberOfBoxes;
        this.weight = weight;
        this.vessel = vessel;
        this.takeComplete = takeComplete;
        this.restWeight = restWeight;
    }

    /**
     * Numeric fields stay 0 and flags false.
     */
    public LotBox(String type, String vessel) {
        this.type = type;
        this.vessel = vessel;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * matched on the other.
     */
    protected LotBox(Parcel in) {
        type = in.readString();
        id = in.readInt();
        numberOfBoxes = in.readInt();
        weight = in.readFloat();
        vessel = in.readString();
        takeComplete = in.readByte() != 0;
        restWeight = in.readFloat();
        isSelected = in.readByte() != 0;
    }

    public static final Creator<LotBox> CREATOR = new Creator<LotBox>() {
        @Override
        public LotBox createFromParcel(Parcel in) {
            return new LotBox(in);
        }

        @Override
        public LotBox[] newArray(int size) {
            return new LotBox[size];
        }
    };

    /**
     * Each present position is trimmed first. Id and box count throw NumberFormatException on
     * non-integers, the weights throw on non-numbers, and takeComplete is true only for "Y".
     */
    private void parseLotContent(String[] lotContentArray) {
        if(lotContentArray.length >= 2) {
            id = Integer.valueOf(lotContentArray[1].trim());
        }
        if(lotContentArray.length >= 3) {
            numberOfBoxes = Integer.valueOf(lotContentArray[2].trim());
        }
        if(lotContentArray.length >= 4) {
            weight = Float.valueOf(lotContentArray[3].trim());
        }
        if(lotContentArray.length >= 5) {
            vessel = lotContentArray[4].trim();
        }
        if(lotContentArray.length >= 6) {
            takeComplete = lotContentArray[5].trim().contentEquals("Y");
        }
        if(lotContentArray.length >= 7) {
            restWeight = Float.valueOf(lotContentArray[6].trim());
        }
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public int getNumberOfBoxes() {
        return numberOfBoxes;
    }

    public void setNumberOfBoxes(int numberOfBoxes) {
        this.numberOfBoxes = numberOfBoxes;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean isTakeComplete() {
        return takeComplete;
    }

    public void setTakeComplete(boolean takeComplete) {
        this.takeComplete = takeComplete;
    }

    public String getVessel() {
        return vessel;
    }

    public void setVessel(String vessel) {
        this.vessel = vessel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getRestWeight() {
        return restWeight;
    }

    public void setRestWeight(float restWeight) {
        this.restWeight = restWeight;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeInt(id);
        parcel.writeInt(numberOfBoxes);
        parcel.writeFloat(weight);
        parcel.writeString(vessel);
        parcel.writeByte((byte) (takeComplete ? 1 : 0));
        parcel.writeFloat(restWeight);
        parcel.writeByte((byte) (isSelected ? 1 : 0));
    }
}
