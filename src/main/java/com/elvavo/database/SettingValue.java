/*
 * Wraps one setting key and reads and writes its value through SettingTable's static methods, so
 * each call goes to that table. Typed getters read the stored string and parse it, and they fall
 * back to the caller's default when the value is missing or does not parse. Boolean reads go to
 * SettingTable.loadBoolean instead. set(Object) sends null to setString and any other value to
 * SettingTable.saveValue.
 */
package com.elvavo.database;

public class SettingValue {

    private final String key;

    public SettingValue(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getString() {
        return getString(null);
    }

    @SuppressWarnings("SameParameterValue")
    public String getString(String def) {
        // A null stored value is replaced by def, so getString() returns null for a missing key.
        String stored = SettingTable.loadString(key);
        return stored != null ? stored : def;
    }

    public boolean getBoolean() {
        return getBoolean(false);
    }

    public boolean getBoolean(boolean def) {
        return SettingTable.loadBoolean(key, def);
    }

    public int getInt() {
        return getInt(0);
    }

    /**
     * Example: stored "42" gives 42; "4.2" or "abc" throws NumberFormatException, which is caught,
     * so def is returned; a missing value also gives def.
     */
    public int getInt(int def) {
        String stored = getString();
        if (stored != null) {
            try {
                def = Integer.parseInt(stored);
            } catch (Exception e) {
                //ignore
            }
        }
        return def;
    }

    long getLong() {
        return getLong(0);
    }

    /**
     * Same parse rule as getInt: a missing or unparsable value returns def.
     */
    public long getLong(long def) {
        String stored = getString();
        if (stored != null) {
            try {
                def = Long.parseLong(stored);
            } catch (Exception e) {
                //ignore
            }
        }
        return def;
    }

    double getDouble() {
        return getDouble(0.0);
    }

    private double getDouble(double def) {
        String stored = getString();
        if (stored != null) {
            try {
                def = Double.parseDouble(stored);
            } catch (Exception e) {
                //ignore
            }
        }
        return def;
    }

    public void setString(String val) {
        SettingTable.saveString(key, val);
    }

    public void setInt(int val) {
        SettingTable.saveInt(key, val);
    }

    public void setLong(long val) {
        SettingTable.saveLong(key, val);
    }

    public void setBoolean(boolean val) {
        SettingTable.saveBoolean(key, val);
    }

    public void setDouble(double val) {
        // Stored as text, so 1.5 becomes "1.5", and getDouble parses that back.
        SettingTable.saveString(key, String.valueOf(val));
    }

    public String get() {
        return getString();
    }

    public String getValue() {
        return getString();
    }

    public String getValue(String def) {
        return getString(def);
    }

    public int getValue(int def) {
        return getInt(def);
    }

    public boolean getValue(boolean def) {
        return getBoolean(def);
    }

    /**
     * Stores any of the typed values; null clears the setting.
     */
    public void set(Object val) {
        if (val == null) {
            setString(null);
        } else {
            SettingTable.saveValue(key, val);
        }
    }

    public void setValue(Object val) {
        set(val);
    }
}
