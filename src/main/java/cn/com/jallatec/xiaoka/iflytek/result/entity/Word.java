/*
 * Plain data holder for one scored word, with positions, timing, score, symbol and Syll entries.
 */
package cn.com.jallatec.xiaoka.iflytek.result.entity;

import java.util.ArrayList;

public class Word {
	public int index;
	public int global_index;
	public String content;
	public int beg_pos;
	public int end_pos;
	public int time_len;
	public String symbol;
	public float total_score;
	public int dp_message;
	public ArrayList<Syll> sylls;
}
