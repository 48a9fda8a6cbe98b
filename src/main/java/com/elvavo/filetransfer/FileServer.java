package com.elvavo.filetransfer;

import android.webkit.MimeTypeMap;

/**
 * The file server's stores. A file lives at "&lt;store&gt;/&lt;key&gt;" under the server's URL:
 * profile and cover photos and the ElvavoMe video are keyed by the user's JID, shared files by
 * their file id.
 */
public class FileServer {

    private FileServer() {
    }

    public enum Store {
        profile, cover, maaiime, files;

        private String filename;

        public String appendPath(String key) {
            return name() + "/" + key;
        }

        /**
         * The name of the file about to be uploaded; its extension gives the MIME type.
         */
        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getMimeType() {
            String mimeType = null;
            if (filename != null) {
                int dot = filename.lastIndexOf('.');
                if (dot >= 0) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase(java.util.Locale.US));
                }
            }
            return mimeType != null ? mimeType : "application/octet-stream";
        }
    }
}
