/*
 * Models one auction channel, filled from several sources. These are a Channel.ini line of
 * '&'-separated pairs, a split socket record whose Type picks one of four parsers, and small
 * constructors for a bare number, a synchronised pair, a blank channel or a selected code with its
 * order. Each parser sets only its own subset of fields and the rest keep their defaults, so what
 * a Channel holds depends on which source built it. The allowed buyer and transaction lists start
 * empty, and their getters hand out the lists themselves.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.util.ArrayList;

/** Collects channel data and stores it into object */
public class Channel {
    private int channelNumber;
    private String channelName;
    private String channelCode;
    private String channelShortName;
    private boolean allowsMultiTransaction;
    private int primarySynchronisedChannelNumber;
    private int secondarySynchronisedChannelNumber;
    private String vessel;
    private String priceUnit;
    private String species;
    private String size;
    private String quality;
    private String weightUnit;
    private boolean isEmpty;
    private float weight;
    private float price;
    private int priceDecimals;
    private int weightDecimals;
    private boolean masterConnected = false;
    private boolean isRunning = false;
    /**
     * Only the record constructor sets this; every other constructor leaves it null unless
     * setCurrentType is called.
     */
    private Type currentType;
    //Current selling progress of channel
    private float speciesProgress = -1;
    /**
     * Both progress values stay at -1 unless a NEW_LOT record has at least 29 fields, so -1 marks
     * that no progress was parsed.
     */
    private float overallProgress = -1;
    private boolean isSelected;
    private int channelOrder;
    /**
     * This list and the transactions list below start empty rather than null. addTransaction
     * appends to the transactions list directly.
     */
    private ArrayList<Buyer> allowedBuyers = new ArrayList<>();

    //Arraylist to store channels transactions
    private ArrayList<Transaction> transactions = new ArrayList<>();
    private int supplyLineNumber;
    private int supplyNumber;

    public Channel(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    /**
     * The switch covers all four Type values. The chosen parser reads its own field positions from
     * the already split record.
     */
    public Channel(String[] channelData, Type contentType) {
        this.currentType = contentType;

        switch (contentType) {
            case CHANGED_CHANNEL:
                parseChangedChannelContent(channelData);
                break;
            case STOPPED:
                parseStoppedContent(channelData);
                break;
            case RUNNING:
                parseRunningContent(channelData);
                break;
            case NEW_LOT:
                parseNewLotContent(channelData);
                break;
        }
    }

    /**
     * Sets only the two synchronised channel numbers. channelNumber stays 0, and name and code
     * stay null.
     */
    public Channel(int primarySynchronisedChannelNumber, int secondarySynchronisedChannelNumber) {
        this.primarySynchronisedChannelNumber = primarySynchronisedChannelNumber;
        this.secondarySynchronisedChannelNumber = secondarySynchronisedChannelNumber;
    }

    /**
     * Zero number and empty strings give a placeholder whose name and code are not null, unlike
     * Channel(int), which leaves them null.
     */
    public Channel() {
        this.channelNumber = 0;
        this.channelName = "";
        this.channelCode = "";
    }

    /**
     * This constructor gets the raw channel content with syntax from the Channel.ini
     * @param channelContent the raw channel content array
     */
    public Channel(String channelContent) {
        // All fields come from this one line; anything the line lacks keeps its default, including
        // false for both flags.
        parseChannelContent(channelContent);
    }

    /**
     * This constructor gets the selected channel
     * @param aniCode the auction channel code
     * @param orderNumber number of order
     */
    public Channel(String aniCode, int orderNumber) {
        this.channelCode = aniCode;
        this.channelOrder = orderNumber;
    }

    /**
     * This method parses the raw channel content
     * @param channelContent the raw channel content
     */
    private void parseChannelContent(String channelContent) {
        // Fields are positional. The first pair gives number and name, and later pairs count only
        // the text after '='. For example, "7=Hall&x=Y&x=1&x=AB&x=HA" gives number 7, name "Hall",
        // multi-transaction true, master connected true, code "AB" and short name "HA".
        String[] content = channelContent.split("\\&", -1);

        if (content.length >= 1) {
            String[] data = content[0].split("\\=", -1);
            // split always returns at least one element, so this check always passes, and data[0]
            // must be a whole number or Integer.valueOf throws NumberFormatException.
            if (data.length >= 1)
                channelNumber = Integer.valueOf(data[0]);
            if (data.length >= 2)
                channelName = data[1];
        }

        if (content.length >= 2) {
            String[] data = content[1].split("\\=", -1);
            if (data.length >= 2)
                allowsMultiTransaction = data[1].contentEquals("Y");
        }

        if (content.length >= 3) {
            String[] data = content[2].split("\\=", -1);
            // Any value above 0 counts as connected; the socket parser's ">= 1" gives the same
            // result for whole numbers.
            if (data.length >= 2)
                masterConnected = Integer.valueOf(data[1]) > 0;
        }

        if (content.length >= 4) {
            String[] data = content[3].split("\\=", -1);
            if (data.length >= 2)
                channelCode = data[1];
        }

        if (content.length >= 5) {
            String[] data = content[4].split("\\=", -1);
            if (data.length >= 2)
                channelShortName = data[1];
        }
    }

    /**
     * This method parses the raw changed channel content with syntax from the socket
     * @param changedChannelContent the raw changed channel content array
     */
    private void parseChangedChannelContent(String[] changedChannelContent) {
        // Reads positions 1 to 6 in order: number, name, multi-transaction flag (only "Y" is
        // true), code, master connection (1 or more) and short name. Missing trailing positions
        // keep their defaults.
        if (changedChannelContent.length > 1)
            this.channelNumber = Integer.valueOf(changedChannelContent[1].trim());

        if (changedChannelContent.length > 2)
            this.channelName = changedChannelContent[2].trim();

        if (changedChannelContent.length > 3)
            this.allowsMultiTransaction = changedChannelContent[3].trim().contentEquals("Y");

        if (changedChannelContent.length > 4)
            this.channelCode = changedChannelContent[4].trim();

        if (changedChannelContent.length > 5)
            this.masterConnected = Integer.valueOf(changedChannelContent[5].trim()) >= 1;

        if (changedChannelContent.length > 6)
            this.channelShortName = changedChannelContent[6].trim();
    }

    /**
     * This method parses the raw new lot content with syntax from the socket
     * @param newLotContent the raw new lot content array
     */
    private void parseNewLotContent(String[] newLotContent) {
        // Each position is checked on its own. Positions 0, 3, 5, 9 to 12, 14 and 20 to 24 are
        // never read.
        if (newLotContent.length > 1)
            this.channelNumber = Integer.valueOf(newLotContent[1].trim());

        if (newLotContent.length > 2)
            this.channelCode = newLotContent[2].trim();

        if (newLotContent.length > 4) {
            this.vessel = newLotContent[4].trim();

            // isEmpty follows the trimmed vessel text, so a blank or whitespace-only vessel marks
            // the channel empty. Records too short to hold position 4 leave the flag unchanged.
            if (vessel.length() == 0)
                isEmpty = true;
            else
                isEmpty = false;
        }

        if (newLotContent.length > 6)
            this.priceUnit = newLotContent[6].trim();

        if (newLotContent.length > 7)
            this.species = newLotContent[7].trim();

        if (newLotContent.length > 8)
            this.size = newLotContent[8].trim();

        if (newLotContent.length > 13)
            this.quality = newLotContent[13].trim();

        if (newLotContent.length > 15)
            this.weightUnit = newLotContent[15].trim();

        if (newLotContent.length > 16)
            this.weightDecimals = Integer.valueOf(newLotContent[16].trim());

        // The guard on position 19 ensures 17, 18 and 19 all exist. Weight is field 17 times field
        // 19 plus field 18; for example, 3, 2 and 10 give 3 * 10 + 2 = 32.
        if (newLotContent.length > 19)
            this.weight = Float.valueOf(newLotContent[17].trim()) * Float.valueOf(newLotContent[19].trim()) + Float.valueOf(newLotContent[18].trim());

        if (newLotContent.length > 28) {
            // Each progress is 1 minus a ratio of two fields. For example, 30 over 120 gives 1 -
            // 0.25 = 0.75; overall progress does the same with fields 27 and 28.
            speciesProgress = 1 - (Float.valueOf(newLotContent[25].trim()) / Float.valueOf(newLotContent[26].trim()));
            overallProgress = 1 - (Float.valueOf(newLotContent[27].trim()) / Float.valueOf(newLotContent[28].trim()));
        }

        // Supply number and supply line number are read independently, so a record of exactly 30
        // fields sets the supply number but leaves the line number at 0.
        if (newLotContent.length > 29)
            supplyNumber = Integer.valueOf(newLotContent[29].trim());

        if (newLotContent.length > 30)
            supplyLineNumber = Integer.valueOf(newLotContent[30].trim());
    }

    /**
     * This method parses the raw stopped content with syntax from the socket
     * @param stoppedContent the raw stopped lot content array
     */
    private void parseStoppedContent(String[] stoppedContent) {
        if (stoppedContent.length > 1)
            this.channelNumber = Integer.valueOf(stoppedContent[1].trim());

        if (stoppedContent.length > 2)
            this.price = Float.valueOf(stoppedContent[2].trim());

        // Price decimals come from the trimmed length of field 14: empty or one character gives 2,
        // two characters give 1, and three or more give 0. The same rule reads field 3 of running
        // records and the step field in ClockData.
        if (stoppedContent.length > 14) {
            if (stoppedContent[14].trim().length() <= 1) {
                this.priceDecimals = 2;
            } else if (stoppedContent[14].trim().length() == 2) {
                this.priceDecimals = 1;
            } else if (stoppedContent[14].trim().length() >= 3) {
                this.priceDecimals = 0;
            }
        }

        // This runs even when the record is too short for the fields above, so any STOPPED record
        // marks the channel as not running.
        this.isRunning = false;
    }

    /**
     * This method parses the raw running content with syntax from the socket
     * @param clockRunningContent the raw running clock content array
     */
    private void parseRunningContent(String[] clockRunningContent) {
        if (clockRunningContent.length > 1)
            this.channelNumber = Integer.valueOf(clockRunningContent[1].trim());

        if (clockRunningContent.length > 3) {
            if (clockRunningContent[3].trim().length() <= 1) {
                this.priceDecimals = 2;
            } else if (clockRunningContent[3].trim().length() == 2) {
                this.priceDecimals = 1;
            } else if (clockRunningContent[3].trim().length() >= 3) {
                this.priceDecimals = 0;
            }
        }

        // Any RUNNING record marks the channel running, whatever its length.
        this.isRunning = true;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isAllowsMultiTransaction() {
        return allowsMultiTransaction;
    }

    public void setAllowsMultiTransaction(boolean allowsMultiTransaction) {
        this.allowsMultiTransaction = allowsMultiTransaction;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelShortName() {
        return channelShortName;
    }

    public void setChannelShortName(String channelShortName) {
        this.channelShortName = channelShortName;
    }

    public boolean isMasterConnected() {
        return masterConnected;
    }

    public void setMasterConnected(boolean masterConnected) {
        this.masterConnected = masterConnected;
    }

    public String getVessel() {
        return vessel;
    }

    public void setVessel(String vessel) {
        this.vessel = vessel;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public Type getCurrentType() {
        return currentType;
    }

    public void setCurrentType(Type currentType) {
        this.currentType = currentType;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public int getPrimarySynchronisedChannelNumber() {
        return primarySynchronisedChannelNumber;
    }

    public void setPrimarySynchronisedChannelNumber(int primarySynchronisedChannelNumber) {
        this.primarySynchronisedChannelNumber = primarySynchronisedChannelNumber;
    }

    public int getSecondarySynchronisedChannelNumber() {
        return secondarySynchronisedChannelNumber;
    }

    public void setSecondarySynchronisedChannelNumber(int secondarySynchronisedChannelNumber) {
        this.secondarySynchronisedChannelNumber = secondarySynchronisedChannelNumber;
    }

    public int getPriceDecimals() {
        return priceDecimals;
    }

    public void setPriceDecimals(int priceDecimals) {
        this.priceDecimals = priceDecimals;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getChannelOrder() {
        return channelOrder;
    }

    public void setChannelOrder(int channelOrder) {
        this.channelOrder = channelOrder;
    }

    public ArrayList<Buyer> getAllowedBuyers() {
        return allowedBuyers;
    }

    public void setAllowedBuyers(ArrayList<Buyer> allowedBuyers) {
        this.allowedBuyers = allowedBuyers;
    }

    public int getSupplyLineNumber() {
        return supplyLineNumber;
    }

    public void setSupplyLineNumber(int supplyLineNumber) {
        this.supplyLineNumber = supplyLineNumber;
    }

    public int getSupplyNumber() {
        return supplyNumber;
    }

    public void setSupplyNumber(int supplyNumber) {
        this.supplyNumber = supplyNumber;
    }

    public float getSpeciesProgress() {
        return speciesProgress;
    }

    public void setSpeciesProgress(float speciesProgress) {
        this.speciesProgress = speciesProgress;
    }

    public float getOverallProgress() {
        return overallProgress;
    }

    public void setOverallProgress(float overallProgress) {
        this.overallProgress = overallProgress;
    }

    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(ArrayList<Transaction> transactions) {
        this.transactions = transactions;
    }

    /**
     * Appends to the same list getTransactions returns, so a list passed to setTransactions
     * receives these additions too.
     */
    public void addTransaction(Transaction transaction) {
        transactions.add(transaction);
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    //Types of Channel info data
    public enum Type {
        CHANGED_CHANNEL,
        STOPPED,
        RUNNING,
        NEW_LOT
    }
}
