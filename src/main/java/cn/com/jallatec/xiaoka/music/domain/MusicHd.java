/*
 * Serializable holder tying one AudioBean to an int postion and two flags, iscollet and isplaying,
 * all set at construction and changeable through setters.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.io.Serializable;

public class MusicHd implements Serializable {
    /**
     * Fields are package-private, so classes in this package can read or change them without the
     * accessors.
     */
    boolean iscollet;
    boolean isplaying;
    AudioBean bean;
    int postion;

    public MusicHd(AudioBean bean, int postion,boolean iscollet,boolean isplaying) {
        this.bean = bean;
        this.postion = postion;
        this.iscollet = iscollet;
        this.isplaying = isplaying;
    }

    public boolean iscollet() {
        return iscollet;
    }

    public void setIscollet(boolean iscollet) {
        this.iscollet = iscollet;
    }

    public boolean isplaying() {
        return isplaying;
    }

    public void setIsplaying(boolean isplaying) {
        this.isplaying = isplaying;
    }

    public AudioBean getBean() {
        return bean;
    }

    public void setBean(AudioBean bean) {
        this.bean = bean;
    }

    public int getPostion() {
        return postion;
    }

    public void setPostion(int postion) {
        this.postion = postion;
    }
}
