/*
 * Static values shared across the app: a display name and a homepage string that stay
 * reassignable, plus stored-setting keys and their defaults in SettingKeys.
 */
package com.synotix.lafdict.services;

public class RuntimeData {
    public static String applicationName = "欢乐词典";
    public static String homepage = "https://www.dictionary.example/";

    /**
     * FIRST_RUN defaults to true and CONTINUOUS to false; SESSION_ID matches the cookie name that
     * Profile removes on logout.
     */
    public static class SettingKeys {
        public static final String PREFERENCE = "preference";
        public static final String FIRST_RUN = "first_run";
        public static final boolean FIRST_RUN_DEFAULT = true;
        public static final String LOGIN = "login";
        public static final String USERNAME = "username";
        public static final String MACHINE_UUID = "machine_uuid";
        public static final String CONTINUOUS = "continuous";
        public static final boolean CONTINUOUS_DEFAULT = false;
        public static final String SESSION_ID = "sessionid";
    }

}
