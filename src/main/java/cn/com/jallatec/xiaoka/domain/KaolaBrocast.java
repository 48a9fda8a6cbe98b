/*
 * Maps a nested reply: getResult().getList() reaches the albums, each with its cid, name and img.
 * No class here sets a field, so any level left absent reads as null.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

/**
 * 考拉分类下的专辑列表（v1/content/list）
 */
public class KaolaBrocast {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            /**
             * cid is kept as text, not as a number.
             */
            private String cid;
            private String name;
            private String img;

            public String getCid() {
                return cid;
            }

            public String getName() {
                return name;
            }

            public String getImg() {
                return img;
            }
        }
    }
}
