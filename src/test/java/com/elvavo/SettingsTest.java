package com.elvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvavo.connect.impl.ConnectionConfiguration;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.SettingValue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings store: the SDK configuration is kept in the settings table, credentials encrypted,
 * and the unregistered login is derived from the developer key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    @Test
    public void configurationKeepsCredentialsEncryptedAndDerivesTheUnregisteredLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectionConfiguration config = new ConnectionConfiguration(app);
        // As the SDK starts it: the connection seeds the credential encryption with the device id.
        ConnectionManager previous = swapConnection(null); // so the SDK's own connection is not disposed
        ConnectionManager connection = new ElvavoConnectMassMarketImpl(config);
        config.saveRegistration("dev-key", "caps", "123", "carrier.example", "sig");
        config.setUsername("+8613912345678@carrier.example/phone");
        config.setToken("secret-password");

        assertEquals("unreg+dev-key", config.getUnregisteredKey());
        assertEquals("+8613912345678@carrier.example", config.getUsername());
        assertEquals("carrier.example", config.getAlias());
        assertEquals("secret-password", config.getToken());
        String stored = new SettingValue("com.elvavo.user.current.user.password").getString();
        assertNotEquals("secret-password", stored);
        assertEquals(600, config.getHeartbeatInterval());

        ElvavoDatabase.ServerSettings.freshStartup.set(true);
        assertTrue(ElvavoDatabase.ServerSettings.freshStartup.getBoolean());
        assertEquals(connection, ConnectionManager.getInstance());
        connection.dispose();
        swapConnection(previous);
    }

    /** ConnectionManager's instance is JVM-wide: a test building its own puts the SDK's back. */
    static ConnectionManager swapConnection(ConnectionManager replacement) throws Exception {
        Field field = ConnectionManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        ConnectionManager previous = (ConnectionManager) field.get(null);
        field.set(null, replacement);
        return previous;
    }
}
