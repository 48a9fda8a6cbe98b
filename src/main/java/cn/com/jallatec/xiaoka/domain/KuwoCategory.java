/*
 * A two-level category tree: data.list holds the top groups by name, and each group's children
 * hold the categories, each with its catId.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

/**
 * 酷我音乐分类（mpage/api/category）
 */
public class KuwoCategory {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String name;
            private List<ChildrenBean> children;

            public String getName() {
                return name;
            }

            public List<ChildrenBean> getChildren() {
                return children;
            }

            public static class ChildrenBean {
                /**
                 * Only this lower level carries an id; top groups have just a name, so a category
                 * is told apart by a child's catId.
                 */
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
}
