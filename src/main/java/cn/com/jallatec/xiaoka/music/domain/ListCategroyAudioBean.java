/*
 * Serializable pair of a CategoryInfo and an AudioBean list, kept by reference through plain
 * getters and setters; both stay null until set.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.io.Serializable;
import java.util.List;

public class ListCategroyAudioBean implements Serializable{
    private  CategoryInfo categoryInfo;
    private  List<AudioBean> list;

    public CategoryInfo getCategoryInfo() {
        return categoryInfo;
    }

    public void setCategoryInfo(CategoryInfo categoryInfo) {
        this.categoryInfo = categoryInfo;
    }

    public List<AudioBean> getList() {
        return list;
    }

    public void setList(List<AudioBean> list) {
        this.list = list;
    }
}
