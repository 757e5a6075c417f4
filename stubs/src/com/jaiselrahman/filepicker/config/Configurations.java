// Stand-in for com.jaiselrahman:filepicker Configurations (not served by the registry): what the
// file picker lists and how the user picks, built with Configurations.Builder and passed to
// FilePickerActivity as a Parcelable intent extra.
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

public class Configurations implements Parcelable {

    private final boolean checkPermission;
    private final boolean showFiles;
    private final boolean showImages;
    private final boolean showAudios;
    private final boolean showVideos;
    private final boolean ignoreNoMedia;
    private final boolean ignoreHiddenFile;
    private final boolean singleChoiceMode;

    private Configurations(Builder b) {
        checkPermission = b.checkPermission;
        showFiles = b.showFiles;
        showImages = b.showImages;
        showAudios = b.showAudios;
        showVideos = b.showVideos;
        ignoreNoMedia = b.ignoreNoMedia;
        ignoreHiddenFile = b.ignoreHiddenFile;
        singleChoiceMode = b.singleChoiceMode;
    }

    private Configurations(Parcel in) {
        checkPermission = in.readInt() != 0;
        showFiles = in.readInt() != 0;
        showImages = in.readInt() != 0;
        showAudios = in.readInt() != 0;
        showVideos = in.readInt() != 0;
        ignoreNoMedia = in.readInt() != 0;
        ignoreHiddenFile = in.readInt() != 0;
        singleChoiceMode = in.readInt() != 0;
    }

    /** Ask for storage permission before listing. */
    public boolean isCheckPermission() {
        return checkPermission;
    }

    /** List documents and other files that are not images, audio or video. */
    public boolean isShowFiles() {
        return showFiles;
    }

    public boolean isShowImages() {
        return showImages;
    }

    public boolean isShowAudios() {
        return showAudios;
    }

    public boolean isShowVideos() {
        return showVideos;
    }

    /** When false, folders marked with a ".nomedia" file are left out. */
    public boolean isIgnoreNoMedia() {
        return ignoreNoMedia;
    }

    /** When true, hidden files and folders (name starting with '.') are left out. */
    public boolean isIgnoreHiddenFile() {
        return ignoreHiddenFile;
    }

    /** One file per pick (a tap returns it) instead of several. */
    public boolean isSingleChoiceMode() {
        return singleChoiceMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checkPermission ? 1 : 0);
        dest.writeInt(showFiles ? 1 : 0);
        dest.writeInt(showImages ? 1 : 0);
        dest.writeInt(showAudios ? 1 : 0);
        dest.writeInt(showVideos ? 1 : 0);
        dest.writeInt(ignoreNoMedia ? 1 : 0);
        dest.writeInt(ignoreHiddenFile ? 1 : 0);
        dest.writeInt(singleChoiceMode ? 1 : 0);
    }

    public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
        @Override
        public Configurations createFromParcel(Parcel in) {
            return new Configurations(in);
        }

        @Override
        public Configurations[] newArray(int size) {
            return new Configurations[size];
        }
    };

    public static class Builder {
        private boolean checkPermission;
        private boolean showFiles;
        private boolean showImages = true;
        private boolean showAudios;
        private boolean showVideos = true;
        private boolean ignoreNoMedia = true;
        private boolean ignoreHiddenFile = true;
        private boolean singleChoiceMode;

        public Builder setCheckPermission(boolean checkPermission) {
            this.checkPermission = checkPermission;
            return this;
        }

        public Builder setShowFiles(boolean showFiles) {
            this.showFiles = showFiles;
            return this;
        }

        public Builder setShowImages(boolean showImages) {
            this.showImages = showImages;
            return this;
        }

        public Builder setShowAudios(boolean showAudios) {
            this.showAudios = showAudios;
            return this;
        }

        public Builder setShowVideos(boolean showVideos) {
            this.showVideos = showVideos;
            return this;
        }

        public Builder setIgnoreNoMedia(boolean ignoreNoMedia) {
            this.ignoreNoMedia = ignoreNoMedia;
            return this;
        }

        public Builder setIgnoreHiddenFile(boolean ignoreHiddenFile) {
            this.ignoreHiddenFile = ignoreHiddenFile;
            return this;
        }

        public Builder setSingleChoiceMode(boolean singleChoiceMode) {
            this.singleChoiceMode = singleChoiceMode;
            return this;
        }

        public Configurations build() {
            return new Configurations(this);
        }
    }
}
