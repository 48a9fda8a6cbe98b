package servers.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The accounts of the replacement messaging server: a user name (the local part of its JID) with
 * its password and phone number. The management service signs users up; the XMPP service logs
 * them in.
 */
public class Users {

    public static final class User {
        public final String name;
        public final String phone;
        public volatile String password;

        User(String name, String phone, String password) {
            this.name = name;
            this.phone = phone;
            this.password = password;
        }
    }

    private final Map<String, User> byName = new HashMap<>();

    public synchronized User add(String name, String phone, String password) {
        User user = new User(name, phone, password);
        byName.put(name, user);
        return user;
    }

    public synchronized User get(String name) {
        return byName.get(name);
    }

    public synchronized User byPhone(String phone) {
        for (User user : byName.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    public synchronized boolean authenticate(String name, String password) {
        User user = byName.get(name);
        return user != null && user.password != null && user.password.equals(password);
    }
}
