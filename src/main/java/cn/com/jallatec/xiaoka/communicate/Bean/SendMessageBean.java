package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * The understood voice order "send a message saying ...": semantic.slots.intent.message holds
 * the text to send.
 */
public class SendMessageBean {
    private Semantic semantic;

    public Semantic getSemantic() {
        return semantic;
    }

    public static class Semantic {
        private Slots slots;

        public Slots getSlots() {
            return slots;
        }
    }

    public static class Slots {
        private Intent intent;

        public Intent getIntent() {
            return intent;
        }
    }

    public static class Intent {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
