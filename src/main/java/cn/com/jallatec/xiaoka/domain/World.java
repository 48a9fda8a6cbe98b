/*
 * Describes one country entry with its code, a section name and index, display name, calling code
 * and an order number. Values are supplied together through the six-argument constructor and can
 * be changed afterwards with setters. As a Serializable it can be passed in serialized form, and
 * toString prints every field.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * 描述：国家选择
 */
public class World implements Serializable {
    private String countyCode;
    private String sectionName;
    private int sectionIndex;
    private String name;
    private String callCode;
    private int countryOrder;

    /**
     * countryOrder comes first here, although toString prints it last. Four of the six parameters
     * are Strings, so swapped arguments compile silently. No no-argument constructor exists.
     */
    public World(int countryOrder, String countyCode, String sectionName, int sectionIndex, String name, String callCode) {
        this.countryOrder = countryOrder;
        this.countyCode = countyCode;
        this.sectionName = sectionName;
        this.sectionIndex = sectionIndex;
        this.name = name;
        this.callCode = callCode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("World{");
        sb.append("countyCode='").append(countyCode).append('\'');
        sb.append(", sectionName='").append(sectionName).append('\'');
        sb.append(", sectionIndex=").append(sectionIndex);
        sb.append(", name='").append(name).append('\'');
        sb.append(", callCode='").append(callCode).append('\'');
        sb.append(", countryOrder=").append(countryOrder);
        sb.append('}');
        return sb.toString();
    }

    public void setCountyCode(String countyCode) {
        this.countyCode = countyCode;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCallCode(String callCode) {
        this.callCode = callCode;
    }

    public void setCountryOrder(int countryOrder) {
        this.countryOrder = countryOrder;
    }

    public String getCountyCode() {
        return countyCode;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public String getName() {
        return name;
    }

    public String getCallCode() {
        return callCode;
    }

    public int getCountryOrder() {
        return countryOrder;
    }
}
