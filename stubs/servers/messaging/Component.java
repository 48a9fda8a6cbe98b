package servers.messaging;

/**
 * A service of the replacement messaging server that answers IQs addressed to its own domain
 * (mgmt.elvavo.com, search.elvavo.com): the XMPP side hands it the child element of each IQ and
 * sends back its answer.
 */
public interface Component {

    /**
     * @param from the sender's full JID, as the stream bound it
     * @param type the IQ's type (get or set)
     * @param child the IQ's child element, as XML
     * @return the child element of the result IQ, as XML, or null for an empty result
     * @throws Fault for an error IQ
     */
    String answer(String from, String type, String child) throws Fault;

    /**
     * An IQ error with its XMPP condition (for example bad-request, item-not-found) and, for the
     * management service, the code and name of com.elvavo.type.ElvavoError that the SDK reads.
     */
    class Fault extends Exception {
        public final String condition;
        public final int code;
        public final String name;

        public Fault(String condition, String text) {
            this(condition, text, -1, null);
        }

        public Fault(String condition, String text, int code, String name) {
            super(text);
            this.condition = condition;
            this.code = code;
            this.name = name;
        }

        /** The error element's extension for the code (management-error), or "". */
        public String extension() {
            return code < 0 ? "" : "<management-error xmlns=\"jabber:iq:elvavo:management\" code=\"" + code + "\" name=\"" + name + "\"/>";
        }
    }
}
