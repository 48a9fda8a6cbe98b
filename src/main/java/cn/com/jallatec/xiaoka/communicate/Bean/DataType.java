package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * Column types of a DBObject table.
 */
public enum DataType {
    STRING("TEXT"), LONG("INTEGER"), DOUBLE("REAL");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }
}
