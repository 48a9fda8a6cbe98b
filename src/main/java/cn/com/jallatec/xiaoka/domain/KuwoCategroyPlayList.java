/*
 * One page of play lists: total counts all lists of the category while list holds just this page,
 * so comparing the number loaded with total tells whether more pages remain.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

/**
 * 酷我分类下的歌单（一页歌单及歌单总数）
 */
public class KuwoCategroyPlayList {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * total is 0 when absent.
         */
        private int total;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String catId;
            private String name;

            public String getCatId() {
                return catId;
            }

            public String getName() {
                return name;
            }
        }
    }
}
