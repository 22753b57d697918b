/*
 * Names the property keys under which booster settings are exposed.
 * BoosterSettingsV2.getAsProperties writes the id, name and internal host and port entries under
 * these keys; it sets none of the others.
 */
package se.zalvivex.booster.config;

public class BoosterKeys {
    public static final String EXT_IP_HOST = "Ext.IP.host";
    public static final String EXT_IP_PORT = "Ext.IP.port";
    public static final String INT_IP_HOST = "Int.IP.host";
    public static final String INT_IP_PORT = "Int.IP.port";
    public static final String BOOSTER_ID = "Booster.Id";
    public static final String NAME = "Name";

    public static final String ADMIN_NAME = "Admin.name";
    public static final String ADMIN_PHONE = "Admin.phone";
    public static final String ADMIN_EMAIL = "Admin.email";
    public static final String LEAFIP_ALLOW = "LeafIP.allow";
    public static final String LEAFIP_DENY = "LeafIP.deny";
}
