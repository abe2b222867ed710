/*
 * Gathers system property keys as constants, each naming a key and the value its type defaults to,
 * for lookups such as Scene's use of EffectiveTimeZone.
 */
package us.bridanix.lighting.client.model;

import org.json.JSONObject;

public class SystemPropertyKeys {
    public static final Property addALight = new Property("AddALight", false);

    /**
     * Both constants share the key "AddAShade" and differ only in value, so together they supply
     * both values of that one setting.
     */
    public static final Property addAShadeEnabled = new Property("AddAShade", true);
    public static final Property addAShadeDisabled = new Property("AddAShade", false);

    public static final Property addASceneController = new Property("AddASceneController", false);
    public static final Property configured = new Property("Configured", false);
    public static final Property location = new Property("Location", new JSONObject());
    public static final Property locationInfo = new Property("LocationInfo", new JSONObject());
    public static final Property timeZone = new Property("TimeZone", 0);
    public static final Property daylightSavingTime = new Property("DaylightSavingTime", false);
    public static final Property propertyList = new Property("PropertyList", new JSONObject());
    /**
     * Scene adds this offset when storing trigger times and subtracts it when reading them back.
     */
    public static final Property effectiveTimeZone = new Property("EffectiveTimeZone", 0);
    public static final Property supportsSceneFadeRate = new Property("SupportsSceneFadeRate", false);
    public static final Property samsungUserToken = new Property("SamsungUserToken", "");
    public static final Property samsungRefreshToken = new Property("SamsungRefreshToken", "");
    public static final Property mobileAppData = new Property("MobileAppData", "");
}
