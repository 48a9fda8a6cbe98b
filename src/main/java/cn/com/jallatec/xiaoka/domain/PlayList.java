/*
 * A reply model for album lists: result holds one ResultBean per album, and nothing in these
 * classes assigns a field, so every value is null until filled from outside.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

/**
 * 考拉电台的专辑列表（v1/radio/playlist）
 */
public class PlayList {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * albumId and categoryId are kept as text rather than as numbers.
         */
        private String albumId;
        private String categoryId;
        private String albumName;
        private String cover;
        private String description;

        public String getAlbumId() {
            return albumId;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getAlbumName() {
            return albumName;
        }

        public String getCover() {
            return cover;
        }

        public String getDescription() {
            return description;
        }
    }
}
