/*
 * handle checks the key, then that info is not blank, before answer runs. answer tries time,
 * weekday, date, arithmetic and then the rules in file order, so the first match wins. Times use
 * the server clock in its default zone.
 */
package servers.robot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import servers.music.Catalogue;
import servers.net.Exchange;
import servers.net.HubServer;

/**
 * Stands in for the chat robot API (www.tuling123.com/openapi/api): POST key, info, userid;
 * answers {code, text}. It tells the time, the date and the weekday, works out simple arithmetic,
 * answers from the small rule table in data/robot/rules.json, and otherwise says it does not know.
 */
public class Robot implements HubServer.Site {

    static final String TEXT = "100000";

    private final JsonObject rules;

    public Robot(File dataDir) throws Exception {
        rules = Catalogue.readJson(new File(dataDir, "robot/rules.json")).getAsJsonObject();
    }

    @Override
    public void handle(Exchange ex) {
        if (!"/openapi/api".equals(ex.path)) {
            ex.notFound();
            return;
        }
        JsonObject out = new JsonObject();
        if (!Catalogue.s(rules, "key").equals(ex.param("key"))) {
            out.addProperty("code", "40001");
            out.addProperty("text", "key error");
        } else if (ex.param("info") == null || ex.param("info").trim().isEmpty()) {
            out.addProperty("code", "40002");
            out.addProperty("text", "empty info");
        } else {
            out.addProperty("code", TEXT);
            out.addProperty("text", answer(ex.param("info").trim()));
        }
        ex.reply(out.toString());
    }

    String answer(String info) {
        if (info.matches(".*(几点|时间).*")) {
            return "现在是" + new SimpleDateFormat("HH点mm分", Locale.CHINA).format(new Date());
        }
        if (info.matches(".*(星期几|周几|礼拜几).*")) {
            return "今天是" + new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date());
        }
        if (info.matches(".*(几号|日期|几月).*")) {
            return "今天是" + new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date());
        }
        String sum = Arithmetic.evaluate(info);
        if (sum != null) {
            return sum;
        }
        for (JsonElement e : rules.getAsJsonArray("rules")) {
            JsonObject rule = e.getAsJsonObject();
            for (JsonElement w : rule.getAsJsonArray("words")) {
                if (info.contains(w.getAsString())) {
                    return rule.get("reply").getAsString();
                }
            }
        }
        return Catalogue.s(rules, "unknown");
    }
}
