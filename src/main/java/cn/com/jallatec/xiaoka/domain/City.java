package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * A city of the city picker's data: n is its name, nid its id (Gson).
 */
public class City implements Serializable {
    private String n;
    private String nid;

    public String getN() {
        return n;
    }

    public String getNid() {
        return nid;
    }

    @Override
    public String toString() {
        return "City{" +
            "n=" + n +
            ", nid=" + nid +
            '}';
    }
}
