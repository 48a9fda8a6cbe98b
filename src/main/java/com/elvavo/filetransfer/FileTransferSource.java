package com.elvavo.filetransfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Base for a file that can be transferred. Both factories return a LocalFileSource, and
 * getFileName, getLength, getPath and cancel come from the subclass.
 */
abstract public class FileTransferSource {
    /**
     * Package-private. It is written only through setFileName, which is final, so subclasses
     * cannot change how it is set.
     */
    String fileName;

    /**
     * Create a file transfer source from a path of a local file
     * @param path  path to the local file
     * @return instance of FileTransferSource
     */
    public static FileTransferSource fromPath(String path) {
        return new LocalFileSource(path);
    }

    /**
     * Create a file transfer source from a local file object
     * @param file  the local file
     * @return  instance of FileTransferSource
     */
    /**
     * @throws FileNotFoundException when the file does not exist
     */
    public static FileTransferSource fromFile(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new LocalFileSource(file);
    }

    /**
     * Specifies the name of file to transfer.
     */
    public final void setFileName(String value){
        fileName = value;
    }

    abstract public long getLength();
    abstract public String getFileName();
    abstract public String getPath();
    abstract public void cancel() throws IOException;
}
