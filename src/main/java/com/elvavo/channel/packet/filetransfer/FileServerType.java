package com.elvavo.channel.packet.filetransfer;

/**
 * Kinds of file server a file-share request can ask for. mfs is the HTTP media file server.
 */
public enum FileServerType {
    mfs
}
