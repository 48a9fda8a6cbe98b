/*
 * Groups a recommended user, as a UserInfoDTOBean, with displaycount and distance strings, an
 * AudioBean playlist and a list of further UserInfoDTOBean users. Every field is set by the single
 * five-argument constructor and can be replaced by setters; with no no-arg constructor, the object
 * cannot be built empty. Unlike RadarList's nested class of the same name, it keeps the search
 * list itself and uses UserInfoDTOBean.
 */
package cn.com.jallatec.xiaoka.music.domain;

import cn.com.jallatec.xiaoka.domain.UserInfoDTOBean;

import java.util.List;

public class RecomenduserBean {
    UserInfoDTOBean userInfoDTO;
    String displaycount;
    String distance;
    List<AudioBean> playlist;
    List<UserInfoDTOBean> searchuserlist;

    /**
     * Stores each argument as given; nulls are accepted and both lists are kept by reference.
     */
    public RecomenduserBean(UserInfoDTOBean userInfoDTO, String displaycount, String distance, List<AudioBean> playlist, List<UserInfoDTOBean> searchuserlist) {
        this.userInfoDTO = userInfoDTO;
        this.displaycount = displaycount;
        this.distance = distance;
        this.playlist = playlist;
        this.searchuserlist = searchuserlist;
    }

    public void setUserInfoDTO(UserInfoDTOBean userInfoDTO) {
        this.userInfoDTO = userInfoDTO;
    }

    public void setDisplaycount(String displaycount) {
        this.displaycount = displaycount;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setPlaylist(List<AudioBean> playlist) {
        this.playlist = playlist;
    }

    public void setSearchuserlist(List<UserInfoDTOBean> searchuserlist) {
        this.searchuserlist = searchuserlist;
    }

    public UserInfoDTOBean getUserInfoDTO() {
        return userInfoDTO;
    }

    public String getDisplaycount() {
        return displaycount;
    }

    public String getDistance() {
        return distance;
    }

    public List<AudioBean> getPlaylist() {
        return playlist;
    }

    public List<UserInfoDTOBean> getSearchuserlist() {
        return searchuserlist;
    }

    @Override
    public String toString() {
        // Expands userInfoDTO and both lists through their own toString; null fields print as
        // null.
        return "RecomenduserBean{" +
                "userInfoDTO=" + userInfoDTO +
                ", displaycount='" + displaycount + '\'' +
                ", distance='" + distance + '\'' +
                ", playlist=" + playlist +
                ", searchuserlist=" + searchuserlist +
                '}';
    }
}
