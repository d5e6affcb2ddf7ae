/*
 * A parcelable record of one playlist entry, passed between the services and screens in intents.
 * Equality uses only uri, type and title, so a copy rebuilt from a Parcel still matches the item
 * held by the playlist. AudioService relies on this when it checks whether a paused track is the
 * one a request names.
 */
package com.solrivio.nabimp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET's uri is a file name under the playlist's folder in the app's
 * assets; the other types hold an http(s) address.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of the track arrays is. PLAYLIST entries (a playlist file such as an .m3u)
     * are resolved into their tracks by Playlist.PlaylistExpander.
     */
    public enum Type {
        ASSET, FILE, STREAM, WEB_LINK, PLAYLIST;

        boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Its type is ASSET and its strings are empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /**
     * Public and mutable; changing uri, type or title of an item already held in a hash-based
     * collection changes its hash.
     */
    public String title, uri, description, album, artist, year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
        album = "";
        artist = "";
        year = "";
    }

    /**
     * The shared item that stands for "no track"; it matches no playlist entry.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe equals: two nulls are the same, a null and an item are not.
     */
    static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://host:8000/" and "http://host:8000"
     * give the same text. Callers compare the results ignoring case.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isWebLink() {
        return type == Type.WEB_LINK;
    }

    /**
     * Only remote files can be downloaded into the cache; streams never end and assets are
     * already on the device.
     */
    boolean isDownloadable() {
        return type == Type.FILE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Description, album, artist and year are left out, so items that differ only in those
        // fields are equal.
        return ObjectUtils.equal(uri, other.uri) && type == other.type
                && ObjectUtils.equal(title, other.title);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal items always hash alike.
        int hash = (uri != null) ? uri.hashCode() : 0;
        hash = 31 * hash + ((type != null) ? type.hashCode() : 0);
        return 31 * hash + ((title != null) ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // A null type travels as a null string and is read back as null.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The strings are read in the order writeToParcel wrote them; the type comes last, so
            // null is passed here and the real type is set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = (typeName != null) ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
