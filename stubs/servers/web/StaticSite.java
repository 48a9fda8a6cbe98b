package servers.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import servers.backend.Store;
import servers.music.Catalogue;
import servers.net.Exchange;
import servers.net.HubServer;

/**
 * Stands in for the app's static hosts: the plain web pages the settings screens open
 * (m.vendor.example), the city and car lists and the SMS and password-help texts (res.example,
 * res5.example), each a file under data/static/HOST/; the category list the music screens load
 * (api.example, media.example), made from the music catalogue; and the hot search words
 * (res5.musicapp.example), counted from the searches users have stored.
 */
public class StaticSite implements HubServer.Site {

    public static final String[] HOSTS = {"m.vendor.example", "res.example", "res5.example", "api.example",
            "media.example", "res5.musicapp.example"};

    private final File root;
    private final Catalogue catalogue;
    private final Store store;

    public StaticSite(File dataDir, Catalogue catalogue, Store store) {
        this.root = new File(dataDir, "static");
        this.catalogue = catalogue;
        this.store = store;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        if ("/static/categroys.json".equals(ex.path) || "/static/carCate.js".equals(ex.path)) {
            ex.reply(catalogue.categoryTree().toString());
            return;
        }
        if ("/dy/hotword.json".equals(ex.path)) {
            ex.reply(hotWords().toString());
            return;
        }
        File f = new File(new File(root, ex.host), ex.path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath()) || !f.isFile()) {
            ex.notFound();
            return;
        }
        String type = f.getName().endsWith(".html") ? "text/html;charset=UTF-8" : "application/json;charset=UTF-8";
        ex.reply(200, type, Files.readAllBytes(f.toPath()));
    }

    /** Every stored search counts one for its words, most searched first; the catalogue's artists follow. */
    private JsonObject hotWords() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (store) {
            for (Store.User u : store.users) {
                for (String s : u.searches) {
                    counts.merge(s, 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        for (JsonObject song : catalogue.list(catalogue.kuwo, "songs")) {
            String artist = Catalogue.s(song, "artist");
            if (!counts.containsKey(artist)) {
                counts.put(artist, 0);
                sorted.add(Map.entry(artist, 0));
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : sorted) {
            JsonObject o = new JsonObject();
            o.addProperty("word", e.getKey());
            o.addProperty("power", String.valueOf(e.getValue()));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("hotword", list);
        return out;
    }
}
