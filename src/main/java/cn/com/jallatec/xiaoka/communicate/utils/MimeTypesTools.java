/*
 * Resolves a file name to a MIME type: it lowercases the name, takes its extension and looks it up
 * in a MimeTypes table parsed from the app's mimetypes XML resource. An empty or null file name
 * returns null without loading anything.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

// 工具类
@SuppressWarnings("all")
public class MimeTypesTools {

	/**
	 * Set only when loading fails; after that, loadMimeTypes skips parsing and returns null.
	 */
	private static boolean hasLoadMimeType = false;

	public static String getMimeType(Context context, String fileName) {
		String mimeType = null;
		if (!TextUtils.isEmpty(fileName)) {
			fileName = fileName.toLowerCase();
			MimeTypes mimeTypes = getMimeTypes(context);
			String extension = FileUtils.getExtension(fileName);
			// The extracted extension, not the full name, is passed to MimeTypes.getMimeType,
			// which runs its own extension extraction on it.
			mimeType = mimeTypes.getMimeType(extension);
		}
		return mimeType;
	}

	private static MimeTypes getMimeTypes(Context context) {
		MimeTypes mimeTypes = null;
		mimeTypes = loadMimeTypes(context);
		return mimeTypes;
	}

	/**
	 * A successful parse returns at once without setting the flag, so each call parses the XML
	 * resource again.
	 */
	private static MimeTypes loadMimeTypes(Context context) {
		if (!hasLoadMimeType) {
			try {
				MimeTypeParser parser = new MimeTypeParser(context,
						context.getPackageName());
				XmlResourceParser xmlResourceParser = context.getResources()
						.getXml(R.xml.mimetypes);
				try {
					return parser.fromXmlResource(xmlResourceParser);
				} finally {
					// The parser is closed in finally so it is released even when parsing throws.
					xmlResourceParser.close();
				}
			} catch (XmlPullParserException e) {
				LogUtils.logException(e);
			} catch (PackageManager.NameNotFoundException e) {
				LogUtils.logException(e);
			} catch (IOException e) {
				LogUtils.logException(e);
			}
			hasLoadMimeType = true;
		}

		return null;
	}
}
