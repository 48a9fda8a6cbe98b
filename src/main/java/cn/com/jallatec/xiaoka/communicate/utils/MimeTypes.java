package cn.com.jallatec.xiaoka.communicate.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a lower-cased extension-to-type table filled through put, and a separate type-to-icon
 * table.
 */
public class MimeTypes {
	private Map<String, String> mMimeTypes = new HashMap<String, String>();
	private Map<String, Integer> mIcons = new HashMap<String, Integer>();

	/**
	 * adds a mime type, mapping its extension to the given mime type and
	 * associating the icon resource ID with the mime type
	 * 
	 * @param type
	 *            the mime type
	 * @param extension
	 *            file extension
	 * @param icon
	 *            an icon resource ID.
	 */
	public void put(String type, String extension, int icon) {
		put(type, extension);
		mIcons.put(type, icon);
	}

	/**
	 * adds a mime type by associating a file extension with a mime type
	 * 
	 * @param type
	 *            the type
	 * @param extension
	 *            the file extension
	 */
	public void put(String type, String extension) {
		// Keys are stored lower-cased to match the lower-cased lookup in getMimeType.
		String s = extension.toLowerCase();
		mMimeTypes.put(s, type);
	}

	/**
	 * gets an mime type for the supplied filename.
	 * 
	 * @param filename
	 *            the filename
	 * @return the mime type, or "*&#47;*" if none is known
	 */
	public String getMimeType(String filename) {
		// first of all look up by file extension.
		String extension = FileUtils.getExtension(filename);
		String mimetype;
		// The platform MimeTypeMap is tried first, with the first character of the extension
		// removed. The local table is used only when the platform has no entry or the extension is
		// empty.
		if (extension.length() > 0) {
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension.substring(1));
			if (mimetype != null) {
				return mimetype;
			}
		}

		extension = extension.toLowerCase();
		mimetype = mMimeTypes.get(extension);
		if (mimetype == null) {
			mimetype = "*/*";
		}
		return mimetype;
	}

	/**
	 * Gets the icon for a mime type.
	 * 
	 * @param mimetype
	 *            the mime type
	 * @return the icon resource ID, associated with the mime type or 0
	 */
	public int getIcon(String mimetype) {
		Integer iconResId = mIcons.get(mimetype);
		// An unknown type gives 0.
		return iconResId == null ? 0 : iconResId;
	}
}
