/*
 * Holds one table row as a Bundle keyed by column name. Subclasses declare only their table name,
 * columns and per-column types, with the column and type arrays in matching order. load fills the
 * Bundle from a cursor row, and the typed setters and getters read and write it. The Bundle alone
 * goes through a Parcel. createTableSql builds a CREATE statement from the same kind of column and
 * type arrays, as AppDB does for CallLog.
 */
package cn.com.jallatec.xiaoka.communicate.Bean;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of one of AppDB's tables, its values kept by column name. The first column is the row
 * id.
 */
public abstract class DBObject implements Parcelable {

    private Bundle values = new Bundle();

    public DBObject() {
    }

    /**
     * Restores the Bundle written by writeToParcel, using this class's loader. A subclass's Parcel
     * constructor has to call it, or values stays empty.
     */
    public DBObject(Parcel in) {
        values = in.readBundle(getClass().getClassLoader());
    }

    public abstract String getTableName();

    public abstract String[] getColumns();

    public abstract DataType[] getDataTypes();

    public Bundle data() {
        return values;
    }

    public long getID() {
        // Reads the first column as the row id. It returns 0 while the id is unset, for example
        // before the row has been loaded.
        return getLongValue(getColumns()[0], 0L);
    }

    public void setStringValue(String column, String value) {
        values.putString(column, value);
    }

    /**
     * Null removes the column, so getLongValue then returns the caller's default rather than a
     * stored value.
     */
    public void setLongValue(String column, Long value) {
        if (value == null) {
            values.remove(column);
        } else {
            values.putLong(column, value);
        }
    }

    public Long getLongValue(String column, Long defaultValue) {
        return values.containsKey(column) ? Long.valueOf(values.getLong(column)) : defaultValue;
    }

    public void setDoubleValue(String column, Double value) {
        if (value == null) {
            values.remove(column);
        } else {
            values.putDouble(column, value);
        }
    }

    public Double getDoubleValue(String column, Double defaultValue) {
        return values.containsKey(column) ? Double.valueOf(values.getDouble(column)) : defaultValue;
    }

    /**
     * Reads this object's columns from the cursor's current row; NULL cells stay unset.
     */
    public void load(Cursor cursor) {
        String[] columns = getColumns();
        DataType[] types = getDataTypes();
        // Clearing first makes columns that are missing from the cursor, or NULL in this row, read
        // as unset rather than keeping values from an earlier load.
        values.clear();
        for (int i = 0; i < columns.length; i++) {
            int index = cursor.getColumnIndex(columns[i]);
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            // types[i] must describe columns[i]. Any type other than LONG or DOUBLE is read as a
            // string.
            switch (types[i]) {
                case LONG:
                    values.putLong(columns[i], cursor.getLong(index));
                    break;
                case DOUBLE:
                    values.putDouble(columns[i], cursor.getDouble(index));
                    break;
                default:
                    values.putString(columns[i], cursor.getString(index));
                    break;
            }
        }
    }

    static String createTableSql(String table, String[] columns, DataType[] types) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            // Each column is written as its name followed by its type's sqlType. The first column
            // also gets PRIMARY KEY AUTOINCREMENT, so for CallLog, _id becomes the key and CALL_ID
            // follows after a comma.
            sql.append(columns[i]).append(' ').append(types[i].sqlType);
            if (i == 0) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        return sql.append(')').toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Bundle is written, and the Parcel constructor reads it back in the same form.
        dest.writeBundle(values);
    }
}
