package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * Columns of the CallLog table, in table order. DianFragment reads system call rows by position
 * (9 end time, 10 duration, 12 name, 13 number), so the order must stay.
 */
public class DBCallLogTable {

    public static final String COLUMN_ID = "_id";

    public static final String[] COLUMNS = {
            COLUMN_ID, "CALL_ID", "CALL_DIRECTION", "CALL_TYPE", "CALL_COST", "CALLER", "CALLEE",
            "CALL_START_TIME", "CALL_ESTABLISHED_TIME", "CALL_END_TIME", "CALL_DURATION",
            "CALL_RESULT_CODE", "CALL_NAME", "CALL_PHONENUMBER"
    };

    public static final DataType[] DATA_TYPES = {
            DataType.LONG, DataType.STRING, DataType.STRING, DataType.STRING, DataType.DOUBLE,
            DataType.STRING, DataType.STRING, DataType.LONG, DataType.LONG, DataType.LONG,
            DataType.LONG, DataType.LONG, DataType.STRING, DataType.STRING
    };
}
