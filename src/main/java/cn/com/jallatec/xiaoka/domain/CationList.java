/*
 * A plain holder for one contact; the id is written by its setter but is read back only by
 * toString.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone contact: its id, name and phone numbers.
 */
public class CationList implements Serializable {
    private Long contactID;
    private String name;
    /**
     * Starts empty and has no setter: getList returns this same list, so numbers are added to it
     * in place.
     */
    private List<String> list = new ArrayList<String>();

    public void setContactID(Long contactID) {
        this.contactID = contactID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "CationList{" +
            "contactID=" + contactID +
            ", name=" + name +
            ", list=" + list +
            '}';
    }
}
