package servers.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the replacement for the app's own backend: everything it has been told, kept in memory
 * and, when a file is given, written there after each change and read back on start.
 */
public class Store {

    public static class User {
        public int id;
        public String account = "";
        public String password = "";
        public String jid = "";
        public Map<String, String> info = new LinkedHashMap<>();
        public Map<String, String> settings = new LinkedHashMap<>();
        public Map<String, String> quickAddress = new LinkedHashMap<>();
        public List<String> interests = new ArrayList<>();
        public List<Map<String, String>> collections = new ArrayList<>();
        public List<Map<String, String>> history = new ArrayList<>();
        public List<Map<String, String>> shares = new ArrayList<>();
        public List<String> searches = new ArrayList<>();
        public List<Map<String, String>> gpsSearches = new ArrayList<>();
        public List<Map<String, String>> complaints = new ArrayList<>();
        public List<Map<String, String>> chatRecords = new ArrayList<>();
        public List<String> contacts = new ArrayList<>();
        /** last reported place: latitude, longitude, cityname, fulladdress, time */
        public Map<String, String> place = new LinkedHashMap<>();
    }

    public static class Egg {
        public int id;
        public int userid;
        public boolean virtual;
        public Map<String, String> fields = new LinkedHashMap<>();
        public Map<String, String> play = new LinkedHashMap<>();
        public long subtime;
    }

    public static class Hit {
        public int id;
        public int eggid;
        public int userid;
        public long time;
        public String cityname = "";
        public String fulladdress = "";
        public String longtitude = "";
        public String latitude = "";
    }

    public static class Packet {
        public int id;
        public int pocketId;
        public int userid;
        public String ip = "";
        public long time;
        public String status = "1";
    }

    public static class Radar {
        public int id;
        public int userid;
        public int recommenduserid;
        public long time;
    }

    public static class Upload {
        public int id;
        public int userid;
        public String name = "";
        public String type = "";
        public String appType = "";
        public String path = "";
        public long size;
        public long time;
    }

    public int nextId = 1;
    public List<User> users = new ArrayList<>();
    public Map<String, Integer> marks = new LinkedHashMap<>();
    public List<Egg> eggs = new ArrayList<>();
    public List<Hit> hits = new ArrayList<>();
    public List<Packet> packets = new ArrayList<>();
    public List<Radar> radars = new ArrayList<>();
    public List<Upload> uploads = new ArrayList<>();
    public List<Map<String, String>> commands = new ArrayList<>();
    public List<Map<String, String>> errors = new ArrayList<>();
    public List<Map<String, String>> relations = new ArrayList<>();
    /** Kaola devices: deviceid to openid */
    public Map<String, String> devices = new LinkedHashMap<>();

    private transient File file;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Store load(File file) throws IOException {
        Store store = null;
        if (file != null && file.exists()) {
            store = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Store.class);
        }
        if (store == null) {
            store = new Store();
        }
        store.file = file;
        return store;
    }

    public synchronized int newId() {
        return nextId++;
    }

    public synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            Files.write(file.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("servers: cannot save " + file + ": " + e);
        }
    }

    public User userByAccount(String account) {
        for (User u : users) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    public User userById(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    public User userByJid(String jid) {
        if (jid == null || jid.isEmpty()) {
            return null;
        }
        for (User u : users) {
            if (jid.equals(u.jid)) {
                return u;
            }
        }
        return null;
    }

    public Egg egg(int id) {
        for (Egg e : eggs) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
