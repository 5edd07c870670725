// Stand-in for the Facebook SDK's AppEventsConstants (outside code, not shipped here): only the
// names FacebookLogger reads through reflection.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "CompletedRegistration";
    public static final String EVENT_NAME_SPENT_CREDITS = "SpentCredits";
    public static final String EVENT_PARAM_CONTENT_ID = "ContentID";
}
