package com.renvelia.sdk_android.domain.models;

/**
 * Indicate what kind of APK is referencing this object.
 **/

public enum TypeApp {

    /**
     * Value for Apps installed by the user.
     */
    USER_APP,

    /**
     * Value for System apps.
     */
    SYSTEM_APP;

    /**
     * Method to obtain the {@link TypeApp} object from its name text
     *
     * @param type the name of the object as string text
     * @return the object found
     * @throws IllegalArgumentException if no constant has that name
     */
    public static TypeApp getType(String type) {
        // The name must match a constant exactly, including case. An unknown name throws
        // IllegalArgumentException, and a null name throws NullPointerException.
        return TypeApp.valueOf(type);
    }


    /**
     * Method to obtain the {@link TypeApp} object ordinal value indicated.
     *
     * @param code the code number as int
     * @return the object found or <code>null</code> if not found
     */
    public static TypeApp getType(int code) {
        // Codes follow declaration order, so USER_APP is 0 and SYSTEM_APP is 1. Reordering the
        // constants changes these codes. Any other code returns null.
        TypeApp result = null;
        if (code == USER_APP.ordinal()) {
            result = USER_APP;
        } else if (code == SYSTEM_APP.ordinal()) {
            result = SYSTEM_APP;
        }

        return result;
    }
}
