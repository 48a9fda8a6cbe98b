/*
 * Holds the one-hour length used for recommendation lists and the play types stored as ints.
 */
package cn.com.jallatec.xiaoka.music.constant;

/**
 * 播放器常量
 */
public class PlayerConstant {
    /** 智能推荐列表的总时长（毫秒），一小时 */
    public static final long RECOMMEND_TOTAL_TIME = 60 * 60 * 1000L;
    /** 生成私人电台时的推荐时长 */
    public static final long DEFAULT_RECOMMEND = RECOMMEND_TOTAL_TIME;
    /** 首页推荐时长 */
    public static final long TIME = RECOMMEND_TOTAL_TIME;

    /**
     * 播放类型，getType() 是存进 play_list_config/current_play_type 的值
     */
    public enum PlayType {
        /**
         * The numbers are persisted, so renumbering would make saved values resolve to a different
         * type.
         */
        DEFAULT(0), RECOMMEND(1), RECOMMEND_ALBUM(2), RECOMMEND_CATEGROY(3), RADIO(4), RADAR(5),
        SEARCH(6), COLLECT(7), HISTORY(8);

        private final int type;

        PlayType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /** 未知的值返回 null */
        public static PlayType getType(int type) {
            // Linear search over the values: 4 gives RADIO, and 9 or -1 give null, so callers must
            // handle null.
            for (PlayType playType : values()) {
                if (playType.type == type) {
                    return playType;
                }
            }
            return null;
        }
    }
}
