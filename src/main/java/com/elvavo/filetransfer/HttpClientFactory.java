/*
 * Builds an Apache HttpClient on a thread-safe connection manager. Its scheme registry covers
 * plain http on 80, https on 443, and any extra protocol and port pairs from the stored FS server
 * allocations. It also sets HTTP/1.1, the ISO-8859-1 content charset and Expect: 100-continue
 * directly on the params passed in, so the caller's params object is changed.
 */
package com.elvavo.filetransfer;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {

    public static HttpClient createHttpClient(HttpParams params) {

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        // With Expect: 100-continue, the server can refuse a request before the body is sent.
        HttpProtocolParams.setUseExpectContinue(params, true);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // Register for default port 80
        // Register for default https port 443
        List<MUMSInstanceAllocation> allocations = ElvavoDatabase.ServerSettings.getAllocations(MUMSInstanceAllocation.Type.FS);
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A registration under a name already in the registry replaces the earlier one, so the
        // last allocation for a protocol decides its port.
        for (MUMSInstanceAllocation allocation : allocations) {
            String protocol = allocation.getProtocol();

            // skip allocations without a protocol
            if (protocol == null) {
                ElvavoLog.error("A MFS allocation with null protocol!!!");
                continue;
            }

            // An unparsable port falls back to 443 for https and 80 otherwise.
            int port = "https".equalsIgnoreCase(protocol) ? 443 : 80;

            try {
                port = Integer.valueOf(allocation.getPort());
            } catch (Exception e) {
                ElvavoLog.errorWithThrowable("Error on parse allocation port : " + allocation.getPort(), e);
            }

            // Default pairs are not registered again, so https on 443 and http on 80 are skipped.
            // Any other https port gets the SSL factory, and every other protocol gets the plain
            // factory; for example, https with port 8443 registers an SSL scheme on 8443.
            if ("https".equalsIgnoreCase(protocol)) {
                if (port != 443) {
                    schemeRegistry.register(new Scheme(protocol, SSLSocketFactory.getSocketFactory(), port));
                }
            } else if (!"http".equalsIgnoreCase(protocol) || port != 80) {
                schemeRegistry.register(new Scheme(protocol, PlainSocketFactory.getSocketFactory(), port));
            }
        }

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }
}
