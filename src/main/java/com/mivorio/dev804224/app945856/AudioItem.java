/*
 * Holds one playlist track (its uri, display text and TrackType) with checks on how it is reached,
 * and two serialized forms: a JSON object for saved lists and a Parcel for intents. For playback,
 * identity is the uri plus the type, not the titles, so a track with a changed title is still the
 * same track.
 */
package com.mivorio.dev804224.app945856;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached; the names are the values of the track type arrays. */
    public enum TrackType {
        /**
         * The type is stored by its name in JSON and parcels, so data written under a renamed or
         * removed constant fails in valueOf.
         */
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri, title, description, artist, album, year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.LOCAL_FILE);
    }

    /** Two items are the same track when both exist and have the same uri and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        // Titles and tags are ignored, and two null uris count as equal.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Reached over the network: a remote file or a live stream. */
    public boolean isRemote() {
        // PODCAST and the other types count as not remote, so only these two get AudioService's
        // network retries and cache lookups.
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value stores no key, so unset fields are left out of the
        // object.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description).put("type", type.name())
                .put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing uri or type throws JSONException, an unknown type name throws
        // IllegalArgumentException from valueOf, and the other fields fall back to null when
        // absent.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null), json.optString("description", null),
                TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes; Java evaluates the constructor arguments
            // left to right, so the first three reads land in uri, title and description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
