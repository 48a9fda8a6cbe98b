/*
 * Database record for one call, stored in the inherited keyed data under fixed column names and
 * described to the parent by the CallLog table name, columns and data types. Enum values are saved
 * as their names and parsed back on read. Numeric fields have getters that take a fallback value.
 * A date string and a system phone bean are kept as plain fields outside that store.
 */
package cn.com.jallatec.xiaoka.communicate.Bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.m800.msme.api.M800Call;

public class DBCallLog extends DBObject implements Parcelable {
    private SystemPhoneBean mSystemPhoneBean;

    public DBCallLog() {
    }

    /**
     * Restores only what the parent reads from the Parcel; date and mSystemPhoneBean are left
     * null.
     */
    public DBCallLog(Parcel in) {
        super(in);
    }

    public void setCallId(String value) {
        setStringValue("CALL_ID", value);
    }

    public String getCallId() {
        return data().getString("CALL_ID");
    }


    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }



    public void setCallDirection(M800Call.M800CallDirection value) {
        // Stores the constant's name, or null when no direction is given.
        setStringValue("CALL_DIRECTION", value != null ? value.name() : null);
    }

    public M800Call.M800CallDirection getCallDirection() {
        String value = data().getString("CALL_DIRECTION");
        M800Call.M800CallDirection result = null;
        // valueOf throws for a missing value or for a stored name that is not one of the
        // constants; the catch turns both cases into a null result.
        try {
            result = M800Call.M800CallDirection.valueOf(value);
        }
        catch (Exception e) { }
        return result;
    }

    public void setCallType(M800Call.M800CallType value) {
        setStringValue("CALL_TYPE", value != null ? value.name() : null);
    }

    public M800Call.M800CallType getCallType() {
        String value = data().getString("CALL_TYPE");
        M800Call.M800CallType result = null;
        // Same parse as the direction: anything other than an exact constant name yields null.
        try {
            result = M800Call.M800CallType.valueOf(value);
        }
        catch (Exception e) { }
        return result;
    }

    public void setCallCost(Double value) {
        setDoubleValue("CALL_COST", value);
    }

    public Double getCallCost() {
        // Passes null as the fallback, so an unset cost comes back as null.
        return getCallCost(null);
    }

    public Double getCallCost(Double defaultValue) {
        return getDoubleValue("CALL_COST", defaultValue);
    }

    public void setCaller(String value) {
        setStringValue("CALLER", value);
    }

    public String getCaller() {
        return data().getString("CALLER");
    }

    public void setCallee(String value) {
        setStringValue("CALLEE", value);
    }

    public String getCallee() {
        return data().getString("CALLEE");
    }

    /**
     * Takes a boxed Long, so a null start time can be stored, unlike the established and end
     * times, which take a primitive long.
     */
    public void setCallStartTime(Long value) {
        setLongValue("CALL_START_TIME", value);
    }

    public Long getCallStartTime() {
        return getCallStartTime(null);
    }

    public Long getCallStartTime(Long defaultValue) {
        return getLongValue("CALL_START_TIME", defaultValue);
    }

    public void setCallEstablishedTime(long value) {
        setLongValue("CALL_ESTABLISHED_TIME", value);
    }

    public Long getCallEstablishedTime() {
        return getCallEstablishedTime(null);
    }

    public Long getCallEstablishedTime(Long defaultValue) {
        return getLongValue("CALL_ESTABLISHED_TIME", defaultValue);
    }

    public void setCallEndTime(long value) {
        setLongValue("CALL_END_TIME", value);
    }

    public Long getCallEndTime() {
        return getCallEndTime(null);
    }

    public Long getCallEndTime(Long defaultValue) {
        return getLongValue("CALL_END_TIME", defaultValue);
    }

    public void setDuration(long value) {
        setLongValue("CALL_DURATION", value);
    }

    public Long getDuration() {
        return getDuration(null);
    }

    public Long getDuration(Long defaultValue) {
        return getLongValue("CALL_DURATION", defaultValue);
    }

    /**
     * Also boxed, so a null result code can be written.
     */
    public void setResultCode(Long value) {
        setLongValue("CALL_RESULT_CODE", value);
    }

    public Long getResultCode() {
        return getResultCode(null);
    }

    public Long getResultCode(Long defaultValue) {
        return getLongValue("CALL_RESULT_CODE", defaultValue);
    }

    @Override
    public String getTableName() {
        return "CallLog";
    }

    @Override
    public String[] getColumns() {
        // The column list and its matching data types both come from DBCallLogTable.
        return DBCallLogTable.COLUMNS;
    }

    @Override
    public DataType[] getDataTypes() {
        return DBCallLogTable.DATA_TYPES;
    }

    /**
     * Held only in memory on this object; it is not one of the keyed column values.
     */
    public SystemPhoneBean getSystemPhoneBean() {
        return mSystemPhoneBean;
    }

    public void setSystemPhoneBean(SystemPhoneBean systemPhoneBean) {
        mSystemPhoneBean = systemPhoneBean;
    }

    public static final Creator<DBCallLog> CREATOR = new Creator<DBCallLog>() {
        @Override
        public DBCallLog createFromParcel(Parcel in) {
            return new DBCallLog(in);
        }

        @Override
        public DBCallLog[] newArray(int size) {
            return new DBCallLog[size];
        }
    };
}
