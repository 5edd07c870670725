/*
 * Holds an error's integer code, its message and an optional map of extra details, and renders all
 * of them as one readable string for logs.
 */
package com.tormerio.commons.utils;

import java.util.HashMap;
import java.util.Map;

public class HSError {
    public static final int HS_ERROR_NO_ERROR = 0;

    private int code;
    private String message;
    private Map<String, Object> userInfo;

    public HSError(int _code, String _message) {
        code = _code;
        message = _message;
    }

    public HSError(int code, String message, Map<String, Object> userInfo) {
        this.code = code;
        this.message = message;
        this.userInfo = userInfo;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Creates an empty HashMap on the first call when none was given. Callers can therefore add
     * entries to the returned map, and those entries then appear in toString.
     */
    public Map<String, Object> getUserInfo() {
        if (userInfo == null) {
            userInfo = new HashMap<>();
        }

        return userInfo;
    }

    @Override
    public String toString() {
        // Example: code 3, message "timeout" and one entry retry=true give ErrorCode:[3]
        // ErrorMessage:[timeout], then a new line Key:[retry]--->[true].
        StringBuilder errorStr = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));
        if (userInfo != null && !userInfo.isEmpty()) {
            for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
                errorStr.append("\nKey:[").append(entry.getKey()).append("]--->[").append(entry.getValue()).append("]");
            }
        }
        return errorStr.toString();
    }
}
