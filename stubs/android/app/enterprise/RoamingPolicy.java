/*
 * Plain stand-in for the device-management service's roaming policy: with no policy set,
 * roaming data is allowed.
 */
package android.app.enterprise;

public class RoamingPolicy {
    public boolean isRoamingDataEnabled() {
        return true;
    }
}
