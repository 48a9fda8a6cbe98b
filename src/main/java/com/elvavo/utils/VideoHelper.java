/*
 * Reads width, height, MIME type and duration from a local video file with MediaMetadataRetriever.
 * The values are stored as strings in a Bundle keyed by MediaMetaDataField names and read back
 * through VideoInfo's typed getters. extractInfo always returns a VideoInfo, with an empty bundle
 * when the file is missing or setDataSource fails, so callers get the getters' defaults instead of
 * null.
 */
package com.elvavo.utils;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

import java.io.File;

public class VideoHelper {
	private final static String logTag = ImageHelper.class.getSimpleName();

	public static class VideoInfo {
		private Bundle metadata;

		public VideoInfo(final Bundle metadata) {
			this.metadata = metadata;
		}

		public int getWidth() {
			return readInt(MediaMetaDataField.VIDEO_WIDTH, -1);
		}

		public int getHeight() {
			return readInt(MediaMetaDataField.VIDEO_HEIGHT, -1);
		}

		public String getMimeType() {
			return readString(MediaMetaDataField.MIME_TYPE, "");
		}

		private String readString(MediaMetaDataField metaField, String defaultValue) {
			if (metaField != null && metadata != null) {
				if (metadata.containsKey(metaField.name())) {
					return metadata.getString(metaField.name());
				}
			}
			return defaultValue;
		}

		/**
		 * Values are stored as strings, so each read parses again, and a missing key or
		 * non-numeric text returns defaultValue, -1 for the dimensions.
		 */
		private int readInt(MediaMetaDataField metaField, int defaultValue) {
			int value = defaultValue;
			if (metaField != null && metadata != null) {
				if (metadata.containsKey(metaField.name())) {
					try {
						value = Integer.parseInt(metadata.getString(metaField
								.name()));
					} catch (Exception ex) {
						// keep the default value
					}
				}
			}
			return value;
		}

	}

	public static VideoInfo extractInfo(final File file) {
		Bundle metadata = new Bundle();
		if (file != null && file.exists() && file.isFile()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(file.getPath());
				metadata = readMetadata(retriever);
			} catch (Exception e) {
				ElvavoLog.errorWithThrowable(logTag, e.toString(), e);
			}

			// The retriever is released whether or not reading succeeded, and a failure to release
			// is only logged.
			try {
				retriever.release();
			} catch (Exception e) {
				ElvavoLog.errorWithThrowable(logTag, e.toString(), e);
			}
		}

		return new VideoInfo(metadata);
	}

	private static Bundle readMetadata(final MediaMetadataRetriever retriever) {
		Bundle metadata = new Bundle();
		try {
			if (retriever != null) {
				for (MediaMetaDataField metaField : MediaMetaDataField.values()) {
					String value = retriever.extractMetadata(metaField.getKey());
					// Fields with no value are left out of the bundle, so the getters fall back to
					// their defaults.
					if (!TextUtils.isEmpty(value)) {
						metadata.putString(metaField.name(), value);
					}
				}
			}
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable(logTag, ex.toString(), ex);
		}
		return metadata;
	}

	/**
	 * Maps each stored field to its MediaMetadataRetriever key, and the enum constant's name
	 * serves as the bundle key.
	 */
	enum MediaMetaDataField {
		VIDEO_WIDTH(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
		VIDEO_HEIGHT(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
		MIME_TYPE(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
		DURATION(MediaMetadataRetriever.METADATA_KEY_DURATION);

		int key;

		MediaMetaDataField(int key) {
			this.key = key;
		}

		public int getKey() {
			return key;
		}
	}
}
