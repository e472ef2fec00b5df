/*
 * Data object for one saved device: the name and address found by the scan, an alias the user can
 * edit, and the password, relay choice and pulse time that the app's frames use. The fields start
 * at the factory defaults shown, which a newly scanned device keeps until they are edited.
 */
package model;

/**
 * A saved door device, stored by Gson as JSON in the preferences. No equals override: saved
 * positions are list indexes.
 */
public class BleDevice {
    private String name;
    private String alias;
    private String address;
    // Factory password, the value the settings' frame template holds
    private String password = "12345678";
    // 1 or 2 = one relay, 3 = both relays
    private int relay = 1;
    // Pulse time in seconds
    private float pulseTime = 1.0f;

    public BleDevice(String name, String alias, String address) {
        this.name = name;
        this.alias = alias;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the alias, not the name, so the result changes when setAlias is called.
     */
    public String getDefaultName() {
        return alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRelay() {
        return relay;
    }

    public void setRelay(int relay) {
        this.relay = relay;
    }

    public float getPulseTime() {
        return pulseTime;
    }

    public void setPulseTime(float pulseTime) {
        this.pulseTime = pulseTime;
    }
}
