/*
 * Carries a public list of LocationInfo entries, each a flat set of fourteen public String fields
 * such as coordinates, address and times.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

public class UploadLocationResult {

    public List<LocationInfo> userMsgList;


    public static class LocationInfo {

        public String messageid;
        public String type;
        public String ip;
        public String userid;
        /**
         * Coordinates and radius arrive as text and need parsing before any numeric use.
         */
        public String longtitude;
        public String fulladdress;
        public String id;
        public String latitude;
        public String count;
        public String appid;
        public String cityname;
        public String radius;
        public String subtime;
        public String optime;
    }
}
