/*
 * Reports whether OkHttp can be loaded, so request classes can skip network work instead of
 * failing when the library is absent.
 */
package com.renvelia.sdk_android.domain.commands;

class DependenciesUtils {

    static boolean hasOKHttpOnClasspath() {
        try {
            Class.forName("okhttp3.OkHttpClient");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
