package com.renvelia.sdk_android.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains the response to query requesting an APK.
 **/
@SuppressWarnings("WeakerAccess")
public class ResponseConsultApk implements Parcelable {

    private String app;
    private String package_name;
    private String sha256;
    private double size;
    private boolean analyzed;
    private boolean trusted;
    private boolean detected;

    /**
     * This constructor re-creates an {@link ResponseConsultApk} from data.
     *
     * @param app          App Name of this APK
     * @param package_name PackageName of this APK
     * @param sha256       sha256 of this APK
     * @param size         size of this APK
     * @param analyzed     <code>true</code> if this APK has been analyzed.
     * @param trusted      <code>true</code> if this APK is trusted.
     * @param detected     <code>true</code> if this APK has been detected.
     */
    public ResponseConsultApk(String app, String package_name, String sha256, double size, boolean analyzed, boolean trusted, boolean detected) {
        this.app = app;
        this.package_name = package_name;
        this.sha256 = sha256;
        this.size = size;
        this.analyzed = analyzed;
        this.trusted = trusted;
        this.detected = detected;
    }

    /**
     * It serves to re-create a {@link ResponseConsultApk} from a Parcel
     *
     * @param in The data packaged in a Parcel
     * @see Parcel
     */
    public ResponseConsultApk(Parcel in) {
        // The read order must match writeToParcel. ApkItem reads its own fields right after these,
        // so adding or moving a field here also shifts ApkItem's layout.
        app = in.readString();
        package_name = in.readString();
        sha256 = in.readString();
        // Size travels as a double, so fractional values survive the round trip.
        size = in.readDouble();
        // The flags are stored as 1 or 0. Any value other than 1 reads as false.
        analyzed = in.readInt() == 1;
        trusted = in.readInt() == 1;
        detected = in.readInt() == 1;
    }

    public static final Creator<ResponseConsultApk> CREATOR = new Creator<ResponseConsultApk>() {
        @Override
        public ResponseConsultApk createFromParcel(Parcel in) {
            return new ResponseConsultApk(in);
        }

        @Override
        public ResponseConsultApk[] newArray(int size) {
            return new ResponseConsultApk[size];
        }
    };


    /**
     * Obtain the name of this app
     *
     * @return the name of the app for this APK
     */
    public String getApp() {
        return app;
    }

    /**
     * It sets the App name, overwriting the previous value.
     *
     * @param app String value different of the current value of this object
     */
    public void setApp(String app) {
        this.app = app;
    }

    /**
     * Obtain the PackageName of this APK.
     *
     * @return The elementary package name of this APK
     */
    public String getPackage_name() {
        return package_name;
    }

    /**
     * It can overwrite the previous value of the package name.
     *
     * @param package_name String value different of the current value of this object
     */
    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    /**
     * Obtain the sha256 for this APK
     *
     * @return sha256 of this APK
     */
    public String getSha256() {
        return sha256;
    }

    /**
     * It sets the sha256 value of this APK overwriting the previous value
     *
     * @param sha256 this diferent value
     */
    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    /**
     * Obtain the size of this APK
     *
     * @return size of file considered as APK
     */
    public double getSize() {
        return size;
    }

    /**
     * It sets the size value of this APK. It overwrites the previous value.
     *
     * @param size the real size of this resource
     */
    public void setSize(double size) {
        this.size = size;
    }

    /**
     * This query indicate if this APK has been analyzed.
     *
     * @return <code>true</code> if this APK has some associated analysis
     */
    public boolean isAnalyzed() {
        return analyzed;
    }

    /**
     * This method can set a value to <code>isAnalyzed</code> overwriting
     * the previous value
     *
     * @param analyzed value
     */
    public void setAnalyzed(boolean analyzed) {
        this.analyzed = analyzed;
    }

    /**
     * This query indicate if this APK is trusted.
     *
     * @return <code>true</code> if this APK is trusted
     */
    public boolean isTrusted() {
        return trusted;
    }

    /**
     * This method can set a value of <code>trusted</code> overwriting
     * the previous value
     *
     * @param trusted value for set
     */
    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    /**
     * This query indicate if this APK has been detected.
     *
     * @return <code>true</code> if this APK has been detected
     */
    public boolean isDetected() {
        return detected;
    }

    /**
     * This method can set a value of <code>detected</code> overwriting
     * the previous value
     *
     * @param detected value for set
     */
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ApkItem calls this first and then appends its own fields. The order here must mirror the
        // Parcel constructor.
        dest.writeString(app);
        dest.writeString(package_name);
        dest.writeString(sha256);
        dest.writeDouble(size);
        dest.writeInt(analyzed ? 1 : 0);
        dest.writeInt(trusted ? 1 : 0);
        dest.writeInt(detected ? 1 : 0);
    }
}
