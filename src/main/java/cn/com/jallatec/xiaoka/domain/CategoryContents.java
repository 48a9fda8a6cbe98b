/*
 * A plain holder with public fields and no methods, so callers read and set values directly; unset
 * text fields stay null and duration stays 0.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * 考拉搜索结果中的一项（专辑、节目或电台）
 */
public class CategoryContents implements Serializable {
    public String img;
    public String cid;
    public String artist;
    public String name;
    public String albumName;
    public int duration;
    public String playUrl;
    public String description;
    public String albumId;
    public String categoryId;
    public String type;
}
