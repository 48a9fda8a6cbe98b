package servers.music;

import static servers.music.Catalogue.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import servers.backend.Store;
import servers.net.Exchange;
import servers.net.HubServer;

/**
 * Stands in for the radio open API (open.kaolafm.com, v1 and v2): device activation, category
 * contents, search, recommendations and top list, album audio lists, audio details, radio
 * playlists and broadcast programme lists, answered from the catalogue. Requests must carry the
 * app id and a signature made with the app's secret, as the API asks.
 */
public class Kaola implements HubServer.Site {

    private final Catalogue catalogue;
    private final Store store;

    public Kaola(Catalogue catalogue, Store store) {
        this.catalogue = catalogue;
        this.store = store;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        if (catalogue.serveMedia(ex)) {
            return;
        }
        JsonObject out;
        if (ex.path.startsWith("/v2/")) {
            out = signedV2(ex) ? v2(ex) : error("40100", "bad sign");
        } else if (!signedV1(ex)) {
            out = error("40100", "bad sign");
        } else {
            out = v1(ex);
        }
        if (out == null) {
            ex.notFound();
        } else {
            ex.reply(out.toString());
        }
    }

    private JsonObject v1(Exchange ex) {
        switch (ex.path) {
            case "/v1/app/init": return init(ex.param("deviceid"));
            case "/v1/app/active": return active(ex.param("deviceid"));
            case "/v1/content/list": return categoryContents(ex);
            case "/v1/content/search": return search(ex);
            case "/v1/content/recommend": return albums(ex, "recommend");
            case "/v1/content/top": return albums(ex, "top");
            case "/v1/audio/list": return audioList(ex);
            case "/v1/audio/get": return audio(ex.param("aid"));
            case "/v1/radio/playlist": return radioPlaylist(ex.param("rid"));
            default: return null;
        }
    }

    private JsonObject v2(Exchange ex) {
        switch (ex.path) {
            case "/v2/app/init": return init(ex.param("deviceid"));
            case "/v2/app/active": return active(ex.param("deviceid"));
            case "/v2/broadcast/programlist": return programmes(ex.param("broadcastid"), ex.param("date"));
            default: return null;
        }
    }

    /** v1: md5 of the url-encoded, lower-cased method + url + appid + secret. */
    private boolean signedV1(Exchange ex) throws Exception {
        String appid = ex.param("appid");
        String secret = appid == null ? null : Catalogue.s(catalogue.keys.getAsJsonObject("kaola"), appid);
        if (secret == null || secret.isEmpty()) {
            return false;
        }
        String plain = (ex.method + "http://" + ex.host + ex.path + appid + secret).toLowerCase(Locale.ROOT);
        return md5(URLEncoder.encode(plain, "UTF-8").toLowerCase(Locale.ROOT)).equals(ex.param("sign"));
    }

    /** v2: md5 of key + "0appid=.." "1deviceid=.." ... over the public parameters in order + key. */
    private boolean signedV2(Exchange ex) throws Exception {
        String key = s(catalogue.keys, "kaolaSignKey");
        StringBuilder sb = new StringBuilder(key);
        int index = 0;
        for (String name : new String[]{"appid", "deviceid", "openid", "os", "packagename"}) {
            if (ex.params.containsKey(name)) {
                sb.append(index++).append(name).append('=').append(ex.param(name));
            }
        }
        sb.append(key);
        return catalogue.keys.getAsJsonObject("kaola").has(String.valueOf(ex.param("appid"))) && md5(sb.toString()).equals(ex.param("sign"));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private JsonObject init(String deviceid) {
        if (deviceid == null || deviceid.isEmpty()) {
            return error("40000", "deviceid is required");
        }
        synchronized (store) {
            String openid = store.devices.get(deviceid);
            if (openid == null) {
                openid = UUID.randomUUID().toString().replace("-", "");
                store.devices.put(deviceid, openid);
                store.save();
            }
            return result(openid(openid));
        }
    }

    private JsonObject active(String deviceid) {
        synchronized (store) {
            String openid = deviceid == null ? null : store.devices.get(deviceid);
            return openid == null ? error("40400", "device not initialised") : result(openid(openid));
        }
    }

    private static JsonObject openid(String openid) {
        JsonObject o = new JsonObject();
        o.addProperty("openid", openid);
        return o;
    }

    private JsonObject categoryContents(Exchange ex) {
        String cid = ex.param("cid");
        List<JsonObject> albums = new ArrayList<>();
        for (JsonObject a : catalogue.list(catalogue.kaola, "albums")) {
            if (s(a, "categoryId").equals(cid)) {
                albums.add(albumItem(a));
            }
        }
        return result(paged(albums, ex.param("page"), ex.param("size"), "list"));
    }

    private JsonObject albumItem(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("cid", s(a, "cid"));
        o.addProperty("name", s(a, "name"));
        o.addProperty("img", Catalogue.coverUrl(Catalogue.KAOLA_HOST, s(a, "cid")));
        o.addProperty("description", s(a, "description"));
        o.addProperty("artist", s(a, "host"));
        o.addProperty("categoryId", s(a, "categoryId"));
        o.addProperty("type", "0");
        return o;
    }

    /** types "0" finds albums, "1" audios, anything else both; a match is on title, name, host or album. */
    private JsonObject search(Exchange ex) {
        String q = ex.param("q") == null ? "" : ex.param("q").trim().toLowerCase(Locale.ROOT);
        String types = ex.param("types") == null ? "" : ex.param("types");
        List<JsonObject> found = new ArrayList<>();
        if (!q.isEmpty() && !"1".equals(types)) {
            for (JsonObject a : catalogue.list(catalogue.kaola, "albums")) {
                if (matches(q, s(a, "name"), s(a, "host"))) {
                    JsonObject o = albumItem(a);
                    o.addProperty("albumId", s(a, "cid"));
                    o.addProperty("albumName", s(a, "name"));
                    o.addProperty("duration", 0);
                    o.addProperty("playUrl", "");
                    found.add(o);
                }
            }
        }
        if (!q.isEmpty() && !"0".equals(types)) {
            for (JsonObject a : catalogue.list(catalogue.kaola, "audios")) {
                JsonObject bean = catalogue.kaolaAudio(a);
                if (matches(q, s(bean, "title"), s(bean, "artist"), s(bean, "albumName"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("cid", s(bean, "aid"));
                    o.addProperty("name", s(bean, "title"));
                    o.addProperty("img", s(bean, "cover"));
                    o.addProperty("artist", s(bean, "artist"));
                    o.addProperty("albumName", s(bean, "albumName"));
                    o.addProperty("albumId", s(bean, "albumId"));
                    o.addProperty("duration", bean.get("duration").getAsInt());
                    o.addProperty("playUrl", s(bean, "playurl"));
                    o.addProperty("description", s(bean, "description"));
                    o.addProperty("categoryId", s(bean, "categoryId"));
                    o.addProperty("type", "1");
                    found.add(o);
                }
            }
        }
        return result(paged(found, ex.param("page"), ex.param("size"), "list"));
    }

    static boolean matches(String q, String... fields) {
        for (String f : fields) {
            if (f.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    /** Recommended or top albums, as audio beans whose aid is the album id. */
    private JsonObject albums(Exchange ex, String flag) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : catalogue.list(catalogue.kaola, "albums")) {
            if (a.has(flag) && a.get(flag).getAsBoolean()) {
                JsonObject o = new JsonObject();
                o.addProperty("aid", s(a, "cid"));
                o.addProperty("albumId", s(a, "cid"));
                o.addProperty("title", s(a, "name"));
                o.addProperty("albumName", s(a, "name"));
                o.addProperty("artist", s(a, "host"));
                o.addProperty("cover", Catalogue.coverUrl(Catalogue.KAOLA_HOST, s(a, "cid")));
                o.addProperty("description", s(a, "description"));
                o.addProperty("categoryId", s(a, "categoryId"));
                o.addProperty("from", "0");
                list.add(o);
            }
        }
        return result(paged(list, ex.param("pagenum"), ex.param("pagesize"), "dataList"));
    }

    private JsonObject audioList(Exchange ex) {
        String albumId = ex.param("aid");
        if (catalogue.find(catalogue.kaola, "albums", "cid", albumId) == null) {
            return error("40400", "no such album");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : catalogue.list(catalogue.kaola, "audios")) {
            if (s(a, "albumId").equals(albumId)) {
                list.add(catalogue.kaolaAudio(a));
            }
        }
        return result(paged(list, ex.param("page"), ex.param("size"), "list"));
    }

    private JsonObject audio(String aid) {
        JsonObject a = catalogue.find(catalogue.kaola, "audios", "aid", aid);
        return a == null ? error("40400", "no such audio") : result(catalogue.kaolaAudio(a));
    }

    private JsonObject radioPlaylist(String rid) {
        JsonObject radio = catalogue.find(catalogue.kaola, "radios", "rid", rid);
        if (radio == null) {
            return error("40400", "no such radio");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : radio.getAsJsonArray("albums")) {
            JsonObject a = catalogue.find(catalogue.kaola, "albums", "cid", e.getAsString());
            if (a != null) {
                JsonObject o = new JsonObject();
                o.addProperty("albumId", s(a, "cid"));
                o.addProperty("albumName", s(a, "name"));
                o.addProperty("cover", Catalogue.coverUrl(Catalogue.KAOLA_HOST, s(a, "cid")));
                o.addProperty("description", s(a, "description"));
                o.addProperty("categoryId", s(a, "categoryId"));
                list.add(o);
            }
        }
        JsonObject out = new JsonObject();
        out.add("result", list);
        return out;
    }

    /** The day's programmes of a broadcast, from its daily schedule, with times on that date. */
    private JsonObject programmes(String broadcastId, String date) {
        JsonObject b = catalogue.find(catalogue.kaola, "broadcasts", "id", broadcastId);
        if (b == null) {
            return error("40400", "no such broadcast");
        }
        Calendar day = Calendar.getInstance();
        if (date != null && !date.isEmpty()) {
            try {
                day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date));
            } catch (java.text.ParseException e) {
                return error("40000", "date must be yyyy-MM-dd");
            }
        }
        JsonArray list = new JsonArray();
        int n = 0;
        for (JsonElement e : b.getAsJsonArray("programs")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("programId", Integer.parseInt(s(b, "id")) * 100 + (++n));
            o.addProperty("title", s(p, "title"));
            o.addProperty("broadcastName", s(b, "name"));
            o.addProperty("backLiveUrl", Catalogue.mediaUrl(Catalogue.KAOLA_HOST, s(b, "file")));
            o.addProperty("beginTime", s(p, "begin"));
            o.addProperty("endTime", s(p, "end"));
            o.addProperty("startTime", at(day, s(p, "begin")));
            o.addProperty("finishTime", at(day, s(p, "end")) - 1);
            o.addProperty("broadcastImg", Catalogue.coverUrl(Catalogue.KAOLA_HOST, s(b, "id")));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("result", list);
        return out;
    }

    private static long at(Calendar day, String hhmm) {
        Calendar c = (Calendar) day.clone();
        String[] p = hhmm.split(":");
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]));
        return c.getTimeInMillis();
    }

    /** A page (counted from 1) of the items, with the next page's number or "" after the last. */
    private static JsonObject paged(List<JsonObject> items, String pageText, String sizeText, String listName) {
        int page = Math.max(1, parse(pageText, 1));
        int size = Math.max(1, parse(sizeText, 10));
        int from = Math.min(items.size(), (page - 1) * size);
        int to = Math.min(items.size(), from + size);
        JsonArray list = new JsonArray();
        for (JsonObject o : items.subList(from, to)) {
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add(listName, list);
        r.addProperty("total", items.size());
        r.addProperty("next", to < items.size() ? String.valueOf(page + 1) : "");
        return r;
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject result(JsonElement r) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", "0");
        o.add("result", r);
        return o;
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", message);
        return o;
    }
}
