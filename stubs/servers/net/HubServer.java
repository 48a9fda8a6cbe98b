package servers.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Part of the local replacement servers (stands in for the app's backend and the web APIs it
 * calls): one port on this machine that answers as every host the app names. It takes requests
 * both as an HTTP proxy (absolute URLs, and CONNECT for https, whose TLS it ends itself with a
 * certificate the setting makes trusted) and as a plain server (Host header), and hands each
 * request to the site registered for its host.
 */
public class HubServer {

    /** A host's answers. */
    public interface Site {
        void handle(Exchange exchange) throws Exception;
    }

    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final SSLContext tls;
    private ServerSocket serverSocket;
    private final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "servers-hub");
        t.setDaemon(true);
        return t;
    });

    public HubServer(SSLContext tls) {
        this.tls = tls;
    }

    public void register(Site site, String... hosts) {
        for (String host : hosts) {
            sites.put(host.toLowerCase(Locale.ROOT), site);
        }
    }

    public java.util.Set<String> hosts() {
        return sites.keySet();
    }

    public int start(int port) throws IOException {
        return start(InetAddress.getLoopbackAddress(), port);
    }

    public int start(InetAddress address, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    socket.setSoTimeout(120000);
                    open.add(socket);
                    workers.execute(() -> serve(socket, null));
                } catch (IOException e) {
                    // closed
                }
            }
        }, "servers-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        workers.shutdownNow();
    }

    private void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) {
                    return;
                }
                Exchange ex = new Exchange();
                ex.method = parts[0].toUpperCase(Locale.ROOT);
                ex.remoteAddress = s.getInetAddress().getHostAddress();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        ex.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                if ("CONNECT".equals(ex.method)) {
                    String host = parts[1];
                    int colon = host.lastIndexOf(':');
                    host = (colon > 0 ? host.substring(0, colon) : host).toLowerCase(Locale.ROOT);
                    if (!sites.containsKey(host)) {
                        System.err.println("servers: refused CONNECT to " + host + ", which no replacement serves");
                        out.write("HTTP/1.1 502 No replacement serves this host\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        return;
                    }
                    // Unlike a real proxy, which would relay the tunnel's bytes to the named host,
                    // this one answers 200 and then ends the TLS itself. The client's https
                    // requests for that host therefore arrive here as plain requests.
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), false);
                    ssl.setUseClientMode(false);
                    serve(ssl, host);
                    return;
                }
                String target = parts[1];
                String host = tunnelHost;
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    int slash = target.indexOf('/', target.indexOf("//") + 2);
                    host = target.substring(target.indexOf("//") + 2, slash < 0 ? target.length() : slash);
                    target = slash < 0 ? "/" : target.substring(slash);
                } else if (host == null) {
                    host = ex.header("Host");
                }
                if (host == null) {
                    host = "";
                }
                if (host.contains(":") && !host.startsWith("[")) {
                    host = host.substring(0, host.indexOf(':'));
                }
                ex.host = host.toLowerCase(Locale.ROOT);
                int q = target.indexOf('?');
                ex.path = q < 0 ? target : target.substring(0, q);
                if (q >= 0) {
                    Exchange.parseQuery(target.substring(q + 1), ex.params);
                }
                if ("100-continue".equalsIgnoreCase(ex.header("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                ex.body = readBody(in, ex);
                ex.decodeBody();
                dispatch(ex);
                // The connection stays open unless the client sends close, even for an HTTP/1.0
                // request, where the standard default is to close. The answer always names
                // HTTP/1.1.
                boolean close = "close".equalsIgnoreCase(ex.header("Connection")) || "close".equalsIgnoreCase(ex.header("Proxy-Connection"));
                StringBuilder head = new StringBuilder();
                // Every status other than 200 gets the reason phrase Status, not the standard one
                // such as Not Found. HTTP clients act on the code, not the phrase.
                head.append("HTTP/1.1 ").append(ex.status).append(ex.status == 200 ? " OK" : " Status").append("\r\n");
                head.append("Content-Type: ").append(ex.contentType).append("\r\n");
                head.append("Content-Length: ").append(ex.answer.length).append("\r\n");
                head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!"HEAD".equals(ex.method)) {
                    out.write(ex.answer);
                }
                out.flush();
                if (close) {
                    return;
                }
            }
        } catch (SocketException e) {
            // client went away
        } catch (IOException e) {
            // broken request or connection
        } finally {
            open.remove(socket);
        }
    }

    private void dispatch(Exchange ex) {
        Site site = sites.get(ex.host);
        if (site == null) {
            ex.reply(502, "text/plain;charset=UTF-8", ("no replacement serves " + ex.host).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            site.handle(ex);
        } catch (Exception e) {
            ex.reply(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readBody(InputStream in, Exchange ex) throws IOException {
        // A request carrying both Content-Length and Transfer-Encoding is read by its length here,
        // whereas HTTP/1.1 gives Transfer-Encoding precedence. Chunked is recognised only when it
        // is the header's whole value, so a coding list such as gzip, chunked with no length gives
        // an empty body.
        String length = ex.header("Content-Length");
        if (length != null) {
            int n = Integer.parseInt(length.trim());
            byte[] data = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(data, off, n - off);
                if (r < 0) {
                    throw new IOException("body cut short");
                }
                off += r;
            }
            return data;
        }
        if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("chunk cut short");
                }
                int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // skip trailers
                    }
                    return data.toByteArray();
                }
                for (int i = 0; i < size; i++) {
                    int b = in.read();
                    if (b < 0) {
                        throw new IOException("chunk cut short");
                    }
                    data.write(b);
                }
                readLine(in);
            }
        }
        return new byte[0];
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
