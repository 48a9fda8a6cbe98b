package cn.com.jallatec.xiaoka.iflytek.hot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of named word groups, each a name with an array of words; the list starts empty
 * rather than null, so entries can be added at once.
 */
public class CustemHot implements Serializable {
    public List<Userword> userword = new ArrayList<>();

    public CustemHot() {
    }

    public static class Userword implements Serializable {
        public String name;
        public String[] words;

        public Userword() {
        }
    }
}
