/*
 * Holds the channel and clock numbers, plus an error code, that several entities here store beside
 * their parsed content; it is filled directly, from text with markers, or from a split message
 * array.
 */
package nl.ralsavel.pefaclock.model.entities;

public class Routing {

    private int channelNumber;
    private int clockNumber;
    private int errorCode;

    public Routing(int channelNumber, int clockNumber){
        this.channelNumber = channelNumber;
        this.clockNumber = clockNumber;
    }

    public Routing(String DataString){
        parseData(DataString);
    }

    public Routing(String[] changedChannelData){
        parseChangedChannelData(changedChannelData);
    }

    private void parseData(String DataString){
        // The channel number sits between the first two '@' characters and the clock number
        // between the first two '#' characters, so "@12@#3#" gives channel 12 and clock 3.
        int firstIndexAtMarkerChar = DataString.indexOf('@') + 1;
        int secondIndexAtMarkerChar = DataString.indexOf('@', firstIndexAtMarkerChar);
        int firstIndexHashMarkerChar = DataString.indexOf('#') + 1;
        int secondIndexHashMarkerChar = DataString.indexOf('#', firstIndexHashMarkerChar);

        // If either closing marker is missing, both numbers fall back to -1; text between the
        // markers that Integer.valueOf cannot read throws NumberFormatException.
        if(secondIndexAtMarkerChar != -1 && secondIndexHashMarkerChar != -1) {
            channelNumber = Integer.valueOf(DataString.substring(firstIndexAtMarkerChar, secondIndexAtMarkerChar));
            clockNumber = Integer.valueOf(DataString.substring(firstIndexHashMarkerChar, secondIndexHashMarkerChar));
        } else {
            channelNumber = -1;
            clockNumber = -1;
        }
    }

    /**
     * Reads elements 1 to 3 as channel, clock and error code; element 0 is skipped, and any
     * element the array lacks leaves its field at 0.
     */
    private void parseChangedChannelData(String[] changedChannelData){
        if(changedChannelData.length > 1)
            channelNumber = Integer.valueOf(changedChannelData[1]);
        if(changedChannelData.length > 2)
            clockNumber = Integer.valueOf(changedChannelData[2]);
        if(changedChannelData.length > 3)
            errorCode = Integer.valueOf(changedChannelData[3]);
    }

    public int getClockNumber() {
        return clockNumber;
    }

    public void setClockNumber(int clockNumber) {
        this.clockNumber = clockNumber;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
