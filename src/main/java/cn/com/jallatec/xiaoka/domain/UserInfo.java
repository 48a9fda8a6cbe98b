/*
 * A write-only bean: sex and birthday are set through setters and read back only through toString.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * The personal details the user edits on the my-info screen.
 */
public class UserInfo implements Serializable {
    private String sex;
    /**
     * birthday is kept as text with no format check.
     */
    private String birthday;

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
            "sex=" + sex +
            ", birthday=" + birthday +
            '}';
    }
}
