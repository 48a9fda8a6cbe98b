/*
 * Plain data holder for one scored sentence, with positions, timing, score and words.
 */
package cn.com.jallatec.xiaoka.iflytek.result.entity;

import java.util.ArrayList;

public class Sentence {
	public int index;
	public String content;
	public int beg_pos;
	public int end_pos;
	public int time_len;
	public float total_score;
	public int word_count;
	public ArrayList<Word> words;
}
