package nl.ralsavel.pefaclock.model.entities;

/**
 * One clock-server environment from the CONCEN clock parameters: id and name come from NAMEBnn,
 * the address from PEERBnn and the port from PORTBnn.
 */
public class SocketEnvironment {
    private int id;
    private String name;
    private String address;
    private int port;

    public SocketEnvironment(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
