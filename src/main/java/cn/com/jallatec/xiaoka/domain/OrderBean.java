package cn.com.jallatec.xiaoka.domain;

/**
 * A voice command phrase, the key of the command tables. Equality is identity: the tables hold
 * several entries under the same placeholder phrase, and they are only ever walked, not looked up.
 */
public class OrderBean {
    public String name;

    public OrderBean(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
