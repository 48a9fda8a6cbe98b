/*
 * Wraps a list of Province entries under the name citylist; toString prints that list through each
 * Province's own toString.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

public class Data {
    List<Province> citylist;

    public void setCitylist(List<Province> citylist) {
        this.citylist = citylist;
    }

    public List<Province> getCitylist() {
        return citylist;
    }

    @Override
    public String toString() {
        return "Data{" +
                "citylist=" + citylist +
                '}';
    }
}
