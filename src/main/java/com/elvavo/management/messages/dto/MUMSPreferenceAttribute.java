/*
 * Adds an AttributeAction to the inherited name and value, so one object states both the
 * preference and whether to set or remove it.
 */
package com.elvavo.management.messages.dto;

import com.elvavo.management.messages.enums.AttributeAction;
import com.google.common.base.MoreObjects;

/**
 * A preference attribute with the action the server applies to it.
 */
public class MUMSPreferenceAttribute extends MUMSAttribute {

    /**
     * Null when built with the no-argument or two-string constructor and not set later.
     */
    private AttributeAction action;

    public AttributeAction getAction() {
        return action;
    }

    public void setAction(AttributeAction action) {
        this.action = action;
    }

    public MUMSPreferenceAttribute() {
    }

    public MUMSPreferenceAttribute(String name, String value) {
        super(name, value);
    }

    public MUMSPreferenceAttribute(String name, String value, AttributeAction action) {
        super(name, value);
        this.action = action;
    }

    @Override
    public String toString() {
        // Reads name and value straight from the protected superclass fields before adding the
        // action.
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("value", value)
                .add("action", action)
                .toString();
    }
}
