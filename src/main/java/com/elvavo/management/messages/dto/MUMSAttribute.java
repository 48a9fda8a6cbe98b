/*
 * Mutable name and value pair used as a base type; MUMSPreferenceAttribute extends it and adds an
 * action.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import java.io.Serializable;

/**
 * A name and value pair, used for profile attributes, preferences and allocation attributes.
 */
public class MUMSAttribute {

    /**
     * Protected so subclasses such as MUMSPreferenceAttribute can read both fields directly in
     * their own toString.
     */
    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Leaves both fields null, for frameworks that fill the object through setters.
     */
    public MUMSAttribute() {
    }

    /**
     * Neither argument is checked, so null is accepted for either.
     */
    public MUMSAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("value", value)
                .toString();
    }
}
