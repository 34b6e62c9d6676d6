package com.renvelia.sdk_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.renvelia.sdk_android.domain.commands.LinkAnalystCommand;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.TimeUtils;
import com.renvelia.sdk_android.tools.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This library helps you to know if the apks of your user's device are malicious.
 * ----------
 * |USAGE:|
 * ----------
 * <p>
 * Setup the library (you should do this step just once, you can do this in Application):
 * <p>
 * .....```
 * ApiSecret apiSecret = new ApiSecret("YOUR_TOKEN", "USER_ID")```
 * </p>
 * ```....Renvelia.Builder
 * .with(this)
 * .setApiSecret(apiSecret)
 * .init()```
 * <p>
 * |NOTES|
 * To use notifications you should listen, with LocalBroadcastManager, the actions:
 * Renvelia.STARTED_UPDATE_RENVELIA, Renvelia.HAS_BASIC_DATA_UPDATE_RENVELIA,
 * Renvelia.FINISHED_UPDATE_RENVELIA and Renvelia.MALWARE_DETECTED_RENVELIA.
 * <p>
 * Update broadcasts carry the boolean extra "isSuccessful", which is true when the update had no errors.
 */
public class Renvelia {

    private static final String TAG = "Renvelia";

    /**
     * Preference keys shared with UpdateJobService, which reads them from the default
     * SharedPreferences. Renaming a key makes the stored value unreachable, and readers fall back
     * to the defaults.
     */
    static final String ID_UPDATE_INTERVAL = "update_interval";
    static final String ID_RESET_INTERVAL = "reset_interval";
    /**
     * Both defaults are in seconds, the unit the fields below and UpdateJobService use.
     */
    static final int DEFAULT_UPDATE_INTERVAL = TimeUtils.hoursToSeconds(12);
    static final int DEFAULT_RESET_INTERVAL = TimeUtils.daysToSeconds(2);

    static final String ID_ALLOW_APKS_UPLOAD = "allow_apks_upload";
    static final boolean DEFAULT_ALLOW_APKS_UPLOAD = true;

    static final String ID_UPLOAD_ONLY_WITH_WIFI = "upload_only_with_wifi";
    static final boolean DEFAULT_UPLOAD_ONLY_WITH_WIFI = true;

    static final String ID_UPLOAD_ONLY_WHEN_IS_CHARGING = "upload_only_when_is_charging";
    static final boolean DEFAULT_UPLOAD_ONLY_WHEN_IS_CHARGING = true;

    /**
     * Set to true on every init. No other shown code reads it.
     */
    private static final String ID_RENVELIA_IS_OPERATIONAL = "renvelia_operational";

    /**
     * Android context
     */
    private Context mContext;

    /**
     * Renvelia API secret information
     */
    private ApiSecret mApiSecret;

    /**
     * Update data interval (in seconds)
     */
    private int mUpdateInterval = DEFAULT_UPDATE_INTERVAL;

    /**
     * Reset data interval (in seconds)
     */
    private int mResetDataInterval = DEFAULT_RESET_INTERVAL;

    /**
     * Allow the SDK to upload APKs
     */
    private boolean mAllowApksUpload = DEFAULT_ALLOW_APKS_UPLOAD;

    /**
     * Upload apks only connected to Wifi
     */
    private boolean mUploadOnlyWithWifi = DEFAULT_UPLOAD_ONLY_WITH_WIFI;

    /**
     * Upload apks only when is charging
     */
    private boolean mUploadOnlyWhenIsCharging = DEFAULT_UPLOAD_ONLY_WHEN_IS_CHARGING;


    /**
     * Constructor
     *
     * @param context Android context
     */
    private Renvelia(Context context) {
        this.mContext = context;
    }

    /**
     * Init Renvelia library
     */
    private void init() {
        Log.d(TAG, "init");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        // Every init overwrites all stored settings in one apply(). Builder settings not given on
        // this init revert to the defaults. "sdk_token" and "user_identifier" are literal keys and
        // must match wherever they are read.
        editor.putString("sdk_token", mApiSecret.getSdkToken())
                .putString("user_identifier", mApiSecret.getUserIdentify())
                .putInt(ID_UPDATE_INTERVAL, mUpdateInterval)
                .putInt(ID_RESET_INTERVAL, mResetDataInterval)
                .putBoolean(ID_ALLOW_APKS_UPLOAD, mAllowApksUpload)
                .putBoolean(ID_UPLOAD_ONLY_WITH_WIFI, mUploadOnlyWithWifi)
                .putBoolean(ID_UPLOAD_ONLY_WHEN_IS_CHARGING, mUploadOnlyWhenIsCharging)
                .putBoolean(ID_RENVELIA_IS_OPERATIONAL, true)
                .apply();

        // apply() updates the in-memory preferences at once, so jobs scheduled next see the new
        // values even before the disk write ends.
        programJobs();
    }

    /**
     * Program needed jobs
     */
    private void programJobs() {
        Log.d(TAG, "programJobs");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
        // If the stored analysis is not completed, this job runs now. Otherwise it uses a window
        // starting at mUpdateInterval. It is null when the interval is zero or negative and the
        // analysis is completed. In that case no update job is scheduled.
        Job updateJob = UpdateJobService.makeJob(mContext, dispatcher, mUpdateInterval);
        if (updateJob != null) {
            // mustSchedule throws if the dispatcher cannot schedule the job, so init fails instead
            // of silently not scheduling.
            dispatcher.mustSchedule(updateJob);
        }
    }

    /**
     * Has data to process?
     *
     * @param context Android context
     * @return There are data to process
     */
    public static boolean hasData(Context context) {
        return RenveliaDBUtils.hasData(context);
    }

    /**
     * Has reports?
     *
     * @param context Android context
     * @return Has reports
     */
    public static boolean hasReports(Context context) {
        return RenveliaDBUtils.hasReports(context);
    }

    public static boolean isAnalyst(Context context) {
        return Util.isAnalyst(context);
    }

    /**
     * Schedules a one-off job that carries the token. It replaces any pending token job, so only
     * the latest token is sent. makeJob never returns null here.
     */
    public static void updateGCMToken(final Context context, String GCM_token) {
        Log.d(TAG, "programJobs");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job updateGCMJob = UpdateGCMTokenJobService.makeJob(context, dispatcher, GCM_token);
        dispatcher.mustSchedule(updateGCMJob);
    }

    public static boolean linkAnalystAccount(Context context, String code) {
        LinkAnalystCommand command = new LinkAnalystCommand(context, code);
        command.execute();
        Log.d(TAG, "LinkAnalystAccount successfuly");
        // Only c_OK counts as linked. On any other status the analyst flag and jobs are left
        // unchanged.
        if (command.getStatusCode() == NetworkUtils.Code.c_OK) {
            Util.putIsAnalyst(context, true);

            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            // startNow true gives an immediate update that replaces any pending update job.
            Job job = UpdateJobService.makeJob(context, dispatcher, true);
            if (job != null) {
                dispatcher.mustSchedule(job);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the analyst flag and token before the immediate update, so that update runs without
     * them.
     */
    public static void resetAccount(Context context) {
        Util.putIsAnalyst(context, false);
        Util.resetToken(context);
        programUpdateJob(context);
    }

    private static void programUpdateJob(Context context) {

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // startNow is true, so the trigger is immediate and the default interval is used, not the
        // stored one.
        Job job = UpdateJobService.makeJob(context, dispatcher, true);
        if (job != null) {
            dispatcher.mustSchedule(job);
        }
    }

    /**
     * SOURCE retention: the annotation is dropped at compile time and cannot be read by
     * reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RenveliaAction {
    }

    /**
     * Renvelia Actions
     */
    public static final String STARTED_UPDATE_RENVELIA = "com.renvelia.sdk_android.ACTION_STARTED_UPDATE";
    public static final String HAS_BASIC_DATA_UPDATE_RENVELIA = "com.renvelia.sdk_android.ACTION_HAS_BASIC_DATA_UPDATE";
    public static final String FINISHED_UPDATE_RENVELIA = "com.renvelia.sdk_android.ACTION_ENDED_UPDATE";
    public static final String MALWARE_DETECTED_RENVELIA = "com.renvelia.sdk_android.MALWARE_DETECTED";


    /**
     * Holds the single Renvelia instance. Every setter writes straight into it, so settings persist
     * across later with() calls.
     */
    public static final class Builder {

        /**
         * This class and nested classess only has an instance
         */
        private volatile static Builder builder;

        /**
         * Renvelia instance
         */
        private Renvelia renvelia;

        /**
         * Private constructor
         *
         * @param context Android contect
         */
        private Builder(Context context) {
            this.renvelia = new Renvelia(context);
            this.renvelia.mContext = context;
        }

        /**
         * Get Builder instance
         *
         * @param context Android context
         * @return Builder instance
         */
        public static Builder with(Context context) {
            // Only the first call creates the builder. The context passed then is kept, and later
            // contexts are ignored.
            if (builder == null) {
                builder = new Builder(context);
            }
            return builder;
        }

        /**
         * Set Renvelia' API secret data
         *
         * @param apiSecret Renvelia' API secret data
         * @return Builder instance
         */
        public Builder setApiSecret(@NonNull ApiSecret apiSecret) {
            renvelia.mApiSecret = apiSecret;
            return this;
        }

        /**
         * Set update data inteval (in seconds)
         *
         * @param updateInterval Update data inteval (in seconds)
         * @return Builder instance
         */
        public Builder setUpdateInterval(int updateInterval) {
            renvelia.mUpdateInterval = updateInterval;
            return this;
        }

        /**
         * Set reset data inteval (in seconds)
         *
         * @param resetDataInterval Reset data inteval (in seconds)
         * @return Builder instance
         */
        public Builder setResetDataInterval(int resetDataInterval) {
            renvelia.mResetDataInterval = resetDataInterval;
            return this;
        }

        /**
         * Set allow APKs upload
         *
         * @param allowApksUpload Allow APKs upload
         * @return Builder instance
         */
        public Builder setAllowApksUpload(boolean allowApksUpload) {
            renvelia.mAllowApksUpload = allowApksUpload;
            return this;
        }

        /**
         * COnfig upload apks only in wifi network
         *
         * @param onlyWithWifi Upload apks only connected to Wifi
         * @return Builder instance
         */
        public Builder setUploadOnlyWithWifiNetwork(boolean onlyWithWifi) {
            renvelia.mUploadOnlyWithWifi = onlyWithWifi;
            return this;
        }

        /**
         * Config upload apks only when the device is charging
         *
         * @param onlyWhenIsCharging Upload apks only when the device is charging
         * @return Builder instance
         */
        public Builder setUploadOnlyWhenIsCharging(boolean onlyWhenIsCharging) {
            renvelia.mUploadOnlyWhenIsCharging = onlyWhenIsCharging;
            return this;
        }

        /**
         * Init Renvelia object. This step is needed before start any operation with the API
         */
        public void init() {
            // Requires an ApiSecret with a non-null token. The user identifier needs no check,
            // because ApiSecret never stores null there.
            if (renvelia.mApiSecret == null) {
                throw new NullPointerException(renvelia.mContext.getString(R.string.error_null_apisecret));
            } else if (renvelia.mApiSecret.getSdkToken() == null) {
                throw new NullPointerException(renvelia.mContext.getString(R.string.error_null_sdktoken));
            }

            // init may run many times. Each run rewrites the preferences and schedules the update
            // job again.
            renvelia.init();
        }

    }
}
