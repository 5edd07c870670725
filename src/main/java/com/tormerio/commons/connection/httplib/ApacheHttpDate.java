package com.tormerio.commons.connection.httplib;

import org.apache.http.client.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Dates of HTTP headers (RFC 1123, RFC 1036 and asctime forms).
 */
/*package*/ class ApacheHttpDate {

    static Date parse(String value) throws ParseException {
        Date date = DateUtils.parseDate(value);
        if (date == null) {
            throw new ParseException("not an HTTP date: " + value, 0);
        }
        return date;
    }
}
