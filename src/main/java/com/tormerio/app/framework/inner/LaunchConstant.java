/*
 * Holds preference key names for the installation identifier and the recorded first and last
 * launch information.
 */
package com.tormerio.app.framework.inner;

public class LaunchConstant {
    public static final String KEY_PREF_INSTALLATION_UUID = "hs.app.application.installation_uuid";

    public static final String KEY_PREF_FIRST_LAUNCH_INFO = "hs.app.application.first_launch_info";
    public static final String KEY_PREF_LAST_LAUNCH_INFO = "hs.app.application.last_launch_info";
}
