/*
 * A plain holder of two strings, the recharge amount and the price it sells for; both start null
 * until their setters run.
 */
package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * A recharge amount and its sale price.
 */
public class MoneyType {
    private String practical;
    private String favorable;

    public String getPractical() {
        return practical;
    }

    public void setPractical(String practical) {
        this.practical = practical;
    }

    public String getFavorable() {
        return favorable;
    }

    public void setFavorable(String favorable) {
        this.favorable = favorable;
    }
}
