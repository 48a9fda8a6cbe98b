/*
 * Exposes a local file as a transfer source. Length and name come from the file at the time of
 * each call, and cancelling does nothing.
 */
package com.elvavo.filetransfer;

import java.io.File;

class LocalFileSource extends FileTransferSource {

    File file;

    LocalFileSource(String _filePath) {
        this.file = new File(_filePath);
    }

    LocalFileSource(File _file) {
        this.file = _file;
    }

    @Override
    public long getLength() {
        return this.file.length();
    }

    @Override
    public String getFileName() {
        // A fileName set on the base class overrides the file's own name.
        return this.fileName != null ? this.fileName : this.file.getName();
    }

    @Override
    public String getPath() {
        return this.file.getPath();
    }

    @Override
    public void cancel() {
    }
}
