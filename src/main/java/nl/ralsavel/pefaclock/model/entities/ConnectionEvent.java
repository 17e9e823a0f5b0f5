/*
 * Wraps a single ConnectionStatus value as an event object.
 */
package nl.ralsavel.pefaclock.model.entities;

public class ConnectionEvent {

    private ConnectionStatus connectionStatus;

    public ConnectionEvent(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * The setter's name differs from the getter's, but it writes the same field that
     * getConnectionStatus returns.
     */
    public void setConnectionTestStatus(ConnectionStatus connectionTestStatus) {
        this.connectionStatus = connectionTestStatus;
    }

    public enum ConnectionStatus {CONNECTION_ENDED, CONNECTION_CLOSED, FAILED_TO_CONNECT, PING_SUCCESS, PING_WARNING, PING_ERROR}
}
