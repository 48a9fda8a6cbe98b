package servers.music;

import static servers.music.Catalogue.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import servers.net.Exchange;
import servers.net.HubServer;

/**
 * Stands in for the song API (bd.kuwo.cn search, song link and categories; www.kuwo.cn playlists),
 * answered from the catalogue. Requests must carry a client key the catalogue knows. Pages are
 * counted from 0 (pn) with rn items each.
 */
public class Kuwo implements HubServer.Site {

    public static final String[] HOSTS = {"bd.kuwo.cn", "www.kuwo.cn"};

    private final Catalogue catalogue;

    public Kuwo(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        if (catalogue.serveMedia(ex)) {
            return;
        }
        JsonObject out;
        if (!catalogue.keys.getAsJsonArray("kuwo").contains(new com.google.gson.JsonPrimitive(String.valueOf(ex.param("c"))))) {
            out = fail("unknown client");
        } else {
            switch (ex.path) {
                case "/mpage/api/searchForKS": out = search(ex); break;
                case "/mpage/service/songUrl": out = songUrl(ex.param("mid")); break;
                case "/mpage/api/category": out = ex.params.containsKey("catId") ? playlists(ex) : categories(); break;
                case "/bd/playlist/getPlaylistById": out = playlist(ex); break;
                default: out = null;
            }
        }
        if (out == null) {
            ex.notFound();
        } else {
            ex.reply(out.toString());
        }
    }

    private JsonObject search(Exchange ex) {
        String key = ex.param("key") == null ? "" : ex.param("key").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        if (!key.isEmpty()) {
            for (JsonObject song : catalogue.list(catalogue.kuwo, "songs")) {
                if (Kaola.matches(key, s(song, "songName"), s(song, "artist"), s(song, "album"))) {
                    found.add(catalogue.kuwoSong(song, "album"));
                }
            }
        }
        return ok(page(found, ex).getAsJsonArray("list"));
    }

    private JsonObject songUrl(String mid) {
        JsonObject song = catalogue.find(catalogue.kuwo, "songs", "id", mid);
        if (song == null) {
            return fail("no such song");
        }
        JsonObject d = new JsonObject();
        d.addProperty("url", Catalogue.mediaUrl(Catalogue.KUWO_HOST, s(song, "file")));
        return ok(d);
    }

    private JsonObject categories() {
        JsonObject d = new JsonObject();
        d.add("list", catalogue.kuwo.getAsJsonArray("categories"));
        return ok(d);
    }

    private JsonObject playlists(Exchange ex) {
        String catId = ex.param("catId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject pl : catalogue.list(catalogue.kuwo, "playlists")) {
            if (s(pl, "catId").equals(catId)) {
                JsonObject o = new JsonObject();
                o.addProperty("catId", s(pl, "id"));
                o.addProperty("name", s(pl, "name"));
                o.addProperty("pic", Catalogue.coverUrl(Catalogue.KUWO_HOST, s(pl, "id")));
                found.add(o);
            }
        }
        return ok(page(found, ex));
    }

    private JsonObject playlist(Exchange ex) {
        JsonObject pl = catalogue.find(catalogue.kuwo, "playlists", "id", ex.param("pid"));
        if (pl == null) {
            return fail("no such playlist");
        }
        List<JsonObject> songs = new ArrayList<>();
        for (JsonElement e : pl.getAsJsonArray("songs")) {
            JsonObject song = catalogue.find(catalogue.kuwo, "songs", "id", e.getAsString());
            if (song != null) {
                JsonObject o = catalogue.kuwoSong(song, "albumName");
                o.addProperty("duration", String.valueOf(song.get("duration").getAsInt()));
                songs.add(o);
            }
        }
        JsonObject d = page(songs, ex);
        d.add("musicList", d.remove("list"));
        return ok(d);
    }

    private static JsonObject page(List<JsonObject> items, Exchange ex) {
        int pn = Math.max(0, parse(ex.param("pn"), 0));
        int rn = Math.max(1, parse(ex.param("rn"), 10));
        int from = Math.min(items.size(), pn * rn);
        int to = Math.min(items.size(), from + rn);
        JsonArray list = new JsonArray();
        for (JsonObject o : items.subList(from, to)) {
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("total", items.size());
        d.add("list", list);
        return d;
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.add("data", data);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "0");
        o.addProperty("msg", message);
        return o;
    }
}
