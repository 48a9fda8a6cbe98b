package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * A friend attached to a sorted contact row.
 */
public class Friend {
}
