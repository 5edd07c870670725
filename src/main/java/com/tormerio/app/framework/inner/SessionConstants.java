/*
 * Holds preference key names for session statistics: total session count, total usage seconds,
 * first session start time and last session end time.
 */
package com.tormerio.app.framework.inner;

public class SessionConstants {
    /**
     * 会话总次数
     */
    public static final String KEY_PREF_TOTAL_SESSION_COUNT = "hs.app.session.total_session_count";

    /**
     * 应用使用总时长
     */
    public static final String KEY_PREF_TOTAL_USAGE_SECONDS = "hs.app.session.total_usage_seconds";

    /**
     * 第一次启动的时间
     */
    public static final String KEY_PREF_FIRST_SESSION_START_TIME = "hs.app.session.first_session_start_time";

    /**
     * 最后一次结束的时间
     */
    public static final String KEY_PREF_LAST_SESSION_END_TIME = "hs.app.session.last_session_end_time";

}
