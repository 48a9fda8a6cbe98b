/*
 * Final evaluation result holding a return value and a total score.
 */
package cn.com.jallatec.xiaoka.iflytek.result;

public class FinalResult extends Result {

	public int ret;// 返回值
	public float total_score;// 总分

	@Override
	public String toString() {
		return "返回值：" + this.ret + "，总分：" + this.total_score;
	}
}
