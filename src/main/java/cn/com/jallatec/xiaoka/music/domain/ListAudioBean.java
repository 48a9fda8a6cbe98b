/*
 * Serializable holder that passes a list of AudioBean as one object; the list is stored and
 * returned by reference.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.io.Serializable;
import java.util.List;

public class ListAudioBean implements Serializable {

    private List<AudioBean> list;

    public ListAudioBean() {

    }

    public ListAudioBean(List<AudioBean> list) {
        this.list = list;
    }

    public List<AudioBean> getList() {
        return list;
    }

    public void setList(List<AudioBean> list) {
        this.list = list;
    }
}
