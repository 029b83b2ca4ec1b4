package app.nativebridge;

/**
 * The ad-config client's settings. The server's address is the system property
 * "adconfig.server", by default the config server stand-in on this machine.
 */
public final class NativeConstants {

    public static String urlPrefix() {
        return System.getProperty("adconfig.server", "http://127.0.0.1:8765");
    }

    public static String urlSuffix() {
        return "/adconfig";
    }

    /** The request body is Base64 text. */
    public static String headerName() {
        return "Content-Type";
    }

    public static String headerValue() {
        return "text/plain; charset=utf-8";
    }

    /** Name of the preferences file, and of the key in it, that keeps the UUID. */
    public static String uuidKey() {
        return "ad_uuid";
    }

    public static String oaidKey() {
        return "ad_oaid";
    }

    /** Names of the manifest's meta-data. */
    public static String appIdMetaKey() {
        return "AD_APP_ID";
    }

    public static String companyIdMetaKey() {
        return "AD_COMPANY_ID";
    }

    /** The field that ADList keys its slots by. */
    public static String adIdField() {
        return "ID";
    }

    public static String notInitializedMessage() {
        return "AdConfigUtil.initAdConfigSdk has not been called";
    }
}
