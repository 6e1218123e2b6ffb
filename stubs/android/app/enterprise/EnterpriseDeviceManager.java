/*
 * Plain stand-in for the vendor's device-management service (EnterpriseDeviceManager), which no
 * registry serves and which is not rebuilt here. It holds no policy, so roaming data is allowed.
 */
package android.app.enterprise;

public class EnterpriseDeviceManager {
    public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

    public RoamingPolicy getRoamingPolicy() {
        return new RoamingPolicy();
    }
}
