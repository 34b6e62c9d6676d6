/*
 * Forwards each package-added or package-removed broadcast to ChangeInAppService as a
 * started-service intent. The intent carries the package name under the extra "package" and the
 * broadcast's action under "action", so one service handles both kinds of change.
 */
package com.renvelia.sdk_android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @file PackageChangeReceiver .java.
 *
 * @brief Hands each app added or removed in the device to ChangeInAppService.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ChangeInAppService.class);
        // The changed package comes as the data URI "package:<name>".
        service.putExtra("package", intent.getData().getSchemeSpecificPart());
        service.putExtra("action", intent.getAction());
        // startService returns at once, and the check itself happens later inside the service. A
        // receiver must finish onReceive quickly.
        context.startService(service);
    }
}
