/*
 * Nested read-only holders for one value: getSemantic().getSlots().getParam().getNumber() walks
 * down to it, and any level can be null when the reply lacks it, so each step is checked before
 * the next. The number stays text and has to be parsed before use as an int, e.g. "3" to 3.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * A recognised voice command that names a list position ("the third one"); semantic.slots.param.number holds it (Gson).
 */
public class ListNumberBean implements Serializable {
    private Semantic semantic;

    public Semantic getSemantic() {
        return semantic;
    }

    /**
     * Each level's toString embeds the next, so printing the top gives the whole path, e.g.
     * ListNumberBean{semantic=Semantic{slots=Slots{param=Param{number=3}}}}.
     */
    @Override
    public String toString() {
        return "ListNumberBean{" +
            "semantic=" + semantic +
            '}';
    }

    public static class Semantic implements Serializable {
        private Slots slots;

        public Slots getSlots() {
            return slots;
        }

        @Override
        public String toString() {
            return "Semantic{" +
                "slots=" + slots +
                '}';
        }

        public static class Slots implements Serializable {
            private Param param;

            public Param getParam() {
                return param;
            }

            @Override
            public String toString() {
                return "Slots{" +
                    "param=" + param +
                    '}';
            }

            public static class Param implements Serializable {
                private String number;

                public String getNumber() {
                    return number;
                }

                @Override
                public String toString() {
                    return "Param{" +
                        "number=" + number +
                        '}';
                }
            }
        }
    }
}
