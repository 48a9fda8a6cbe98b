/*
 * Carries one album's ids, names, cover, source marker and AudioBean list, adding them to the
 * fields inherited from PageInfo.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.util.ArrayList;
import java.util.List;

public class AlbumInfo extends PageInfo {
    public String albumId;
    public String albumName;
    public String categroyId;
    public String categroyName;
    public String albumCover;
    public List<AudioBean> list;
    public String from = "0";


    public AlbumInfo() {
        // list starts as an empty ArrayList, so callers can add to it at once unless they replace
        // it.
        list = new ArrayList<>();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AlbumInfo{");
        sb.append("albumId='").append(albumId).append('\'');
        sb.append(", albumName='").append(albumName).append('\'');
        sb.append(", categroyId='").append(categroyId).append('\'');
        sb.append(", categroyName='").append(categroyName).append('\'');
        sb.append(", albumCover='").append(albumCover).append('\'');
        sb.append(", from='").append(from).append('\'');
        // Only the list size is printed, or null if list was replaced by null; PageInfo's text
        // follows the closing brace.
        if (list != null) {
            sb.append(", playList.size='").append(list.size()).append('\'');
        }else {
            sb.append(", playList.size=null");
        }
        sb.append('}');
        sb.append(super.toString());
        return sb.toString();
    }
}
