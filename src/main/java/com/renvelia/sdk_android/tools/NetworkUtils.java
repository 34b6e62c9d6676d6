package com.renvelia.sdk_android.tools;

public class NetworkUtils
{
    /**
     * System property that, when set to a base such as http://127.0.0.1:8080, takes the place of
     * the scheme, host and port of every request URL. Unset, URLs stay as written.
     */
    public static final String API_BASE_PROPERTY = "renvelia.api.base";

    public static String url(String url)
    {
        String base = System.getProperty(API_BASE_PROPERTY);
        return base == null ? url : base + url.replaceFirst("^[a-z]+://[^/]+", "");
    }

    public static enum Code
    {
        c_OK(200, "OK"),
        c_CREATED(201, "Created"),
        c_BAD_REQUEST(400, "Bad Request"),
        c_NOT_FOUND(404, "Not Found"),
        c_CONFLICT(409, "CONFLICT"),
        c_TO_MANY_REQUEST(429, "To Many Request"),
        /**
         * Codes 0, 1 and 2 are local markers, not HTTP statuses.
         */
        c_UNKNOWN(0, "UNKNOWN"),
        c_OTHER(1, "OTHER"),
        c_VERY_BIG(2, "Very Big File");

        public int c;
        public String msg;

        Code(int number, String msg)
        {
            this.c = number;
            this.msg = msg;
        }

        public static Code getCode(int number)
        {
            // Each listed number maps to its own constant; unlisted numbers give c_UNKNOWN.
            switch (number)
            {
                case 200:
                    return c_OK;
                case 201:
                    return c_CREATED;
                case 400:
                    return c_BAD_REQUEST;
                case 404:
                    return c_NOT_FOUND;
                case 409:
                    return c_CONFLICT;
                case 429:
                    return c_TO_MANY_REQUEST;
                case 0:
                    return c_UNKNOWN;
                case 1:
                    return c_OTHER;
                case 2:
                    return c_VERY_BIG;
                default:
                    return c_UNKNOWN;
            }
        }

        public int getCodeNumber()
        {
            return c;
        }

        public boolean isSuccessful()
        {
            // Only 200 counts as success; 201 c_CREATED does not.
            return this == c_OK;
        }
    }
}
