package servers.xmpp;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Part of the replacement messaging server (stands in for the SDK's XMPP service): cuts a client's
 * XML stream into its stream header and its stanzas, and reads and writes a stanza as a DOM element.
 */
final class Stanza {

    private Stanza() {
    }

    /** The next stream header, stream end or whole stanza as text; null at the end of input. */
    static String next(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        int c;
        while ((c = in.read()) >= 0) {
            if (c != '<') {
                if (sb.length() > 0) {
                    sb.append((char) c);
                }
                continue;
            }
            int start = sb.length();
            sb.append('<');
            char quote = 0;
            while ((c = in.read()) >= 0) {
                sb.append((char) c);
                if (sb.indexOf("<![CDATA[", start) == start) {
                    if (sb.length() - start > 11 && sb.indexOf("]]>", sb.length() - 3) >= 0) {
                        break;
                    }
                } else if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    break;
                }
            }
            if (c < 0) {
                return null;
            }
            String tag = sb.substring(start);
            if (tag.startsWith("<![CDATA[")) {
                continue;
            }
            // Every processing instruction, the XML declaration included, is dropped unread,
            // whereas RFC 6120 lets only the declaration through and has a server close the stream
            // with a restricted-xml error for any other.
            if (tag.startsWith("<?")) {
                sb.setLength(start);
                continue;
            }
            if (depth == 0 && (tag.startsWith("<stream:stream") || tag.startsWith("</stream:stream"))) {
                return tag;
            }
            depth += tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1;
            if (depth == 0) {
                return sb.toString();
            }
        }
        return null;
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static String xml(Node node) {
        StringBuilder sb = new StringBuilder();
        write(node, sb);
        return sb.toString();
    }

    private static void write(Node node, StringBuilder sb) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(escape(node.getNodeValue()));
            return;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        sb.append('<').append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        if (!node.hasChildNodes()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            write(child, sb);
        }
        sb.append("</").append(node.getNodeName()).append('>');
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The first child element, or null. */
    static Element child(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The first descendant element with this name, or null. */
    static Element find(Element e, String name) {
        return (Element) e.getElementsByTagName(name).item(0);
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }
}
