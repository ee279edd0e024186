/*
 * Holds a fixed set of values about one activity: package, user id, activity and process names,
 * process id, resume and pause times, elapsed time since application start, and a 32-bit flag. It
 * carries them across processes as an Android Parcelable. writeToParcel writes the fields in a
 * fixed order. The Parcel constructor, reached through CREATOR, reads them back in that same
 * order, so the two must always be changed together.
 */
package com.elrozo.virtual.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of a resumed activity together with its package, user, process and timing
 * details.
 */
public class VActivityResumeInfo implements Parcelable {

    /**
     * Every field is final and is set once, either by the public constructor or from a Parcel, and
     * no setter exists.
     */
    private final String packageName;
    private final int userId;
    private final String activityName;
    private final String processName;
    private final int processId;
    private final long resumeTimeMs;
    private final long pauseTimeMs;
    private final long elapsedSinceApplicationStartMs;
    private final boolean is32BitPlugin;

    /**
     * Stores each argument as given with no checks, so null strings are kept and later written to
     * the parcel unchanged.
     */
    public VActivityResumeInfo(String packageName,
                               int userId,
                               String activityName,
                               String processName,
                               int processId,
                               long resumeTimeMs,
                               long pauseTimeMs,
                               long elapsedSinceApplicationStartMs,
                               boolean is32BitPlugin) {
        this.packageName = packageName;
        this.userId = userId;
        this.activityName = activityName;
        this.processName = processName;
        this.processId = processId;
        this.resumeTimeMs = resumeTimeMs;
        this.pauseTimeMs = pauseTimeMs;
        this.elapsedSinceApplicationStartMs = elapsedSinceApplicationStartMs;
        this.is32BitPlugin = is32BitPlugin;
    }

    public String getActivityName() {
        return activityName;
    }

    public long getPauseTimeMs() {
        return pauseTimeMs;
    }

    public long getResumeTimeMs() {
        return resumeTimeMs;
    }

    public long getElapsedSinceApplicationStartMs() {
        return elapsedSinceApplicationStartMs;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getProcessId() {
        return processId;
    }

    public String getProcessName() {
        return processName;
    }

    public int getUserId() {
        return userId;
    }

    public boolean is32BitPlugin() {
        return is32BitPlugin;
    }

    @Override
    public String toString() {
        // Leaves out resumeTimeMs and pauseTimeMs, so those two values never show up in log output
        // built from this string.
        return "VActivityResumeInfo{" +
                "packageName='" + packageName + '\''
                + ", userId=" + userId
                + ", activityName='" + activityName + '\''
                + ", processName='" + processName + '\''
                + ", processId=" + processId
                + ", elapsedSinceApplicationStartMs=" + elapsedSinceApplicationStartMs
                + ", is32BitPlugin=" + is32BitPlugin
                + '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings and primitives are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout. Adding, removing or reordering a field here
        // without the same change in the Parcel constructor shifts every later value.
        dest.writeString(this.packageName);
        dest.writeInt(this.userId);
        dest.writeString(this.activityName);
        dest.writeString(this.processName);
        dest.writeInt(this.processId);
        dest.writeLong(this.resumeTimeMs);
        dest.writeLong(this.pauseTimeMs);
        dest.writeLong(this.elapsedSinceApplicationStartMs);
        // The boolean is sent as a single byte, 1 for true and 0 for false.
        dest.writeByte(this.is32BitPlugin ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. For example, reading
     * processId before processName would put string data into the int.
     */
    protected VActivityResumeInfo(Parcel in) {
        this.packageName = in.readString();
        this.userId = in.readInt();
        this.activityName = in.readString();
        this.processName = in.readString();
        this.processId = in.readInt();
        this.resumeTimeMs = in.readLong();
        this.pauseTimeMs = in.readLong();
        this.elapsedSinceApplicationStartMs = in.readLong();
        // Any nonzero byte becomes true, not just 1.
        this.is32BitPlugin = in.readByte() != 0;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<VActivityResumeInfo> CREATOR = new Creator<VActivityResumeInfo>() {
        @Override
        public VActivityResumeInfo createFromParcel(Parcel source) {
            return new VActivityResumeInfo(source);
        }

        @Override
        public VActivityResumeInfo[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new VActivityResumeInfo[size];
        }
    };
}
