/*
 * Builds a login reply from a message already split into string fields, reading each field by its
 * fixed position and leaving null, 0 or false for any position the array is too short to hold. The
 * constructor parses first and stores the routing afterwards. Buyers, channel lists, client type
 * and user mode are derived from coded fields during that single parse. The list getters hand back
 * the same list objects the parse filled, so callers see and share them.
 */
package nl.ralsavel.pefaclock.model.entities;

import java.util.ArrayList;

public class LoginAnswer {
    public enum ClientType {
        MASTER,
        CLIENT,
        EXTENDED,
        PROJECTOR
    }

    private String clientId;
    private int result;
    private String errorCode;
    private String requestId;
    private String loginId;
    private ClientType clientType;
    private String accessCode;
    private boolean allowVoIP;
    /**
     * Created empty up front and only appended to by the parse, so it is not null after
     * construction unless the setter replaces it; the buyers list works the same way.
     */
    private ArrayList<Channel> synchronisedChannels = new ArrayList<>();
    private boolean multiTransactionClient;
    private boolean createLog;
    private UserMode.Mode userMode;
    private ArrayList<Buyer> buyers = new ArrayList<>();
    private Routing routing;
    private int numberOfClocksAllowed;
    /**
     * Both channel lists stay null unless position 14 holds a non-blank value; then both are
     * created, but only one of them gets filled.
     */
    private ArrayList<String> allowedChannels;
    private ArrayList<String> blockedChannels;
    private boolean isClient;

    public LoginAnswer(String[] messageContent, Routing routing) {
        parseMessageContent(messageContent);
        this.routing = routing;
    }

    /**
     * Position 0 is read without a length check, so the array needs at least one element. Every
     * later position is guarded by a length test, so a short array leaves those fields at their
     * defaults.
     */
    private void parseMessageContent(String[] messageContent) {
        // The client id is position 0 minus its first two characters, e.g. "AB17" gives "17"; two
        // characters or fewer give "UNKNOWN".
        if(messageContent[0].length() > 2) {
            clientId = messageContent[0].substring(2, messageContent[0].length());
        } else {
            clientId = "UNKNOWN";
        }

        // Parsed untrimmed, so anything but digits with an optional sign throws
        // NumberFormatException; an absent field leaves 0.
        if(messageContent.length >= 2) {
            result = Integer.valueOf(messageContent[1]);
        }

        if(messageContent.length >= 3) {
            isClient = messageContent[2].trim().contentEquals("C");
        }

        if(messageContent.length >= 4) {
            requestId = messageContent[3].trim();
        }

        // Positions 4 to 11 are eight optional buyer slots. Each non-blank slot appends a Buyer in
        // slot order and blank slots are skipped, so list index and slot number can differ. The
        // blank test trims but the number parse does not, so a filled slot must hold only digits.
        if(messageContent.length >= 5 && messageContent[4].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[4])));
        }

        if(messageContent.length >= 6 && messageContent[5].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[5])));
        }

        if(messageContent.length >= 7 && messageContent[6].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[6])));
        }

        if(messageContent.length >= 8 && messageContent[7].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[7])));
        }

        if(messageContent.length >= 9 && messageContent[8].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[8])));
        }

        if(messageContent.length >= 10 && messageContent[9].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[9])));
        }

        if(messageContent.length >= 11 && messageContent[10].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[10])));
        }

        if(messageContent.length >= 12 && messageContent[11].trim().length() > 0) {
            buyers.add(new Buyer(Integer.valueOf(messageContent[11])));
        }

        // Like the flags at 13 and 19, true only for a trimmed "Y".
        if(messageContent.length >= 13) {
            multiTransactionClient = messageContent[12].trim().contentEquals("Y");
        }

        if(messageContent.length >= 14) {
            createLog = messageContent[13].trim().contentEquals("Y");
        }

        // The last character is dropped before splitting on ';', and the -1 limit keeps empty
        // entries. Each entry contributes its first two characters, so each must be at least two
        // long. E.g. "0112;0213;" becomes ["0112", "0213"] and yields "01" and "02".
        if(messageContent.length >= 15 && messageContent[14].trim().length() > 0) {
            String[] channels = messageContent[14].substring(0, messageContent[14].length() - 1).split("\\;", -1);
            allowedChannels = new ArrayList<>();
            blockedChannels = new ArrayList<>();
            // The whole field, entry text included, is searched for a '1'. If one is found, every
            // code goes to allowedChannels; otherwise every code goes to blockedChannels.
            boolean inclusive = messageContent[14].indexOf('1') != -1;
            for(int i = 0; i < channels.length; i++) {
                if(inclusive) {
                    allowedChannels.add(channels[i].substring(0,2));
                } else {
                    blockedChannels.add(channels[i].substring(0,2));
                }
            }
        }

        if(messageContent.length >= 16) {
            loginId = messageContent[15];
        }

        // PASSIVE only for a trimmed "P"; any other value, blank included, gives ACTIVE, while an
        // absent field leaves userMode null.
        if(messageContent.length >= 17) {
            if(messageContent[16].trim().contentEquals("P")) {
                userMode = UserMode.Mode.PASSIVE;
            } else {
                userMode = UserMode.Mode.ACTIVE;
            }
        }

        if(messageContent.length >= 18) {
            // The code is matched untrimmed, so a padded letter falls to the default and becomes
            // CLIENT, as does any unknown letter.
            switch(messageContent[17]) {
                case "M":
                    clientType = ClientType.MASTER;
                    break;
                case "C":
                    clientType = ClientType.CLIENT;
                    break;
                case "E":
                    clientType = ClientType.EXTENDED;
                    break;
                case "P":
                    clientType = ClientType.PROJECTOR;
                    break;
                default:
                    clientType = ClientType.CLIENT;
                    break;
            }
        }

        if(messageContent.length >= 19) {
            accessCode = messageContent[18];
        }

        if(messageContent.length >= 20) {
            allowVoIP = messageContent[19].trim().contentEquals("Y");
        }

        if(messageContent.length >= 21 && messageContent[20].trim().length() > 0) {
            // Uses the same trailing-character drop and split as the channel list at 14. Each
            // entry's first two characters and the remainder are parsed as two integers for
            // Channel.
            String[] syncedChannels = messageContent[20].substring(0, messageContent[20].length() - 1).split("\\;", -1);
            for(int i = 0; i < syncedChannels.length; i++) {
                String channel = syncedChannels[i];
                // The previous entry is read from the raw array even if it was itself skipped.
                // E.g. "0102;0203;": the first entry adds Channel(1, 2); the second starts with
                // 02, equal to the first's tail 02, so it is not added.
                if(i != 0 && Integer.valueOf(channel.substring(0,2)) == Integer.valueOf(syncedChannels[i-1].trim().substring(2,syncedChannels[i-1].trim().length()))) {
                    // skip a channel that the previous entry is already synchronised to
                } else {
                    synchronisedChannels.add(new Channel(Integer.valueOf(channel.substring(0, 2)), Integer.valueOf(channel.substring(2, channel.length()))));
                }
            }
        }

        if(messageContent.length >= 22) {
            errorCode = messageContent[21];
        }

        if(messageContent.length >= 23 && messageContent[22].trim().length() > 0) {
            // There is one entry per buyer, in buyer-list order. If the entry count differs from
            // the number of parsed buyers, the whole field is ignored.
            String[] bracketChannels = messageContent[22].substring(0, messageContent[22].length() - 1).split("\\;", -1);
            if(bracketChannels.length == buyers.size()) {
                for(int i = 0; i < buyers.size(); i++) {
                    buyers.get(i).setAllowedChannels(bracketChannels[i]);
                }
            }
        }

        // Positions 23 and 24 are not read; the clock count stays 0 when the array is shorter than
        // 26.
        if (messageContent.length >= 26) {
            numberOfClocksAllowed = Integer.valueOf(messageContent[25]);
        }

    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public ArrayList<Channel> getSynchronisedChannels() {
        return synchronisedChannels;
    }

    public void setSynchronisedChannels(ArrayList<Channel> synchronisedChannels) {
        this.synchronisedChannels = synchronisedChannels;
    }

    public boolean isMultiTransactionClient() {
        return multiTransactionClient;
    }

    public void setMultiTransactionClient(boolean multiTransactionClient) {
        this.multiTransactionClient = multiTransactionClient;
    }

    public boolean isCreateLog() {
        return createLog;
    }

    public void setCreateLog(boolean createLog) {
        this.createLog = createLog;
    }

    public UserMode.Mode getUserMode() {
        return userMode;
    }

    public void setUserMode(UserMode.Mode userMode) {
        this.userMode = userMode;
    }

    public boolean isAllowVoIP() {
        return allowVoIP;
    }

    public void setAllowVoIP(boolean allowVoIP) {
        this.allowVoIP = allowVoIP;
    }

    public ArrayList<Buyer> getBuyers() {
        return buyers;
    }

    public void setBuyers(ArrayList<Buyer> buyers) {
        this.buyers = buyers;
    }

    public int getNumberOfClocksAllowed() {
        return numberOfClocksAllowed;
    }

    public void setNumberOfClocksAllowed(int numberOfClocksAllowed) {
        this.numberOfClocksAllowed = numberOfClocksAllowed;
    }

    public ArrayList<String> getAllowedChannels() {
        return allowedChannels;
    }

    public void setAllowedChannels(ArrayList<String> allowedChannels) {
        this.allowedChannels = allowedChannels;
    }

    public ArrayList<String> getBlockedChannels() {
        return blockedChannels;
    }

    public void setBlockedChannels(ArrayList<String> blockedChannels) {
        this.blockedChannels = blockedChannels;
    }

    public boolean isClient() {
        return isClient;
    }

    public void setClient(boolean client) {
        isClient = client;
    }
}
