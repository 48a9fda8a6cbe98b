package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A car brand of the car picker's data: id, name n and its models ms (Gson).
 */
public class ListEntity implements Serializable {
    private int id;
    private String n;
    private List<MsEntity> ms;

    public int getId() {
        return id;
    }

    public String getN() {
        return n;
    }

    public List<MsEntity> getMs() {
        return ms;
    }

    @Override
    public String toString() {
        return "ListEntity{" +
            "id=" + id +
            ", n=" + n +
            ", ms=" + ms +
            '}';
    }
}
