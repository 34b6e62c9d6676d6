package com.renvelia.sdk_android.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * It contains the sha256 and important booleans of the APKs
 **/

public class ApkSimplified implements Parcelable {

    private String sha256;
    private boolean analyzed;
    private boolean trusted;
    private boolean detected;

    public ApkSimplified(String sha256, boolean analyzed, boolean trusted, boolean detected) {
        this.sha256 = sha256;
        this.analyzed = analyzed;
        this.trusted = trusted;
        this.detected = detected;
    }

    /**
     * It serves to re-create an {@link ApkSimplified} from a Parcel
     *
     * @param in The data packaged in a Parcel
     * @see Parcel
     */
    public ApkSimplified(Parcel in) {
        // The read order is sha256, analyzed, trusted, detected, and it must match writeToParcel
        // exactly.
        sha256 = in.readString();
        // Only a stored 1 reads as true. Any other int gives false.
        analyzed = in.readInt() == 1;
        trusted = in.readInt() == 1;
        detected = in.readInt() == 1;
    }

    public static final Creator<ApkSimplified> CREATOR = new Creator<ApkSimplified>() {
        @Override
        public ApkSimplified createFromParcel(Parcel in) {
            return new ApkSimplified(in);
        }

        @Override
        public ApkSimplified[] newArray(int size) {
            return new ApkSimplified[size];
        }
    };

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
        // This sequence is the parcel layout read back by the Parcel constructor. Reordering
        // either side swaps values between fields.
        dest.writeString(sha256);
        dest.writeInt(analyzed ? 1 : 0);
        dest.writeInt(trusted ? 1 : 0);
        dest.writeInt(detected ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ApkSimplified{" +
                "sha256='" + sha256 + '\'' +
                ", analyzed=" + analyzed +
                ", trusted=" + trusted +
                ", detected=" + detected +
                '}';
    }
}
