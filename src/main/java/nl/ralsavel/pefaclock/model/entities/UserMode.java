/*
 * Holds one mutable Mode value taken from the nested enum's four constants; neither the
 * constructor nor the setter rejects null.
 */
package nl.ralsavel.pefaclock.model.entities;

public class UserMode {

    public enum Mode {
        ACTIVE,
        PASSIVE,
        DISCONNECT,
        LEFT_APPLICATION
    }

    private Mode userMode;

    public UserMode(Mode userMode)
    {
        this.userMode = userMode;
    }

    public Mode getUserMode() {
        return userMode;
    }

    public void setUserMode(Mode userMode) {
        this.userMode = userMode;
    }
}
