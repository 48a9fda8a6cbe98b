/*
 * Maps integer animation ids to raw GIF resources for the assistant character. Each id constant is
 * a key, and the static block fills the shared map once when the class loads, so callers look up a
 * resource with gifs.get(id).
 */
package cn.com.jallatec.xiaoka.communicate.constant;

import cn.com.jallatec.xiaoka.R;

import java.util.HashMap;
import java.util.Map;

public class Gifs {

    public static final int TOP_SHOW_HEAD = 1001;

    public static final int RIGHT_SHOW_HEAD = 1002;

    public static final int FIVE_SHOW_HEAD = 1003;

    public static final int ROLLED_IN_CENTER = 1004;

    public static final int GIVE_EAR_TO = 1005;

    public static final int SPEAK = 1006;

    public static final int LEAVE = 1007;

    public static final int TOP_SHOW_HEAD_SPEAK_AND_GIVE = 1008;

    public static final int TOP_SHOW_HEAD_BACK = 1009;

    public static final int RIGHT_SHOW_HEAD_SPEAK = 1010;

    public static final int RIGHT_SHOW_HEAD_GIVE = 1011;

    public static final int RIGHT_SHOW_HEAD_BACK = 1012;

    /**
     * The map is public and mutable; an id with no entry gives null, which throws when unboxed
     * into an int.
     */
    public static Map<Integer,Integer> gifs = new HashMap<>();

    static {
        gifs.put(SPEAK,R.raw.ic_xiaoka_speak);
        gifs.put(TOP_SHOW_HEAD,R.raw.ic_xiaoka_top_show_head);
        gifs.put(RIGHT_SHOW_HEAD,R.raw.ic_xiaoka_right_show_head);
        gifs.put(GIVE_EAR_TO,R.raw.ic_xiaoka_give_eat_to);
        gifs.put(FIVE_SHOW_HEAD,R.raw.ic_xiaoka_five);
        gifs.put(ROLLED_IN_CENTER,R.raw.ic_xiaoka_rolled_in_center);
        gifs.put(TOP_SHOW_HEAD_SPEAK_AND_GIVE,R.raw.ic_xiaoka_top_head_speak_and_give);
        gifs.put(TOP_SHOW_HEAD_BACK,R.raw.ic_xiaoka_top_head_back);
        gifs.put(RIGHT_SHOW_HEAD_SPEAK,R.raw.ic_xiaoka_right_head_speak);
        gifs.put(RIGHT_SHOW_HEAD_GIVE,R.raw.ic_xiaoka_right_head_give);
        gifs.put(RIGHT_SHOW_HEAD_BACK,R.raw.ic_xiaoka_right_head_back);
        // LEAVE points at the same raw resource as GIVE_EAR_TO.
        gifs.put(LEAVE,R.raw.ic_xiaoka_give_eat_to);
    }




}
