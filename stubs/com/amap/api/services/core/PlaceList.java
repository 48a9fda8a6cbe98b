package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap (Gaode) SDK's server side: the small place list that the stand-in's
 * place search, input tips, geocoding, reverse geocoding and location answer from, and the
 * helpers they share. Not a class of the SDK.
 */
public final class PlaceList {

    /** id, name, latitude, longitude, province, city, district, street address */
    private static final String[][] PLACES = {
            {"P0101", "西湖", "30.2425", "120.1500", "浙江省", "杭州市", "西湖区", "龙井路1号"},
            {"P0102", "灵隐寺", "30.2410", "120.1010", "浙江省", "杭州市", "西湖区", "法云弄1号"},
            {"P0103", "浙江大学玉泉校区", "30.2637", "120.1236", "浙江省", "杭州市", "西湖区", "浙大路38号"},
            {"P0104", "武林广场", "30.2710", "120.1635", "浙江省", "杭州市", "拱墅区", "武林广场1号"},
            {"P0105", "杭州火车站", "30.2440", "120.1823", "浙江省", "杭州市", "上城区", "环城东路1号"},
            {"P0106", "杭州东站", "30.2908", "120.2127", "浙江省", "杭州市", "上城区", "天城路1号"},
            {"P0107", "杭州萧山国际机场", "30.2355", "120.4344", "浙江省", "杭州市", "萧山区", "空港大道"},
            {"P0108", "杭州奥体中心", "30.2297", "120.2310", "浙江省", "杭州市", "滨江区", "飞虹路3号"},
            {"P0109", "西溪湿地", "30.2720", "120.0650", "浙江省", "杭州市", "西湖区", "天目山路518号"},
            {"P0201", "天安门", "39.9087", "116.3975", "北京市", "北京市", "东城区", "东长安街"},
            {"P0202", "故宫博物院", "39.9163", "116.3972", "北京市", "北京市", "东城区", "景山前街4号"},
            {"P0203", "北京站", "39.9029", "116.4272", "北京市", "北京市", "东城区", "毛家湾胡同甲13号"},
            {"P0204", "北京南站", "39.8652", "116.3786", "北京市", "北京市", "丰台区", "永外大街车站路12号"},
            {"P0205", "北京首都国际机场", "40.0799", "116.6031", "北京市", "北京市", "顺义区", "首都机场路"},
            {"P0206", "颐和园", "39.9999", "116.2755", "北京市", "北京市", "海淀区", "新建宫门路19号"},
            {"P0207", "中关村", "39.9836", "116.3164", "北京市", "北京市", "海淀区", "中关村大街"},
            {"P0208", "国家体育场", "39.9929", "116.3965", "北京市", "北京市", "朝阳区", "国家体育场南路1号"},
            {"P0301", "外滩", "31.2400", "121.4900", "上海市", "上海市", "黄浦区", "中山东一路"},
            {"P0302", "人民广场", "31.2317", "121.4753", "上海市", "上海市", "黄浦区", "人民大道"},
            {"P0303", "东方明珠", "31.2397", "121.4998", "上海市", "上海市", "浦东新区", "世纪大道1号"},
            {"P0304", "上海火车站", "31.2495", "121.4557", "上海市", "上海市", "静安区", "秣陵路303号"},
            {"P0305", "上海虹桥站", "31.1945", "121.3205", "上海市", "上海市", "闵行区", "申贵路1500号"},
            {"P0306", "上海浦东国际机场", "31.1443", "121.8083", "上海市", "上海市", "浦东新区", "启航路900号"},
            {"P0401", "广州塔", "23.1066", "113.3245", "广东省", "广州市", "海珠区", "阅江西路222号"},
            {"P0402", "广州南站", "22.9885", "113.2693", "广东省", "广州市", "番禺区", "石壁街道南站北路"},
            {"P0501", "深圳北站", "22.6095", "114.0290", "广东省", "深圳市", "龙华区", "致远中路28号"},
            {"P0502", "世界之窗", "22.5363", "113.9736", "广东省", "深圳市", "南山区", "深南大道9037号"},
    };

    /** Beyond this distance from every place, reverse geocoding finds no address. */
    private static final double MAX_REGEOCODE_METRES = 100000;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PlaceList() {
    }

    /** A search answers later on the main thread, as the SDK's asynchronous calls do. */
    public static void post(Runnable answer) {
        mainHandler.post(answer);
    }

    public static int size() {
        return PLACES.length;
    }

    public static PoiItem poi(int i) {
        String[] p = PLACES[i];
        PoiItem item = new PoiItem(p[0], new LatLonPoint(Double.parseDouble(p[2]), Double.parseDouble(p[3])), p[1], p[7]);
        item.setProvinceName(p[4]);
        item.setCityName(p[5]);
        item.setAdName(p[6]);
        return item;
    }

    /** Province, city, district and street, the city left out where it repeats the province. */
    public static String fullAddress(PoiItem p) {
        return region(p) + p.getSnippet();
    }

    public static String region(PoiItem p) {
        return p.getProvinceName() + (p.getProvinceName().equals(p.getCityName()) ? "" : p.getCityName()) + p.getAdName();
    }

    /** Places whose name or address holds the keyword (or whose name the keyword holds), exact names first. */
    public static List<PoiItem> search(String keyword, String city, int max) {
        List<PoiItem> exact = new ArrayList<PoiItem>();
        List<PoiItem> found = new ArrayList<PoiItem>();
        if (keyword == null || keyword.trim().length() == 0) {
            return found;
        }
        String key = keyword.trim();
        for (int i = 0; i < PLACES.length; i++) {
            PoiItem p = poi(i);
            if (city != null && city.length() > 0 && !p.getCityName().contains(city)) {
                continue;
            }
            if (p.getTitle().equals(key)) {
                exact.add(p);
            } else if (p.getTitle().contains(key) || key.contains(p.getTitle()) || fullAddress(p).contains(key)) {
                found.add(p);
            }
        }
        exact.addAll(found);
        return exact.size() > max ? new ArrayList<PoiItem>(exact.subList(0, max)) : exact;
    }

    public static PoiItem byId(String id) {
        for (int i = 0; i < PLACES.length; i++) {
            if (PLACES[i][0].equals(id)) {
                return poi(i);
            }
        }
        return null;
    }

    /** The place nearest to the point, or null when none lies within 100 km. */
    public static PoiItem nearest(double lat, double lng) {
        PoiItem best = null;
        double bestDistance = MAX_REGEOCODE_METRES;
        for (int i = 0; i < PLACES.length; i++) {
            PoiItem p = poi(i);
            double d = distance(lat, lng, p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude());
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Where an address text lies: a place it names, else the middle of the district or city it
     * names. Null when it names none of them.
     */
    public static double[] locate(String address) {
        if (address == null || address.trim().length() == 0) {
            return null;
        }
        String key = address.trim();
        for (int i = 0; i < PLACES.length; i++) {
            PoiItem p = poi(i);
            if (key.contains(p.getTitle()) || (fullAddress(p) + p.getTitle()).contains(key)) {
                return new double[]{p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude()};
            }
        }
        for (int level = 6; level >= 4; level--) {
            double lat = 0, lng = 0;
            int n = 0;
            for (String[] p : PLACES) {
                String name = p[level].replaceAll("[省市区]$", "");
                if (key.contains(name) || p[level].contains(key)) {
                    lat += Double.parseDouble(p[2]);
                    lng += Double.parseDouble(p[3]);
                    n++;
                }
            }
            if (n > 0) {
                return new double[]{lat / n, lng / n};
            }
        }
        return null;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
