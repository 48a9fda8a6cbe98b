/*
 * Receives an inapp link's action, query pairs and path segments from ElvavoURLSpan.
 */
package com.elvavo.json;

import java.util.List;
import java.util.Map;

public interface UrlResponder {
    void respond(String action, Map<String, String> query, List<String> paths);
}
