package servers.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

import servers.music.Catalogue;

/**
 * Part of the replacement for the app's own backend: names for the province, city, brand and
 * model ids the app stores (read from the same city and car lists the static host serves), and
 * distances between places.
 */
public class Places {

    private final JsonElement cities;
    private final JsonElement brands;

    public Places(File dataDir) throws Exception {
        cities = Catalogue.readJson(new File(dataDir, "static/res.example/static/city.json")).getAsJsonObject().get("citylist");
        brands = Catalogue.readJson(new File(dataDir, "static/res.example/static/brandmodels.json"));
    }

    public String provinceName(String pid) {
        for (JsonElement p : cities.getAsJsonArray()) {
            if (pid.equals(p.getAsJsonObject().get("pid").getAsString())) {
                return p.getAsJsonObject().get("p").getAsString();
            }
        }
        return "";
    }

    public String cityName(String nid) {
        for (JsonElement p : cities.getAsJsonArray()) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("c")) {
                if (nid.equals(c.getAsJsonObject().get("nid").getAsString())) {
                    return c.getAsJsonObject().get("n").getAsString();
                }
            }
        }
        return "";
    }

    private JsonObject brand(String id) {
        for (JsonElement group : brands.getAsJsonArray()) {
            for (JsonElement b : group.getAsJsonObject().getAsJsonArray("list")) {
                if (id.equals(b.getAsJsonObject().get("id").getAsString())) {
                    return b.getAsJsonObject();
                }
            }
        }
        return null;
    }

    public String brandName(String id) {
        JsonObject b = brand(id);
        return b == null ? "" : b.get("n").getAsString();
    }

    public String modelName(String brandId, String modelId) {
        JsonObject b = brand(brandId);
        if (b != null) {
            for (JsonElement m : b.getAsJsonArray("ms")) {
                if (modelId.equals(m.getAsJsonObject().get("i").getAsString())) {
                    return m.getAsJsonObject().get("n").getAsString();
                }
            }
        }
        return "";
    }

    /** Great-circle distance in metres; NaN coordinates give NaN, which compares as far away. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double d = 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return Double.isNaN(d) ? Double.MAX_VALUE : d;
    }
}
