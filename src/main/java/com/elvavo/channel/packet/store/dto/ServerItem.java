package com.elvavo.channel.packet.store.dto;

/**
 * A store item as the server describes it.
 */
public class ServerItem {

    /**
     * What kind of product an item is.
     */
    public enum Product {
        sticker, animation, voice_sticker, theme, credit, other
    }
}
