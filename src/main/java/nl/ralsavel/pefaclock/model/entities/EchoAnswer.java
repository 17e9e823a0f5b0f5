/*
 * Builds an echo reply from an already split message: the string array is decoded into a client
 * id, warning and error delay values, warning and error counts and a connection id. These are
 * stored with the receive time and routing that the caller supplies. Parsing happens once in the
 * constructor, and afterwards the object is a plain holder with setters.
 */
package nl.ralsavel.pefaclock.model.entities;

public class EchoAnswer {

    private long receiveTime;
    private Routing routing;
    private String clientId;
    private int delayWarning;
    private int delayError;
    private int countWarning;
    private int countError;
    private String connectionId;

    public EchoAnswer(String[] messageContent, long receiveTime, Routing routing) {
        parseMessageContent(messageContent);
        this.receiveTime = receiveTime;
        this.routing = routing;
    }

    private void parseMessageContent(String[] messageContent) {
        // The first element must exist. Its first two characters are dropped to form the client
        // id, so "AB123" yields "123", while an element of two characters or fewer gives UNKNOWN.
        if(messageContent[0].length() > 2) {
            clientId = messageContent[0].substring(2, messageContent[0].length());
        } else {
            clientId = "UNKNOWN";
        }
        // Each later element is read only if the array is long enough, so a short message leaves
        // the remaining ints at 0 and connectionId null; a non-numeric element makes
        // Integer.valueOf throw NumberFormatException.
        if(messageContent.length >= 2) {
            delayWarning = Integer.valueOf(messageContent[1]);
        }
        if(messageContent.length >= 3) {
            delayError = Integer.valueOf(messageContent[2]);
        }
        if(messageContent.length >= 4) {
            countWarning = Integer.valueOf(messageContent[3]);
        }
        if(messageContent.length >= 5) {
            countError = Integer.valueOf(messageContent[4]);
        }
        if(messageContent.length >= 6) {
            connectionId = messageContent[5];
        }
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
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

    public int getCountWarning() {
        return countWarning;
    }

    public void setCountWarning(int countWarning) {
        this.countWarning = countWarning;
    }

    public int getCountError() {
        return countError;
    }

    public void setCountError(int countError) {
        this.countError = countError;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
