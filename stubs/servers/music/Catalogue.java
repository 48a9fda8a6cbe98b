package servers.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import servers.net.Exchange;

/**
 * Part of the replacements for the music and radio web APIs: the small catalogue they serve
 * (data/music/catalogue.json: radio categories, albums, audios, radios and broadcasts on one side,
 * song categories, playlists and songs on the other), the short placeholder audio files it names,
 * and a plain one-colour cover per item.
 */
public class Catalogue {

    public static final String KAOLA_HOST = "open.kaolafm.com";
    public static final String KUWO_HOST = "bd.kuwo.cn";

    public final JsonObject kaola;
    public final JsonObject kuwo;
    public final JsonObject keys;
    private final File mediaDir;

    public Catalogue(File dataDir) throws IOException {
        JsonObject all = readJson(new File(dataDir, "music/catalogue.json")).getAsJsonObject();
        kaola = all.getAsJsonObject("kaola");
        kuwo = all.getAsJsonObject("kuwo");
        keys = all.getAsJsonObject("keys");
        mediaDir = new File(dataDir, "music/media");
    }

    public static JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    public List<JsonObject> list(JsonObject side, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : side.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    public JsonObject find(JsonObject side, String name, String idKey, String id) {
        for (JsonObject o : list(side, name)) {
            if (s(o, idKey).equals(id)) {
                return o;
            }
        }
        return null;
    }

    public static String mediaUrl(String host, String file) {
        return "http://" + host + "/media/" + file;
    }

    public static String coverUrl(String host, String id) {
        return "http://" + host + "/cover/" + id + ".png";
    }

    /** A Kaola audio as the app's AudioBean reads it. */
    public JsonObject kaolaAudio(JsonObject a) {
        JsonObject album = find(kaola, "albums", "cid", s(a, "albumId"));
        JsonObject o = new JsonObject();
        o.addProperty("aid", s(a, "aid"));
        o.addProperty("title", s(a, "title"));
        o.addProperty("artist", album == null ? "" : s(album, "host"));
        o.addProperty("albumId", s(a, "albumId"));
        o.addProperty("albumName", album == null ? "" : s(album, "name"));
        o.addProperty("cover", coverUrl(KAOLA_HOST, s(a, "albumId")));
        o.addProperty("playurl", mediaUrl(KAOLA_HOST, s(a, "file")));
        o.addProperty("duration", a.get("duration").getAsInt());
        o.addProperty("description", s(a, "description"));
        o.addProperty("categoryId", album == null ? "" : s(album, "categoryId"));
        o.addProperty("from", "0");
        o.addProperty("number", String.valueOf(episode(a)));
        return o;
    }

    /** The audio's episode number: its place (from 1) among its album's audios, in the catalogue's order. */
    private int episode(JsonObject audio) {
        int n = 0;
        for (JsonObject a : list(kaola, "audios")) {
            if (s(a, "albumId").equals(s(audio, "albumId"))) {
                n++;
                if (s(a, "aid").equals(s(audio, "aid"))) {
                    break;
                }
            }
        }
        return n;
    }

    /** A Kuwo song as the search and playlist answers carry it (duration in seconds). */
    public JsonObject kuwoSong(JsonObject song, String albumKey) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s(song, "id"));
        o.addProperty("songName", s(song, "songName"));
        o.addProperty("artist", s(song, "artist"));
        o.addProperty(albumKey, s(song, "album"));
        o.addProperty("duration", song.get("duration").getAsInt());
        String cover = coverUrl(KUWO_HOST, s(song, "id"));
        o.addProperty("pic500", cover);
        o.addProperty("pic300", cover);
        o.addProperty("pic100", cover);
        return o;
    }

    /** The details the backend keeps with an egg for a played audio, or null when unknown. */
    public Map<String, String> playInfo(String playid) {
        if (playid == null) {
            return null;
        }
        Map<String, String> p = new LinkedHashMap<>();
        JsonObject a = find(kaola, "audios", "aid", playid);
        if (a != null) {
            JsonObject o = kaolaAudio(a);
            p.put("PLAYID", playid);
            p.put("TITLE", s(o, "title"));
            p.put("PLAYURL", s(o, "playurl"));
            p.put("ANCHOR", s(o, "artist"));
            p.put("ALBUMNAME", s(o, "albumName"));
            p.put("ICONURL", s(o, "cover"));
            p.put("AUDIOTIME", s(o, "duration"));
            p.put("DESCRIPTION", s(o, "description"));
            p.put("AUDIOFROM", "0");
            p.put("PLAYCATEID", s(o, "categoryId"));
            return p;
        }
        JsonObject song = find(kuwo, "songs", "id", playid);
        if (song != null) {
            p.put("PLAYID", playid);
            p.put("TITLE", s(song, "songName"));
            p.put("PLAYURL", mediaUrl(KUWO_HOST, s(song, "file")));
            p.put("ANCHOR", s(song, "artist"));
            p.put("ALBUMNAME", s(song, "album"));
            p.put("ICONURL", coverUrl(KUWO_HOST, playid));
            p.put("AUDIOTIME", String.valueOf(song.get("duration").getAsInt() * 1000));
            p.put("DESCRIPTION", "");
            p.put("AUDIOFROM", "1");
            p.put("PLAYCATEID", categoryOfSong(playid));
            return p;
        }
        return null;
    }

    private String categoryOfSong(String id) {
        for (JsonObject pl : list(kuwo, "playlists")) {
            for (JsonElement e : pl.getAsJsonArray("songs")) {
                if (e.getAsString().equals(id)) {
                    return s(pl, "catId");
                }
            }
        }
        return "";
    }

    /** The category list the app loads at start: radio categories (type 0), then song categories (type 1). */
    public JsonObject categoryTree() {
        JsonArray groups = new JsonArray();
        JsonObject radio = new JsonObject();
        radio.addProperty("name", "电台");
        JsonArray radioChildren = new JsonArray();
        for (JsonObject c : list(kaola, "categories")) {
            radioChildren.add(category(s(c, "cid"), s(c, "name"), "0"));
        }
        radio.add("children", radioChildren);
        groups.add(radio);
        for (JsonObject g : list(kuwo, "categories")) {
            JsonObject group = new JsonObject();
            group.addProperty("name", s(g, "name"));
            JsonArray children = new JsonArray();
            for (JsonElement e : g.getAsJsonArray("children")) {
                JsonObject c = e.getAsJsonObject();
                children.add(category(s(c, "catId"), s(c, "name"), "1"));
            }
            group.add("children", children);
            groups.add(group);
        }
        JsonObject out = new JsonObject();
        out.add("list", groups);
        return out;
    }

    private static JsonObject category(String id, String name, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("catId", id);
        o.addProperty("name", name);
        o.addProperty("type", type);
        o.addProperty("face", coverUrl(KAOLA_HOST, "cate" + id));
        return o;
    }

    /** /media/FILE and /cover/ID.png; false when the path is neither. */
    public boolean serveMedia(Exchange ex) throws IOException {
        if (ex.path.startsWith("/media/")) {
            File f = new File(mediaDir, new File(ex.path.substring(7)).getName());
            if (f.isFile()) {
                ex.reply(200, f.getName().endsWith(".wav") ? "audio/wav" : "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else {
                ex.notFound();
            }
            return true;
        }
        if (ex.path.startsWith("/cover/")) {
            ex.reply(200, "image/png", cover(ex.path.substring(7)));
            return true;
        }
        return false;
    }

    /** A plain square in a colour taken from the item's id, so items tell apart. */
    static byte[] cover(String id) throws IOException {
        // Every cover here is a 96-pixel square of one colour, its hue taken from the low eight
        // bits of the id's hash code, unlike the real music and radio services, which serve each
        // item's own artwork.
        int hash = id.hashCode();
        Color color = Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.75f);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
