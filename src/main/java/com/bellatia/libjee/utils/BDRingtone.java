/*
 * Sets or clears the ringtone flag on an audio entry in the Android media store, and carries
 * ringtone records across Parcels. setRingtoneFromUri takes the numeric id from the last path
 * segment of a content URI and hands it to setMusicAsRingtone. That method first updates the row
 * at the URI. If no row changed, it inserts a new entry into external audio and updates that
 * entry. RingtoneData reads and writes its id, title and URI in one fixed order.
 */
package com.bellatia.libjee.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

import common.Logger;
import util.FeatureFlags;

public abstract class BDRingtone {
	private static final String TAG = "BDRingtone";
	
	private static final Object sLock = new Object();
    private static final Object sCacheLock = new Object();
	
	private static Map sCache = new HashMap();
    private static Map sPending = new HashMap();
	
    private static int sCounter = 0;

    private static boolean sInitialized = false;
    
    public static boolean setMusicAsRingtone(final Context context, final Uri audioUri, final long id, final boolean isSet) {
		if (audioUri == null) {
			return false;
		}
		Logger.d(TAG, "setMusicAsRingtone, audioUri: " + audioUri + ", isSet: " + isSet);

		int resultRows = 0;
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.Media.IS_RINGTONE, isSet);
		try {
			// Any exception from this update ends the call with false instead of propagating.
			resultRows = context.getContentResolver().update(audioUri, cv, null, null);
		} catch (Exception e) {
			return false;
		}

		boolean done = false;
		Logger.d(TAG, "setMusicAsRingtone, resultRows: " + resultRows);
		if (resultRows == 0) {
			// Nothing was updated, so insert the entry into the media store and flag it there
			if (FeatureFlags.scopedStorage) {
				cv.put(MediaStore.MediaColumns._ID, id);
			} else {
				cv.put(MediaStore.MediaColumns.DATA, audioUri.toString());
				cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			}
			Uri resultUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
			Logger.d(TAG, "setMusicAsRingtone, resultUri: " + resultUri);
			if (resultUri != null) {
				cv = new ContentValues();
				cv.put(MediaStore.Audio.Media.IS_RINGTONE, isSet);
				resultRows = context.getContentResolver().update(resultUri, cv, null, null);
				Logger.d(TAG, "setMusicAsRingtone, resultRows: " + resultRows);
			}
		}

		// Success means at least one row changed, either from the first update or from the
		// follow-up update on the inserted entry.
		if (resultRows > 0) {
			done = true;
		}
		
		return done;
	}

    public static boolean setRingtoneFromUri(final Context context, final Uri audioUri, final boolean isSet) {
		String path = audioUri.toString();

		int idIndex = path.lastIndexOf('/');
		int idLength = path.length() - (idIndex + 1);
		String idStr = path.substring(idIndex + 1, idIndex + 1 + idLength);
		long id = Long.parseLong(idStr);

		return setMusicAsRingtone(context, audioUri, id, isSet);
	}
    
    public static class RingtoneData implements Parcelable {
    	private Long id;
    	private String title;
    	private Uri uri;
    	
    	public RingtoneData(Parcel in) {
    		readFromParcel(in);
		}
    	
    	/**
    	 * Must read in the same order writeToParcel writes: id, title, then the URI string. A null
    	 * string leaves uri null.
    	 */
    	public void readFromParcel(Parcel in) {
    		id = in.readLong();
    		title = in.readString();
    		String uriString = in.readString();
    		uri = null;
    		if (uriString != null) {
    			uri = Uri.parse(uriString);
    		}
		}
    	
    	@Override
        public String toString() {
            return "[Ringtone] id: " + id + ", title: " + title + ", uri: " + uri;
        }

    	@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(title);
			dest.writeString((uri == null ? null : uri.toString()));
		}
		
		public static final Parcelable.Creator<RingtoneData> CREATOR = new Parcelable.Creator<RingtoneData>() {
			@Override
			public RingtoneData createFromParcel(Parcel source) {
				return new RingtoneData(source);
			}

			@Override
			public RingtoneData[] newArray(int size) {
				return new RingtoneData[size];
			}
		};
    }
    
}
