package servers.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import servers.music.Catalogue;
import servers.net.Exchange;
import servers.net.HubServer;

/**
 * Stands in for the app's own backend (the i., map., audio. and im. carlink hosts, upload,
 * upgrade, the command-word host and the music app's user API): accounts and their info,
 * settings, quick addresses, eggs, radar, red packets, collections, play and search history,
 * interests, complaints, chat records, friend relations, command words, uploaded files and the
 * exception reports the app sends (api.service.example). It
 * speaks the app's signed protocol (see Envelope) and answers from what it has stored.
 */
public class Backend implements HubServer.Site {

    public static final String[] HOSTS = {"i.carlink.example", "map.carlink.example", "audio.carlink.example",
            "im.carlink.example", "upload.example", "upgrade.example", "im.example", "api.musicapp.example",
            "api.service.example"};

    /** Eggs within this many metres of a reported place are found. */
    static final double EGG_RADIUS = 500;

    private final Store store;
    private final PrivateKey key;
    private final Catalogue catalogue;
    private final Places places;
    private final JsonObject upgrade;
    private final List<JsonObject> redPackets = new ArrayList<>();
    private final File uploadDir;
    private final Gson gson = new Gson();

    public Backend(Store store, PrivateKey key, Catalogue catalogue, File dataDir, File workDir) throws Exception {
        this.store = store;
        this.key = key;
        this.catalogue = catalogue;
        this.places = new Places(dataDir);
        this.upgrade = Catalogue.readJson(new File(dataDir, "backend/upgrade.json")).getAsJsonObject();
        for (JsonElement e : Catalogue.readJson(new File(dataDir, "backend/redpackets.json")).getAsJsonArray()) {
            redPackets.add(e.getAsJsonObject());
        }
        for (JsonElement e : Catalogue.readJson(new File(dataDir, "backend/eggs.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            int id = o.get("id").getAsInt();
            if (store.egg(id) == null) {
                Store.Egg egg = new Store.Egg();
                egg.id = id;
                egg.virtual = true;
                egg.subtime = System.currentTimeMillis();
                for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                    if (!"id".equals(f.getKey())) {
                        egg.fields.put(f.getKey(), f.getValue().getAsString());
                    }
                }
                egg.play = playInfo(egg.fields.get("playid"), null);
                store.eggs.add(egg);
            }
        }
        this.uploadDir = new File(workDir, "uploads");
        uploadDir.mkdirs();
    }

    /** One signed request: its fields, the caller (if known) and where to put the answer. */
    private static class Call {
        Envelope env;
        Store.User user;
        Exchange ex;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        if ("GET".equals(ex.method)) {
            if (ex.path.startsWith("/files/")) {
                serveUpload(ex);
            } else {
                ex.notFound();
            }
            return;
        }
        Call c = new Call();
        c.ex = ex;
        try {
            c.env = Envelope.open(ex.params, key);
        } catch (Exception e) {
            JsonObject out = new JsonObject();
            out.addProperty("status", "1");
            out.addProperty("message", "bad signature: " + e.getMessage());
            ex.reply(out.toString());
            return;
        }
        synchronized (store) {
            c.user = caller(c.env);
            String answer = route(c, ex.path);
            if (answer == null) {
                ex.notFound();
                return;
            }
            ex.reply(answer);
            store.save();
        }
    }

    private Store.User caller(Envelope env) {
        Integer id = store.marks.get(env.get("MARK"));
        Store.User user = id == null ? null : store.userById(id);
        String jid = env.get("GUID");
        if (user != null && !jid.isEmpty() && !jid.startsWith("null")) {
            user.jid = jid;
        } else if (user == null) {
            user = store.userByJid(jid);
        }
        return user;
    }

    private String route(Call c, String path) throws Exception {
        if (path.endsWith("/interface/exception/add")) {
            return errorReport(c);
        }
        switch (path) {
            case "/user/register.json": return register(c);
            case "/user/login.json": return login(c);
            case "/user/check.json": return check(c);
            case "/user/alterPassword.json": return alterPassword(c);
            case "/user/logout.json": return logout(c);
            case "/userinfo/get.json": return userInfo(c);
            case "/userinfo/set.json": return setUserInfo(c);
            case "/usertease/add.json": return complaint(c);
            case "/setting/set.json": return setSetting(c);
            case "/setting/get.json": return getSettings(c);
            case "/useraddr/add.json": return setQuickAddress(c);
            case "/useraddr/get.json": return getQuickAddress(c);
            case "/gps/search/add.json": return addGpsSearch(c);
            case "/gps/search/get.json": return getGpsSearches(c);
            case "/gisapp/commitAppGeo.do": return commitPlace(c);
            case "/eggs/eggsapp/commitEggs.do": return commitEgg(c);
            case "/eggs/eggsapp/getPositionEgg.do": return hitEgg(c);
            case "/eggs/eggsapp/queryMyCommitEggs.do": return myEggs(c, false);
            case "/eggs/eggsapp/queryMyGettedEggsList.do": return myEggs(c, true);
            case "/eggs/eggsapp/getEggDetailInfo.do": return eggDetail(c);
            case "/eggs/eggsapp/delCommittedEgg.do": return deleteEgg(c);
            case "/eggs/eggsapp/delGettedEgg.do": return deleteHit(c);
            case "/redpacket/encrypt/repacket/accept.do": return acceptPacket(c);
            case "/redpacket/encrypt/repacket/get.do": return packetDetail(c);
            case "/redpacket/encrypt/redpacket/getAll.json": return packetList(c);
            case "/redpacket/encrypt/redpacket/remove.json": return removePacket(c);
            case "/userinterest/set.json": return setInterests(c);
            case "/userinterest/get.json": return getInterests(c);
            case "/userinterest/getscore.json": return interestScores(c);
            case "/playcollection/add.json": return addAudio(c, true);
            case "/playcollection/addbatch.json": return addAudios(c, true);
            case "/playcollection/remove.json": return removeAudio(c, true);
            case "/playcollection/check.json": return checkCollected(c);
            case "/playcollection/get.json": return listAudios(c, true);
            case "/playhistory/add.json": return addAudio(c, false);
            case "/playhistory/addbatch.json": return addAudios(c, false);
            case "/playhistory/get.json": return listAudios(c, false);
            case "/playhistory/remove.do": return removeAudio(c, false);
            case "/playhistory/delAll.do": return clearHistory(c);
            case "/usersearch/add.json": return addSearch(c);
            case "/usersearch/remove.json": return clearSearches(c);
            case "/usersearch/removeone.json": return removeSearch(c);
            case "/api/interface/user/getUserHistorySearch": return getSearches(c);
            case "/api/interface/user/addUserShareBatch": return addShares(c);
            case "/musicapp/getNearbyUsers.do": return nearbyUsers(c);
            case "/musicapp/getMyMusicradarList.do": return myRadar(c);
            case "/musicapp/deleteMyradar.do": return deleteRadar(c);
            case "/encrypt/appversion/check.json": return checkVersion(c);
            case "/uploader/upload.do": return upload(c);
            case "/cmdword/add.json": return addCommand(c);
            case "/imChatRecord/add.json": return addChatRecord(c);
            case "/imChatRecord/query.json": return queryChatRecords(c);
            case "/imChatRecord/delete.do": return deleteChatRecords(c);
            case "/relations/send.json": return relation(c, "0");
            case "/relations/accept.json": return relation(c, "1");
            case "/relations/refuse.json": return relation(c, "2");
            case "/relations/get.json": return getRelations(c);
            case "/contactNode/save.json": return saveContacts(c);
            default: return null;
        }
    }

    // ---- accounts ----

    private String register(Call c) throws Exception {
        String account = c.env.get("ACCOUNT");
        if (account.isEmpty() || c.env.get("PASSWORD").isEmpty()) {
            return c.env.answer("1", "account and password are required", null);
        }
        if (store.userByAccount(account) != null) {
            return c.env.answer("1", "account already registered", null);
        }
        Store.User u = new Store.User();
        u.id = store.newId();
        u.account = account;
        u.password = c.env.get("PASSWORD");
        u.info.put("USERNAME", c.env.get("USERNAME"));
        for (String k : new String[]{"APPVERSION", "OSVERSION", "PLATFORM", "SETTYPE", "SCREENSIZE", "IP"}) {
            u.info.put(k, c.env.get(k));
        }
        store.users.add(u);
        return c.env.answer("0", "ok", null);
    }

    private String login(Call c) throws Exception {
        Store.User u = store.userByAccount(c.env.get("ACCOUNT"));
        if (u == null || !u.password.equals(c.env.get("PASSWORD"))) {
            return c.env.answer("1", "wrong account or password", null);
        }
        String mark = UUID.randomUUID().toString().replace("-", "");
        store.marks.put(mark, u.id);
        JsonObject data = new JsonObject();
        data.addProperty("mark", mark);
        data.addProperty("userid", String.valueOf(u.id));
        return c.env.answer("0", "ok", data);
    }

    private String check(Call c) throws Exception {
        boolean known = store.userByAccount(c.env.get("ACCOUNT")) != null;
        return c.env.answer(known ? "1" : "0", known ? "registered" : "not registered", null);
    }

    private String alterPassword(Call c) throws Exception {
        Store.User u = store.userByAccount(c.env.get("ACCOUNT"));
        if (u == null || c.env.get("NEWPASSWORD").isEmpty()) {
            return c.env.answer("1", "no such account", null);
        }
        u.password = c.env.get("NEWPASSWORD");
        store.marks.values().removeIf(id -> id == u.id);
        return c.env.answer("0", "ok", null);
    }

    private String logout(Call c) throws Exception {
        store.marks.remove(c.env.get("MARK"));
        if (c.user != null) {
            store.marks.values().removeIf(id -> id == c.user.id);
        }
        return c.env.answer("0", "ok", new JsonObject());
    }

    private String userInfo(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Map<String, String> i = c.user.info;
        JsonObject d = new JsonObject();
        d.addProperty("USERID", String.valueOf(c.user.id));
        d.addProperty("ACCOUNT", c.user.account);
        d.addProperty("APPID", c.env.get("APPID"));
        for (String k : new String[]{"USERNAME", "GENDER", "COUNTRY", "PROVINE", "CITY", "ADDRESS", "BIRTHDAY", "IMGURL", "CROWD"}) {
            d.addProperty(k, value(i, k));
        }
        d.addProperty("PROVINENAME", places.provinceName(value(i, "PROVINE")));
        d.addProperty("CITYNAME", places.cityName(value(i, "CITY")));
        // the car page sends the brand as CARMODEL and the model as CARTRIM
        d.addProperty("BRANDID", value(i, "CARMODEL"));
        d.addProperty("BRANDNAME", places.brandName(value(i, "CARMODEL")));
        d.addProperty("MODELID", value(i, "CARTRIM"));
        d.addProperty("MODELNAME", places.modelName(value(i, "CARMODEL"), value(i, "CARTRIM")));
        d.addProperty("TRIMID", value(i, "CARTRIM"));
        return c.env.answer("0", "ok", d);
    }

    private String setUserInfo(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        for (String k : new String[]{"USERNAME", "GENDER", "COUNTRY", "PROVINE", "CITY", "ADDRESS", "CARMODEL", "CARTRIM", "BIRTHDAY", "IMGURL", "CROWD"}) {
            if (c.env.fields.containsKey(k)) {
                c.user.info.put(k, c.env.get(k));
            }
        }
        return c.env.answer("0", "ok", null);
    }

    private String complaint(Call c) throws Exception {
        if (c.env.get("CONTENT").trim().isEmpty()) {
            return c.env.answer("1", "empty content", null);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("CONTENT", c.env.get("CONTENT"));
        row.put("time", now());
        if (c.user != null) {
            c.user.complaints.add(row);
        } else {
            row.put("GUID", c.env.get("GUID"));
            store.commands.add(row);
        }
        return c.env.answer("0", "ok", null);
    }

    // ---- settings and quick addresses ----

    private String setSetting(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        String name = c.env.get("settingName");
        if (name.isEmpty()) {
            return c.env.answer("1", "settingName is required", null);
        }
        c.user.settings.put(name, c.env.get("settingValue"));
        return c.env.answer("0", "ok", null);
    }

    private String getSettings(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        String only = c.env.get("settingName");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> e : c.user.settings.entrySet()) {
            if (only.isEmpty() || only.equals(e.getKey())) {
                JsonObject o = new JsonObject();
                o.addProperty("settingName", e.getKey());
                o.addProperty("settingValue", e.getValue());
                list.add(o);
            }
        }
        return c.env.answer("0", "ok", list);
    }

    private String setQuickAddress(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        String prefix;
        if ("家".equals(c.env.get("type"))) {
            prefix = "home";
        } else if ("公司".equals(c.env.get("type"))) {
            prefix = "company";
        } else {
            return c.env.answer("1", "type must be 家 or 公司", null);
        }
        c.user.quickAddress.put(prefix + "Addr", c.env.get("addr"));
        c.user.quickAddress.put(prefix + "Latitude", c.env.get("latitude"));
        c.user.quickAddress.put(prefix + "Longitude", c.env.get("longitude"));
        return c.env.answer("0", "ok", null);
    }

    private String getQuickAddress(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        JsonObject d = new JsonObject();
        for (String p : new String[]{"home", "company"}) {
            for (String k : new String[]{"Addr", "Latitude", "Longitude"}) {
                d.addProperty(p + k, value(c.user.quickAddress, p + k));
            }
        }
        return c.env.answer("0", "ok", d);
    }

    private String addGpsSearch(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("search", c.env.get("search"));
        row.put("longtitude", c.env.get("longtitude"));
        row.put("latitude", c.env.get("latitude"));
        row.put("optime", now());
        c.user.gpsSearches.add(0, row);
        return c.env.answer("0", "ok", null);
    }

    private String getGpsSearches(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        return c.env.answer("0", "ok", gson.toJsonTree(c.user.gpsSearches));
    }

    // ---- places, eggs and red packets ----

    private String commitPlace(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        double lat = number(c.env.get("latitude"));
        double lng = number(c.env.get("longtitude"));
        c.user.place.put("latitude", c.env.get("latitude"));
        c.user.place.put("longitude", c.env.get("longtitude"));
        c.user.place.put("cityname", c.env.get("cityname"));
        c.user.place.put("fulladdress", c.env.get("fulladdress"));
        c.user.place.put("time", String.valueOf(System.currentTimeMillis()));
        JsonArray messages = new JsonArray();
        for (JsonObject p : redPackets) {
            int pocketId = p.get("id").getAsInt();
            if (accepted(c.user.id, pocketId) || Places.distance(lat, lng, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()) > p.get("radius").getAsDouble()) {
                continue;
            }
            messages.add(message(String.valueOf(pocketId), "2", p.get("latitude").getAsString(), p.get("longitude").getAsString(), p.get("radius").getAsString(), p));
        }
        for (Store.Egg egg : store.eggs) {
            if (egg.userid == c.user.id || hitBy(c.user.id, egg.id) != null) {
                continue;
            }
            if (Places.distance(lat, lng, number(egg.fields.get("latitude")), number(egg.fields.get("longtitude"))) > EGG_RADIUS) {
                continue;
            }
            messages.add(message(String.valueOf(egg.id), egg.virtual ? "3" : "1", egg.fields.get("latitude"), egg.fields.get("longtitude"), String.valueOf((int) EGG_RADIUS), null));
        }
        JsonObject d = new JsonObject();
        d.add("userMsgList", messages);
        return c.env.answer("0", "ok", d);
    }

    private JsonObject message(String id, String type, String lat, String lng, String radius, JsonObject packet) {
        JsonObject m = new JsonObject();
        m.addProperty("messageid", id);
        m.addProperty("id", id);
        m.addProperty("type", type);
        m.addProperty("latitude", lat);
        m.addProperty("longtitude", lng);
        m.addProperty("radius", radius);
        m.addProperty("count", "1");
        m.addProperty("optime", now());
        m.addProperty("subtime", now());
        if (packet != null) {
            m.addProperty("cityname", packet.get("cityname").getAsString());
        }
        return m;
    }

    private String commitEgg(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        if (c.env.get("playid").isEmpty() || c.env.get("latitude").isEmpty() || c.env.get("longtitude").isEmpty()) {
            return c.env.answer("1", "playid and place are required", null);
        }
        Store.Egg egg = new Store.Egg();
        egg.id = store.newId();
        egg.userid = c.user.id;
        egg.subtime = System.currentTimeMillis();
        for (String k : new String[]{"status", "longtitude", "latitude", "playid", "playtype", "cateid", "useraudiourl", "count", "cityname", "useraudiostatus", "fulladdress"}) {
            egg.fields.put(k, c.env.get(k));
        }
        egg.fields.put("ip", c.ex.remoteAddress);
        egg.play = playInfo(c.env.get("playid"), c.user);
        store.eggs.add(egg);
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(egg.id));
        return c.env.answer("0", "ok", d);
    }

    private String hitEgg(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Store.Egg egg = store.egg(intValue(c.env.get("eggid")));
        if (egg == null || egg.userid == c.user.id) {
            return c.env.answer("1", "no such egg", null);
        }
        Store.Hit hit = hitBy(c.user.id, egg.id);
        if (hit == null) {
            hit = new Store.Hit();
            hit.id = store.newId();
            hit.eggid = egg.id;
            hit.userid = c.user.id;
            hit.time = System.currentTimeMillis();
            hit.cityname = c.env.get("cityname");
            hit.fulladdress = c.env.get("fulladdress");
            hit.longtitude = c.env.get("longtitude");
            hit.latitude = c.env.get("latitude");
            store.hits.add(hit);
        }
        return c.env.answer("0", "ok", eggEntry(egg, hit, store.userById(egg.userid)));
    }

    private String myEggs(Call c, boolean hits) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        List<JsonObject> rows = new ArrayList<>();
        if (hits) {
            for (Store.Hit h : store.hits) {
                Store.Egg egg = store.egg(h.eggid);
                if (h.userid == c.user.id && egg != null) {
                    rows.add(eggEntry(egg, h, store.userById(egg.userid)));
                }
            }
        } else {
            for (Store.Egg egg : store.eggs) {
                if (egg.userid == c.user.id) {
                    rows.add(eggEntry(egg, null, c.user));
                }
            }
        }
        Collections.reverse(rows);
        return c.env.answer("0", "ok", page(rows, c.env.get("pagenum"), c.env.get("pagesize"), 1));
    }

    private String eggDetail(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Store.Egg egg = store.egg(intValue(c.env.get("eggid")));
        if (egg == null) {
            return c.env.answer("1", "no such egg", null);
        }
        Store.Hit hit = "1".equals(c.env.get("eggtype")) ? hitBy(c.user.id, egg.id) : null;
        if ("1".equals(c.env.get("eggtype")) ? hit == null : egg.userid != c.user.id) {
            return c.env.answer("1", "not your egg", null);
        }
        return c.env.answer("0", "ok", eggEntry(egg, hit, store.userById(egg.userid)));
    }

    private String deleteEgg(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Store.Egg egg = store.egg(intValue(c.env.get("id")));
        if (egg == null || egg.userid != c.user.id) {
            return c.env.answer("1", "no such egg", null);
        }
        store.eggs.remove(egg);
        store.hits.removeIf(h -> h.eggid == egg.id);
        return c.env.answer("0", "ok", null);
    }

    private String deleteHit(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        int eggid = intValue(c.env.get("eggid"));
        boolean removed = store.hits.removeIf(h -> h.userid == c.user.id && h.eggid == eggid);
        return removed ? c.env.answer("0", "ok", null) : c.env.answer("1", "no such egg", null);
    }

    /** An egg as the lists and details read it: eggplayinfo, egginfo and the owner's UserInfoDTO. */
    private JsonObject eggEntry(Store.Egg egg, Store.Hit hit, Store.User owner) {
        JsonObject play = new JsonObject();
        for (Map.Entry<String, String> e : egg.play.entrySet()) {
            play.addProperty(e.getKey(), e.getValue());
        }
        play.addProperty("ID", String.valueOf(egg.id));
        play.addProperty("OPUSER", String.valueOf(egg.userid));
        play.addProperty("OPTIME", format(egg.subtime));
        play.addProperty("PLAYCOUNT", String.valueOf(hitCount(egg.id)));
        play.addProperty("COLLECTCOUNT", String.valueOf(collectCount(egg.play.get("PLAYID"))));
        play.addProperty("SHARECOUNT", "0");
        JsonObject info = new JsonObject();
        for (Map.Entry<String, String> e : egg.fields.entrySet()) {
            info.addProperty(e.getKey(), e.getValue());
        }
        for (String k : new String[]{"status", "longtitude", "latitude", "playid", "playtype", "cateid", "useraudiourl", "count", "cityname", "useraudiostatus", "fulladdress", "ip"}) {
            if (!info.has(k)) {
                info.addProperty(k, "");
            }
        }
        info.addProperty("id", String.valueOf(egg.id));
        info.addProperty("userid", String.valueOf(egg.userid));
        info.addProperty("appid", "");
        info.addProperty("opuser", String.valueOf(hit != null ? hit.userid : egg.userid));
        info.addProperty("subtime", format(egg.subtime));
        info.addProperty("optime", format(hit != null ? hit.time : egg.subtime));
        if (hit != null) {
            info.addProperty("fulladdress", hit.fulladdress.isEmpty() ? info.get("fulladdress").getAsString() : hit.fulladdress);
        }
        JsonObject entry = new JsonObject();
        entry.add("eggplayinfo", play);
        entry.add("egginfo", info);
        JsonObject who = new JsonObject();
        who.addProperty("userid", String.valueOf(egg.userid));
        who.addProperty("account", owner != null ? owner.account : "");
        who.addProperty("username", owner != null ? value(owner.info, "USERNAME") : value(egg.fields, "username"));
        who.addProperty("gender", owner != null ? value(owner.info, "GENDER") : "");
        who.addProperty("imgurl", owner != null ? value(owner.info, "IMGURL") : "");
        entry.add("UserInfoDTO", who);
        return entry;
    }

    /** The audio's details, from the music catalogue or else from what the user played or collected. */
    private Map<String, String> playInfo(String playid, Store.User user) {
        Map<String, String> p = catalogue.playInfo(playid);
        if (p == null && user != null) {
            for (List<Map<String, String>> rows : List.of(user.history, user.collections)) {
                for (Map<String, String> r : rows) {
                    if (playid.equals(r.get("PLAYID"))) {
                        p = new LinkedHashMap<>();
                        p.put("PLAYID", playid);
                        p.put("TITLE", value(r, "TITLE"));
                        p.put("PLAYURL", value(r, "PLAYURL"));
                        p.put("ANCHOR", value(r, "ANCHOR"));
                        p.put("ALBUMNAME", value(r, "ALBUMNAME"));
                        p.put("ICONURL", value(r, "ICONURL"));
                        p.put("AUDIOTIME", value(r, "AUDIOTIME"));
                        p.put("DESCRIPTION", value(r, "DESCRIPTIONS"));
                        p.put("AUDIOFROM", value(r, "AUDIO_FROM"));
                        p.put("PLAYCATEID", value(r, "PLAYCATEID"));
                        break;
                    }
                }
                if (p != null) {
                    break;
                }
            }
        }
        if (p == null) {
            p = new LinkedHashMap<>();
            p.put("PLAYID", playid == null ? "" : playid);
            for (String k : new String[]{"TITLE", "PLAYURL", "ANCHOR", "ALBUMNAME", "ICONURL", "AUDIOTIME", "DESCRIPTION", "AUDIOFROM", "PLAYCATEID"}) {
                p.put(k, "");
            }
        }
        return p;
    }

    private Store.Hit hitBy(int userid, int eggid) {
        for (Store.Hit h : store.hits) {
            if (h.userid == userid && h.eggid == eggid) {
                return h;
            }
        }
        return null;
    }

    private int hitCount(int eggid) {
        int n = 0;
        for (Store.Hit h : store.hits) {
            if (h.eggid == eggid) {
                n++;
            }
        }
        return n;
    }

    private int collectCount(String playid) {
        int n = 0;
        for (Store.User u : store.users) {
            for (Map<String, String> r : u.collections) {
                if (r.get("PLAYID") != null && r.get("PLAYID").equals(playid)) {
                    n++;
                }
            }
        }
        return n;
    }

    private boolean accepted(int userid, int pocketId) {
        for (Store.Packet p : store.packets) {
            if (p.userid == userid && p.pocketId == pocketId) {
                return true;
            }
        }
        return false;
    }

    private JsonObject pocket(int pocketId) {
        for (JsonObject p : redPackets) {
            if (p.get("id").getAsInt() == pocketId) {
                return p;
            }
        }
        return null;
    }

    private String acceptPacket(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        int pocketId = intValue(c.env.get("redpacketId"));
        JsonObject pocket = pocket(pocketId);
        if (pocket == null) {
            return c.env.answer("1", "no such red packet", null);
        }
        if (accepted(c.user.id, pocketId)) {
            return c.env.answer("1", "already accepted", null);
        }
        Store.Packet got = new Store.Packet();
        got.id = store.newId();
        got.pocketId = pocketId;
        got.userid = c.user.id;
        got.ip = c.ex.remoteAddress;
        got.time = System.currentTimeMillis();
        got.status = pocket.get("pocketValueType").getAsString();
        store.packets.add(got);
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(pocketId));
        return c.env.answer("0", "ok", d);
    }

    /** The caller's taken packet named by redpacketId: the red packet's id (as the app sends it) or the record's. */
    private Store.Packet packet(Call c) {
        int id = intValue(c.env.get("redpacketId"));
        for (Store.Packet p : store.packets) {
            if ((p.pocketId == id || p.id == id) && p.userid == c.user.id) {
                return p;
            }
        }
        return null;
    }

    private String packetDetail(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Store.Packet got = packet(c);
        if (got == null) {
            return c.env.answer("1", "no such red packet", null);
        }
        JsonObject pocket = pocket(got.pocketId);
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(got.id));
        d.addProperty("status", got.status);
        d.addProperty("pocketTimeType", pocket.get("pocketTimeType").getAsString());
        d.addProperty("usefulDay", pocket.get("usefulDay").getAsString());
        d.addProperty("description", pocket.get("description").getAsString());
        d.addProperty("pocketCityType", pocket.get("pocketCityType").getAsString());
        d.addProperty("pocketValueType", pocket.get("pocketValueType").getAsInt());
        d.addProperty("pocketValue", pocket.get("pocketValue").getAsInt());
        d.addProperty("getTime", format(got.time));
        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(got.time);
        until.add(Calendar.DAY_OF_MONTH, pocket.get("usefulDay").getAsInt());
        d.addProperty("limitDay", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(until.getTime()));
        d.addProperty("createTime", pocket.get("createTime").getAsString());
        JsonArray list = new JsonArray();
        list.add(d);
        return c.env.answer("0", "ok", list);
    }

    private String packetList(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        JsonArray list = new JsonArray();
        for (int i = store.packets.size() - 1; i >= 0; i--) {
            Store.Packet p = store.packets.get(i);
            if (p.userid != c.user.id) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(p.id));
            o.addProperty("ip", p.ip);
            o.addProperty("phone", c.user.account);
            o.addProperty("pocketId", String.valueOf(p.pocketId));
            o.addProperty("status", p.status);
            o.addProperty("uptime", format(p.time));
            o.addProperty("userid", String.valueOf(c.user.id));
            o.addProperty("username", value(c.user.info, "USERNAME"));
            list.add(o);
        }
        return c.env.answer("0", "ok", list);
    }

    private String removePacket(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Store.Packet got = packet(c);
        if (got == null) {
            return c.env.answer("1", "no such red packet", null);
        }
        store.packets.remove(got);
        return c.env.answer("0", "ok", null);
    }

    // ---- radar ----

    private String nearbyUsers(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        double lat = number(c.env.get("latitude"));
        double lng = number(c.env.get("longtitude"));
        double radius = number(c.env.get("Radius"));
        long seconds = (long) number(c.env.get("seconds"));
        int count = Math.max(1, intValue(c.env.get("selectedcount")));
        long now = System.currentTimeMillis();
        c.user.place.put("latitude", c.env.get("latitude"));
        c.user.place.put("longitude", c.env.get("longtitude"));
        c.user.place.put("time", String.valueOf(now));
        List<Store.User> near = new ArrayList<>();
        for (Store.User u : store.users) {
            if (u.id == c.user.id || u.place.get("time") == null) {
                continue;
            }
            double d = Places.distance(lat, lng, number(u.place.get("latitude")), number(u.place.get("longitude")));
            if (d <= radius && now - Long.parseLong(u.place.get("time")) <= seconds * 1000) {
                near.add(u);
            }
        }
        near.sort((a, b) -> Double.compare(distanceTo(a, lat, lng), distanceTo(b, lat, lng)));
        JsonObject d = new JsonObject();
        JsonArray found = new JsonArray();
        for (int i = 0; i < near.size() && i < count; i++) {
            JsonObject o = new JsonObject();
            o.add("userInfoDTO", radarUser(near.get(i)));
            o.addProperty("displaycount", String.valueOf(near.get(i).history.size()));
            o.addProperty("distance", String.valueOf(Math.round(distanceTo(near.get(i), lat, lng))));
            found.add(o);
        }
        if (!near.isEmpty()) {
            Store.User best = near.get(0);
            JsonObject rec = new JsonObject();
            rec.add("userInfoDTO", radarUser(best));
            rec.addProperty("displaycount", String.valueOf(best.history.size()));
            rec.addProperty("distance", String.valueOf(Math.round(distanceTo(best, lat, lng))));
            JsonArray playlist = new JsonArray();
            for (Map<String, String> r : best.history) {
                JsonObject a = new JsonObject();
                a.addProperty("ALBUMNAME", value(r, "ALBUMNAME"));
                a.addProperty("ANCHOR", value(r, "ANCHOR"));
                a.addProperty("AUDIOFROM", value(r, "AUDIO_FROM"));
                a.addProperty("AUDIOTIME", String.valueOf(intValue(r.get("AUDIOTIME"))));
                a.addProperty("DESCRIPTIONS", value(r, "DESCRIPTIONS"));
                a.addProperty("ICONURL", value(r, "ICONURL"));
                a.addProperty("PLAYCATEID", value(r, "PLAYCATEID"));
                a.addProperty("PLAYID", value(r, "PLAYID"));
                a.addProperty("PLAYTIME", String.valueOf(intValue(r.get("PLAYTIME"))));
                a.addProperty("PLAYURL", value(r, "PLAYURL"));
                a.addProperty("TITLE", value(r, "TITLE"));
                playlist.add(a);
            }
            rec.add("playlist", playlist);
            d.add("recomenduser", rec);
            Store.Radar radar = new Store.Radar();
            radar.id = store.newId();
            radar.userid = c.user.id;
            radar.recommenduserid = best.id;
            radar.time = now;
            store.radars.add(radar);
        }
        d.add("searchuserlist", found);
        return c.env.answer("0", "ok", d);
    }

    private static double distanceTo(Store.User u, double lat, double lng) {
        return Places.distance(lat, lng, number(u.place.get("latitude")), number(u.place.get("longitude")));
    }

    private JsonObject radarUser(Store.User u) {
        JsonObject o = new JsonObject();
        Map<String, String> i = u.info;
        o.addProperty("userid", String.valueOf(u.id));
        o.addProperty("account", u.account);
        o.addProperty("gender", value(i, "GENDER"));
        o.addProperty("crwod", value(i, "CROWD"));
        o.addProperty("country", value(i, "COUNTRY"));
        o.addProperty("provine", value(i, "PROVINE"));
        o.addProperty("provineName", places.provinceName(value(i, "PROVINE")));
        o.addProperty("city", value(i, "CITY"));
        o.addProperty("cityName", places.cityName(value(i, "CITY")));
        o.addProperty("address", value(i, "ADDRESS"));
        o.addProperty("birthday", value(i, "BIRTHDAY"));
        o.addProperty("brandid", value(i, "CARMODEL"));
        o.addProperty("brandName", places.brandName(value(i, "CARMODEL")));
        o.addProperty("modelid", value(i, "CARTRIM"));
        o.addProperty("modelName", places.modelName(value(i, "CARMODEL"), value(i, "CARTRIM")));
        o.addProperty("imgUrl", value(i, "IMGURL"));
        o.addProperty("trimid", value(i, "CARTRIM"));
        o.addProperty("appid", "");
        o.addProperty("username", value(i, "USERNAME"));
        return o;
    }

    private String myRadar(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Radar r : store.radars) {
            if (r.userid != c.user.id) {
                continue;
            }
            Store.User other = store.userById(r.recommenduserid);
            JsonObject o = new JsonObject();
            o.addProperty("appid", "");
            o.addProperty("formattime", format(r.time));
            o.addProperty("id", String.valueOf(r.id));
            o.add("optime", dateObject(r.time));
            o.addProperty("phone", other != null ? other.account : "");
            o.addProperty("recommendusergender", other != null ? value(other.info, "GENDER") : "");
            o.addProperty("recommenduserid", String.valueOf(r.recommenduserid));
            o.addProperty("recommendusername", other != null ? value(other.info, "USERNAME") : "");
            o.addProperty("recommenduserurl", other != null ? value(other.info, "IMGURL") : "");
            o.addProperty("status", "0");
            o.addProperty("usergender", value(c.user.info, "GENDER"));
            o.addProperty("userid", String.valueOf(c.user.id));
            o.addProperty("username", value(c.user.info, "USERNAME"));
            rows.add(o);
        }
        Collections.reverse(rows);
        return c.env.answer("0", "ok", page(rows, c.env.get("pagenum"), c.env.get("pagesize"), 1));
    }

    private String deleteRadar(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        int id = intValue(c.env.get("id"));
        boolean removed = store.radars.removeIf(r -> r.id == id && r.userid == c.user.id);
        return removed ? c.env.answer("0", "ok", null) : c.env.answer("1", "no such record", null);
    }

    /** A time the way a serialised java.util.Date reads. */
    private static JsonObject dateObject(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        JsonObject o = new JsonObject();
        o.addProperty("date", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        o.addProperty("day", String.valueOf(cal.get(Calendar.DAY_OF_WEEK) - 1));
        o.addProperty("hours", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        o.addProperty("minutes", String.valueOf(cal.get(Calendar.MINUTE)));
        o.addProperty("month", String.valueOf(cal.get(Calendar.MONTH)));
        o.addProperty("nanos", "0");
        o.addProperty("seconds", String.valueOf(cal.get(Calendar.SECOND)));
        o.addProperty("time", String.valueOf(time));
        o.addProperty("timezoneOffset", String.valueOf(-cal.get(Calendar.ZONE_OFFSET) / 60000));
        o.addProperty("year", String.valueOf(cal.get(Calendar.YEAR) - 1900));
        return o;
    }

    // ---- music: interests, collections, history, searches, shares ----

    private String setInterests(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        c.user.interests.clear();
        for (String s : c.env.get("INTEREST").split(",")) {
            if (!s.trim().isEmpty() && !c.user.interests.contains(s.trim())) {
                c.user.interests.add(s.trim());
            }
        }
        return c.env.answer("0", "ok", null);
    }

    private String getInterests(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        JsonArray list = new JsonArray();
        for (String s : c.user.interests) {
            JsonObject o = new JsonObject();
            o.addProperty("INTEREST", s);
            list.add(o);
        }
        return c.env.answer("0", "ok", list);
    }

    /** Each chosen interest scores 10, and each played or collected audio adds 1 to its category. */
    private String interestScores(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (String s : c.user.interests) {
            scores.merge(s, 10, Integer::sum);
        }
        for (List<Map<String, String>> rows : List.of(c.user.history, c.user.collections)) {
            for (Map<String, String> r : rows) {
                String cate = value(r, "PLAYCATEID");
                if (!cate.isEmpty()) {
                    scores.merge(cate, 1, Integer::sum);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : scores.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("CATEID", e.getKey());
            o.addProperty("SCORE", String.valueOf(e.getValue()));
            list.add(o);
        }
        return c.env.answer("0", "ok", list);
    }

    private static final String[] AUDIO_KEYS = {"PLAYID", "TITLE", "PLAYURL", "ANCHOR", "ALBUMNAME", "ICONURL", "PLAYTIME",
            "DESCRIPTIONS", "AUDIO_FROM", "PLAYCATEID", "AUDIOTIME", "SHAREURL", "PLATFORM"};

    private static Map<String, String> audioRow(Map<String, String> from) {
        Map<String, String> row = new LinkedHashMap<>();
        for (String k : AUDIO_KEYS) {
            String v = from.get(k);
            row.put(k, v == null ? "" : v);
        }
        row.put("OPTIME", now());
        return row;
    }

    private static void putAudio(List<Map<String, String>> rows, Map<String, String> row) {
        rows.removeIf(r -> row.get("PLAYID").equals(r.get("PLAYID")));
        rows.add(0, row);
    }

    private String addAudio(Call c, boolean collection) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        if (c.env.get("PLAYID").isEmpty()) {
            return c.env.answer("1", "PLAYID is required", null);
        }
        putAudio(collection ? c.user.collections : c.user.history, audioRow(c.env.fields));
        return c.env.answer("0", "ok", null);
    }

    private String addAudios(Call c, boolean collection) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        List<Map<String, String>> batch = gson.fromJson(c.env.get("query"), new TypeToken<List<Map<String, String>>>() {
        }.getType());
        if (batch == null) {
            return c.env.answer("1", "query is required", null);
        }
        for (Map<String, String> r : batch) {
            if (r.get("PLAYID") != null && !r.get("PLAYID").isEmpty()) {
                putAudio(collection ? c.user.collections : c.user.history, audioRow(r));
            }
        }
        return c.env.answer("0", "ok", null);
    }

    private String removeAudio(Call c, boolean collection) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        String playid = c.env.get("PLAYID");
        boolean removed = (collection ? c.user.collections : c.user.history).removeIf(r -> playid.equals(r.get("PLAYID")));
        return removed ? c.env.answer("0", "ok", null) : c.env.answer("1", "not found", null);
    }

    private String checkCollected(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        String playid = c.env.get("PLAYID");
        for (Map<String, String> r : c.user.collections) {
            if (playid.equals(r.get("PLAYID"))) {
                return c.env.answer("1", "collected", null);
            }
        }
        return c.env.answer("0", "not collected", null);
    }

    private String listAudios(Call c, boolean collection) throws Exception {
        Store.User whose = c.user;
        if (collection && c.env.fields.containsKey("friendPhone") && !c.env.get("friendPhone").isEmpty()) {
            whose = store.userByAccount(phone(c.env.get("friendPhone")));
            if (whose == null) {
                return c.env.answer("1", "no such user", null);
            }
        }
        if (whose == null) {
            return notLoggedIn(c);
        }
        List<JsonObject> rows = new ArrayList<>();
        String sources = c.env.get("SOURCEFROM");
        for (Map<String, String> r : collection ? whose.collections : whose.history) {
            String from = value(r, "AUDIO_FROM");
            boolean broadcast = "2".equals(from);
            if (!collection && (sources.isEmpty() ? broadcast : !List.of(sources.split(",")).contains(from))) {
                continue;
            }
            rows.add(gson.toJsonTree(r).getAsJsonObject());
        }
        return c.env.answer("0", "ok", page(rows, c.env.get("PAGE"), c.env.get("ROWS"), 1));
    }

    private String clearHistory(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        c.user.history.clear();
        return c.env.answer("0", "ok", null);
    }

    private String addSearch(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        String key = c.env.getAnyCase("SEARCHKEY").trim();
        if (key.isEmpty()) {
            return c.env.answer("1", "SEARCHKEY is required", null);
        }
        c.user.searches.remove(key);
        c.user.searches.add(0, key);
        return c.env.answer("0", "ok", null);
    }

    private String removeSearch(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        boolean removed = c.user.searches.remove(c.env.getAnyCase("SEARCHKEY").trim());
        return removed ? c.env.answer("0", "ok", null) : c.env.answer("1", "not found", null);
    }

    private String clearSearches(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        c.user.searches.clear();
        return c.env.answer("0", "ok", null);
    }

    private String getSearches(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        JsonArray list = new JsonArray();
        for (String s : c.user.searches) {
            JsonObject o = new JsonObject();
            o.addProperty("SEARCHKEY", s);
            list.add(o);
        }
        return c.env.answer("0", "ok", list);
    }

    private String addShares(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        List<Map<String, String>> batch = gson.fromJson(c.env.get("query"), new TypeToken<List<Map<String, String>>>() {
        }.getType());
        if (batch == null) {
            return c.env.answer("1", "query is required", null);
        }
        for (Map<String, String> r : batch) {
            c.user.shares.add(0, audioRow(r));
        }
        return c.env.answer("0", "ok", null);
    }

    // ---- version, uploads, command words ----

    private String checkVersion(Call c) throws Exception {
        JsonElement latest = upgrade.get(c.env.get("appType"));
        if (latest == null) {
            return c.env.answer("2", "unknown appType", null);
        }
        JsonObject v = latest.getAsJsonObject();
        if (compareVersions(v.get("version").getAsString(), c.env.get("currVersion")) > 0) {
            return c.env.answer("1", "new version", v);
        }
        return c.env.answer("0", "up to date", null);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? intValue(x[i]) : 0;
            int q = i < y.length ? intValue(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private String upload(Call c) throws Exception {
        if (c.ex.files.isEmpty()) {
            return c.env.answer("1", "no file", null);
        }
        JsonArray list = new JsonArray();
        for (Exchange.Part part : c.ex.files.values()) {
            Store.Upload up = new Store.Upload();
            up.id = store.newId();
            up.userid = c.user != null ? c.user.id : 0;
            up.name = part.fileName;
            up.type = part.contentType == null ? "" : part.contentType;
            up.appType = c.env.get("appType");
            up.size = part.data.length;
            up.time = System.currentTimeMillis();
            File f = new File(uploadDir, String.valueOf(up.id));
            Files.write(f.toPath(), part.data);
            up.path = f.getPath();
            store.uploads.add(up);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(up.id));
            o.addProperty("filename", up.name);
            o.addProperty("filesize", String.valueOf(up.size));
            o.addProperty("filetype", up.type);
            o.addProperty("fileurl", "http://" + c.ex.host + "/files/" + up.id + "/" + up.name);
            o.addProperty("uploadtime", format(up.time));
            o.addProperty("optime", format(up.time));
            o.addProperty("analysedcommand", "");
            o.addProperty("commandtype", up.appType);
            list.add(o);
        }
        return c.env.answer("0", "ok", list);
    }

    private void serveUpload(Exchange ex) throws Exception {
        String[] parts = ex.path.split("/");
        int id = parts.length > 2 ? intValue(parts[2]) : 0;
        for (Store.Upload up : store.uploads) {
            if (up.id == id) {
                ex.reply(200, up.type.isEmpty() ? "application/octet-stream" : up.type, Files.readAllBytes(new File(up.path).toPath()));
                return;
            }
        }
        ex.notFound();
    }

    private String addCommand(Call c) throws Exception {
        Map<String, String> row = new LinkedHashMap<>(c.env.fields);
        row.put("time", now());
        store.commands.add(row);
        return c.env.answer("0", "ok", null);
    }

    private String errorReport(Call c) throws Exception {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("content", c.env.get("content"));
        row.put("GUID", c.env.get("GUID"));
        row.put("time", now());
        store.errors.add(row);
        return c.env.answer("0", "ok", null);
    }

    // ---- chat records, friend relations, contacts ----

    private String addChatRecord(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(store.newId()));
        row.put("appid", c.env.get("APPID"));
        row.put("userid", String.valueOf(c.user.id));
        row.put("username", c.env.getAnyCase("username"));
        row.put("chatuserid", c.env.getAnyCase("chatuserid"));
        row.put("chatusername", c.env.getAnyCase("chatusername"));
        row.put("chatcontent", c.env.getAnyCase("chatcontent"));
        row.put("chatcontenttype", c.env.getAnyCase("chatcontenttype"));
        row.put("chatvoicelength", c.env.getAnyCase("chatvoicelength"));
        row.put("position", c.env.getAnyCase("position"));
        row.put("optime", now());
        c.user.chatRecords.add(row);
        return c.env.answer("0", "ok", gson.toJsonTree(row));
    }

    /** The newest records: size of them, skipping the position newest ones; oldest first. */
    private String queryChatRecords(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        List<Map<String, String>> all = c.user.chatRecords;
        int size = intValue(c.env.getAnyCase("size"));
        int skip = intValue(c.env.getAnyCase("position"));
        int end = Math.max(0, all.size() - skip);
        int start = size > 0 ? Math.max(0, end - size) : 0;
        return c.env.answer("0", "ok", gson.toJsonTree(all.subList(start, end)));
    }

    private String deleteChatRecords(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        int n = c.user.chatRecords.size();
        c.user.chatRecords.clear();
        return c.env.answer("0", "deleted " + n + " records", null);
    }

    /** state "0" requested, "1" accepted, "2" refused; from asks to. */
    private String relation(Call c, String state) throws Exception {
        String from = c.env.getAnyCase("fromJid");
        String to = c.env.getAnyCase("toJid");
        if (from.isEmpty() || to.isEmpty()) {
            return c.env.answer("1", "fromJid and toJid are required", null);
        }
        Map<String, String> row = null;
        for (Map<String, String> r : store.relations) {
            if (r.get("fromJid").equals(from) && r.get("toJid").equals(to)) {
                row = r;
            }
        }
        if (row == null) {
            if (!"0".equals(state)) {
                return c.env.answer("1", "no such request", null);
            }
            row = new LinkedHashMap<>();
            row.put("fromJid", from);
            row.put("toJid", to);
            store.relations.add(row);
        }
        row.put("state", state);
        row.put("optime", now());
        return c.env.answer("0", "ok", gson.toJsonTree(row));
    }

    private String getRelations(Call c) throws Exception {
        String jid = c.env.getAnyCase("jid");
        if (jid.isEmpty()) {
            jid = c.env.get("GUID");
        }
        JsonArray list = new JsonArray();
        for (Map<String, String> r : store.relations) {
            if (jid.equals(r.get("fromJid")) || jid.equals(r.get("toJid"))) {
                list.add(gson.toJsonTree(r));
            }
        }
        return c.env.answer("0", "ok", list);
    }

    private String saveContacts(Call c) throws Exception {
        if (c.user == null) {
            return notLoggedIn(c);
        }
        String contacts = c.env.getAnyCase("contacts");
        List<String> numbers = new ArrayList<>();
        if (contacts.startsWith("[")) {
            for (JsonElement e : gson.fromJson(contacts, JsonArray.class)) {
                if (e.isJsonPrimitive()) {
                    numbers.add(e.getAsString());
                } else if (e.isJsonObject() && e.getAsJsonObject().has("phones")) {
                    for (JsonElement p : e.getAsJsonObject().getAsJsonArray("phones")) {
                        numbers.add(p.getAsString());
                    }
                }
            }
        } else {
            for (String s : contacts.split(",")) {
                if (!s.trim().isEmpty()) {
                    numbers.add(s.trim());
                }
            }
        }
        c.user.contacts = numbers;
        JsonArray known = new JsonArray();
        for (String n : numbers) {
            if (store.userByAccount(phone(n)) != null) {
                known.add(n);
            }
        }
        return c.env.answer("0", "ok", known);
    }

    // ---- helpers ----

    private static String notLoggedIn(Call c) throws Exception {
        return c.env.answer("1", "not logged in", null);
    }

    private static String value(Map<String, String> m, String k) {
        String v = m.get(k);
        return v == null ? "" : v;
    }

    /** A phone number without country prefix or spaces. */
    static String phone(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.length() > 11 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    static int intValue(String s) {
        try {
            return (int) Double.parseDouble(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Page number counted from first; size rows a page (all when size is not given). */
    private static JsonArray page(List<JsonObject> rows, String pageText, String sizeText, int first) {
        int size = intValue(sizeText);
        int pageNum = Math.max(first, intValue(pageText));
        int from = size > 0 ? (pageNum - first) * size : 0;
        JsonArray out = new JsonArray();
        for (Iterator<JsonObject> it = rows.listIterator(Math.min(from, rows.size())); it.hasNext() && (size <= 0 || out.size() < size); ) {
            out.add(it.next());
        }
        return out;
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(time));
    }
}
