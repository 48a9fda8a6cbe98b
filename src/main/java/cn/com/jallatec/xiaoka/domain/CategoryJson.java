/*
 * A three-level tree: the root holds a list of top-level groups, each with a name and a list of
 * subcategories carrying catId, name, type and face. No setter or constructor takes a value, and
 * each getter returns its field as it is, null while unset.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

/**
 * 兴趣分类（categroys.json）：一级分类下的子分类，type "0" 电台，"1" 音乐
 */
public class CategoryJson {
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
            private String catId;
            private String name;
            private String type;
            private String face;

            public String getCatId() {
                return catId;
            }

            public String getName() {
                return name;
            }

            public String getType() {
                return type;
            }

            public String getFace() {
                return face;
            }
        }
    }
}
