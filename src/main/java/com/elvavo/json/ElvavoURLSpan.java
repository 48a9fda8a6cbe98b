/*
 * Handles clicks on text links. A URL with the inapp scheme is split into an action, query pairs
 * and path segments, which are handed to a UrlResponder held by weak reference. Any other URL
 * falls back to the platform URLSpan behaviour, which opens it through an activity, and so does an
 * inapp URL that could not be handled. Parsing runs parseLink, then parsePath, then parseQuery,
 * and each step fills the map and list created by handleInAppLink.
 */
package com.elvavo.json;

import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import com.elvavo.ElvavoLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ElvavoURLSpan extends URLSpan {

    private static final String TAG = ElvavoURLSpan.class.getSimpleName();
    private static final Pattern inAppPattern = Pattern.compile("^inapp://.*", Pattern.CASE_INSENSITIVE);
    /**
     * Held weakly so the span does not keep the responder alive; once the responder is collected,
     * inapp links are logged and reported as unhandled.
     */
    private static WeakReference<UrlResponder> responderRef = null;

    @Override
    public void onClick(View view) {
        ElvavoLog.debug("ElvavoURLSpan.onClick() URL:" + getURL());

        // Only a link that handleInAppLink did not consume reaches the system launcher; a missing
        // handling activity is logged rather than thrown.
        if(!handleInAppLink(getURL())) {
            try {
                super.onClick(view);
            }catch(ActivityNotFoundException e) {
                ElvavoLog.error(e.toString());
            }
        }

    }

    //Parse a link like inapp://<path>?<query>#<action> and pass it to the responder.
    @SuppressWarnings("WeakerAccess")
    public static boolean handleInAppLink(String url) {
        if(url != null && inAppPattern.matcher(url).matches()) {

            if(responderRef != null) {
                final UrlResponder responder = responderRef.get();
                if(responder != null) {
                    String link = url;
                    String target = link.substring("inapp://".length());
                    ElvavoLog.debug(TAG, "link=" + link + " target=" + target);

                    if(TextUtils.isEmpty(target)) {
                        ElvavoLog.error(TAG, "Parsing Error! Do nothing!");
                        return false;
                    }

                    Map<String, String> query = new HashMap<>();
                    List<String> paths = new ArrayList<>();
                    // For the target chat/room?id=5&mode#open, the split on # yields action open
                    // and the split on ? yields id=5&mode, stored as id to 5 and mode to an empty
                    // string. The path chat/room becomes the segments chat and room.
                    String action = parseLink(target, query, paths);

                    ElvavoLog.debug(TAG, "action=" + action + " queries=" + query + " paths=" + paths);

                    responder.respond(action, query, paths);

                    return true;
                }
            }

            ElvavoLog.error(TAG, "_urlResponder is not set!");

        }else {
            ElvavoLog.error(TAG, "url=" + url + "  Not match inapp link pattern!");
        }
        return false;
    }

    /**
     * Parses the target of a link to query, paths, and action.
     * Query and paths are filled into the given collections; the action component of the target is returned.
     */
    private static String parseLink(String target, Map<String, String> queries, List<String> paths) {
        String action = null;
        String[] components = target.split("#");

        // No # or more than one # leaves action null, while the text before the first # is still
        // parsed. A trailing # also gives no action, because split drops trailing empty strings.
        if (components.length == 2) {
            action = components[1];
        } // else Not recognizable action

        parsePath(components[0], queries, paths);

        ElvavoLog.debug("", "");

        return action;
    }

    private static void parsePath(String path, Map<String, String> queries, List<String> paths) {
        String[] components = path.split("\\?");

        if (components.length == 2) {
            // query has key-value pairs
            parseQuery(components[1], queries);
        } // else path has no query

        Collections.addAll(paths, components[0].split("/"));
    }

    private static void parseQuery(String query, Map<String, String> queries) {

        if(query == null || query.length() == 0) {
            return;
        }

        String[] keyValuePairs = query.split("&");

        for (String keyValueStr : keyValuePairs){
            String[] keyValue = keyValueStr.split("=");
            String key = keyValue[0];
            String value = "";

            if (keyValue.length > 1) {
                // For a=b=c only b is kept, and a repeated key overwrites the earlier value.
                value = keyValue[1];
            } // else Not recognizable key-value pair

            queries.put(key, value);
        }
    }

    protected ElvavoURLSpan() {
        // Passes a null URL to the base span; handleInAppLink treats a null URL as not matching
        // and returns false.
        super((String)null);
    }
}
