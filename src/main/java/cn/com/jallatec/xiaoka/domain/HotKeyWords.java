/*
 * Serializable wrapper around a list of hot-word entries, each holding a word and a power value as
 * strings.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;
import java.util.List;

public class HotKeyWords  implements Serializable{

    /**
     * Null until setHotword is called; toString then prints hotword=null.
     */
    private List<HotwordBean> hotword;

    public List<HotwordBean> getHotword() {
        return hotword;
    }

    public void setHotword(List<HotwordBean> hotword) {
        this.hotword = hotword;
    }

    @Override
    public String toString() {
        return "HotKeyWords{" +
                "hotword=" + hotword +
                '}';
    }

    /**
     * power is kept as a String, so ranking entries by it needs parsing first.
     */
    public static class HotwordBean {

        private String power;
        private String word;

        /**
         * Prints word before power, the reverse of the field order.
         */
        @Override
        public String toString() {
            return "HotwordBean{" +
                    "word='" + word + '\'' +
                    ", power='" + power + '\'' +
                    '}';
        }

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public String getPower() {
            return power;
        }

        public void setPower(String power) {
            this.power = power;
        }
    }
}
