package servers.xmpp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import servers.net.Exchange;
import servers.net.HubServer;

/**
 * Part of the replacement messaging server (stands in for the SDK's file server, the "mfs" that
 * FileShareRequest and FileAllocateIQ ask for): the upload address and token it hands out over the
 * stream, the uploads (FileUpload: a multipart POST to STORE/KEY with the token in an ELVAVO-SSO
 * Authorization header, answered with the file's id) and the files served back at files/ID and
 * STORE/KEY. Kept in memory.
 */
public class FileShare implements HubServer.Site {

    public static final String HOST = "files.messaging.example";
    static final String URL = "http://" + HOST + "/";

    /** Upload tokens handed out, with the bare JID of the user they were handed to. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Exchange.Part> files = new ConcurrentHashMap<>();

    /** The answer to FileShareRequest / FileAllocateIQ: where and with which token to upload. */
    String allocate(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return "<allocate xmlns=\"urn:elvavo:filesharing\" type=\"mfs\"><url>" + URL + "</url><token>" + token + "</token></allocate>";
    }

    @Override
    public void handle(Exchange ex) {
        String path = ex.path.substring(1);
        if (ex.method.equals("GET") || ex.method.equals("HEAD")) {
            Exchange.Part file = files.get(path);
            if (file == null) {
                ex.notFound();
            } else {
                ex.reply(200, file.contentType == null ? "application/octet-stream" : file.contentType, file.data);
            }
            return;
        }
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("token=\"([^\"]*)\"").matcher(String.valueOf(ex.header("Authorization")));
        Exchange.Part file = ex.files.get("file");
        if (!token.find() || !tokens.containsKey(token.group(1)) || file == null || !path.contains("/")) {
            ex.reply(403, "text/plain", new byte[0]);
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "") + (file.fileName == null ? "" : "_" + file.fileName.replaceAll("[^A-Za-z0-9._-]", ""));
        files.put("files/" + id, file);
        files.put(path, file);
        ex.reply("{\"fileId\":\"" + id + "\"}");
    }
}
