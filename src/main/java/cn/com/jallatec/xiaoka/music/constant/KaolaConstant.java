/*
 * Pairs each source kind with a string code, read back through getType, in two separate enums.
 */
package cn.com.jallatec.xiaoka.music.constant;

public class KaolaConstant {

    enum SourceType {
        Album("0"), Radio("1");
        private String type;

        SourceType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public enum SouceType_Interface4 {
        /**
         * Radio is "3" here but "1" in SourceType, so the two enums give different codes.
         */
        Album("0"), Issue("1"), Radio("3");
        private String type;

        SouceType_Interface4(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

}
