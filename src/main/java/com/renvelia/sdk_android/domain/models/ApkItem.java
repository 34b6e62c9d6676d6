package com.renvelia.sdk_android.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An APK with its type, last update time, installer and review flags.
 * It implements the Parcelable interface, what makes this object sendable between processes
 * and between Activities or Fragments.
 **/
@SuppressWarnings("WeakerAccess")
public class ApkItem extends ResponseConsultApk implements Parcelable {
    private String type;
    private long last_update;
    private String installer;
    private boolean is_marked_like_false_positive;
    private boolean is_checked_against_renvelia;

    public ApkItem(String app, String package_name, String type, String sha256, double size, long last_update, String installer) {
        // All five flags start as false: analyzed, trusted, detected, marked as false positive and
        // checked against the server.
        this(app, package_name, type, sha256, size, last_update, installer, false, false, false, false, false);
    }

    public ApkItem(String app, String package_name, String type, String sha256, double size, long last_update, String installer, boolean analyzed, boolean trusted, boolean detected, boolean is_marked_like_false_positive, boolean is_checked_against_renvelia) {
        super(app, package_name, sha256, size, analyzed, trusted, detected);
        this.type = type;
        this.last_update = last_update;
        this.installer = installer;
        this.is_marked_like_false_positive = is_marked_like_false_positive;
        this.is_checked_against_renvelia = is_checked_against_renvelia;
    }

    /**
     * It serves to re-create an ApkItem from a Parcel
     *
     * @param in The data packaged in a Parcel
     * @see Parcel
     */
    public ApkItem(Parcel in) {
        // The read order must match writeToParcel. The superclass fields come first, then type,
        // last_update, installer and the two flags. Any change on one side needs the same change
        // on the other.
        super(in);
        type = in.readString();
        last_update = in.readLong();
        installer = in.readString();
        // Booleans travel as ints. Only 1 reads as true, and any other value reads as false.
        is_marked_like_false_positive = in.readInt() == 1;
        is_checked_against_renvelia = in.readInt() == 1;
    }

    /**
     * This is declared on the subclass so that unparcelling builds an ApkItem with its extra
     * fields, not only the ResponseConsultApk part.
     */
    public static final Creator<ApkItem> CREATOR = new Creator<ApkItem>() {
        @Override
        public ApkItem createFromParcel(Parcel in) {
            return new ApkItem(in);
        }

        @Override
        public ApkItem[] newArray(int size) {
            return new ApkItem[size];
        }
    };

    /**
     * Obtain the type of this object.
     *
     * @return the type of this APK
     */
    public String getType() {
        return type;
    }

    /**
     * It sets the type value of this APK overwriting the previous value
     *
     * @param type the type of this APK
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * obtain the last update time of this APK
     *
     * @return last moment when the APK was updated
     */
    public long getLast_update() {
        return last_update;
    }

    /**
     * It sets the last update value type overwriting the previous value
     *
     * @param last_update time when the APK was updated
     */
    public void setLast_update(long last_update) {
        this.last_update = last_update;
    }

    /**
     * Obtain the installer of this APK
     *
     * @return installer of this APK
     */
    public String getInstaller() {
        return installer;
    }

    /**
     * It can overwrite the previous value of installer
     *
     * @param installer the App that has been used to install the APK
     */
    public void setInstaller(String installer) {
        this.installer = installer;
    }

    /**
     * This query indicate if this APK has been marked as false positive.
     *
     * @return <code>true</code> if this apk is marked as false positive
     */
    public boolean is_marked_like_false_positive() {
        return is_marked_like_false_positive;
    }

    /**
     * This method can set a value to <code>is_marked_like_false_positive</code> overwriting
     * the older value
     *
     * @param is_marked_like_false_positive value to set
     */
    public void set_marked_like_false_positive(boolean is_marked_like_false_positive) {
        this.is_marked_like_false_positive = is_marked_like_false_positive;
    }

    /**
     * This query indicate if this APK has been checked against the server.
     *
     * @return <code>true</code> if this APK has been checked
     */
    public boolean is_checked_against_renvelia() {
        return is_checked_against_renvelia;
    }

    /**
     * This method can set a value to <code>is_checked_against_renvelia</code> overwriting
     * the previous value
     *
     * @param is_checked_against_renvelia value to set
     */
    public void set_checked_against_renvelia(boolean is_checked_against_renvelia) {
        this.is_checked_against_renvelia = is_checked_against_renvelia;
    }

    /**
     * This method overwrites the equal compare and look if this object has the same package name that
     * <i>o</i>. if the package names are equal the library considers equal objects.
     *
     * @param o The object for compare
     * @return <code>true</code> if o has the same package name that this object and is not null
     */
    @Override
    public boolean equals(Object o) {
        // Identity is the package name alone. Items with different sha256, size or flags but the
        // same package are equal and collapse in sets and maps. A plain ResponseConsultApk is
        // never equal to an ApkItem. A null package name on o throws NullPointerException.
        return o instanceof ApkItem && ((ApkItem) o).getPackage_name().equals(this.getPackage_name());
    }

    /**
     * This method overwrites the hashCode of this object
     *
     * @return hashCode of {@link ApkItem#getPackage_name()}
     */
    @Override
    public int hashCode() {
        // This hashes the same field that equals compares, which keeps the two consistent. It
        // throws NullPointerException when the package name is null.
        return getPackage_name().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its fields first, and the fields below are appended after them.
        // The Parcel constructor reads them back in this same sequence.
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeLong(last_update);
        dest.writeString(installer);
        dest.writeInt(is_marked_like_false_positive ? 1 : 0);
        dest.writeInt(is_checked_against_renvelia ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ApkItem{" +
                "app='" + getApp() + '\'' +
                ", package='" + getPackage_name() + '\'' +
                ", sha256='" + getSha256() + '\'' +
                ", size='" + getSize() + '\'' +
                ", last_update='" + getLast_update() + '\'' +
                ", installer='" + getInstaller() + '\'' +
                ", analyzed=" + isAnalyzed() +
                ", trusted=" + isTrusted() +
                ", detected=" + isDetected() +
                ", type='" + type + '\'' +
                ", , is_marked_like_false_positive=" + is_marked_like_false_positive +
                ", , is_checked_against_renvelia=" + is_checked_against_renvelia +
                '}';
    }
}
