/*
 * One page of a play list's songs: total counts every song in the list while musicList holds only
 * this page, each song with its id, names and three cover fields.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

/**
 * 酷我歌单详情（一页歌曲及歌曲总数），duration 单位为秒
 */
public class KuwoPlayListDetail {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int total;
        private List<MusicListBean> musicList;

        public int getTotal() {
            return total;
        }

        public List<MusicListBean> getMusicList() {
            return musicList;
        }

        public static class MusicListBean {
            private String id;
            private String songName;
            private String artist;
            /**
             * duration is text, so it has to be parsed as a number before any arithmetic; for
             * example "245" is 245 seconds, shown as 4:05.
             */
            private String duration;
            private String albumName;
            /**
             * Three cover fields kept apart; each has its own getter, and any may be null when the
             * reply leaves it out.
             */
            private String pic500;
            private String pic300;
            private String pic100;

            public String getId() {
                return id;
            }

            public String getSongName() {
                return songName;
            }

            public String getArtist() {
                return artist;
            }

            public String getDuration() {
                return duration;
            }

            public String getAlbumName() {
                return albumName;
            }

            public String getPic500() {
                return pic500;
            }

            public String getPic300() {
                return pic300;
            }

            public String getPic100() {
                return pic100;
            }
        }
    }
}
