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

    /** An IQ error with its XMPP condition (for example bad-request, item-not-found). */
    class Fault extends Exception {
        public final String condition;

        public Fault(String condition, String text) {
            super(text);
            this.condition = condition;
        }
    }
}
