package com.elvavo.chat;

public interface ElementProvider {
    /**
     * Return a ElvavoIdentity element
     */
    ElvavoIdentity getElement();
}
