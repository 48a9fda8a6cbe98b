package com.m800.sdk;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.com.jallatec.xiaoka.communicate.utils.M800ConfigHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class M800SdkTest {

    @Test
    public void configuredAsTheAppDoesTheSdkHasEveryManager() {
        Application app = RuntimeEnvironment.getApplication();
        M800SDK.setLogLevel(1794);
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, app);
        M800SDK.setConfiguration(config);

        M800SDK sdk = M800SDK.getInstance();
        assertNotNull(sdk);
        assertNotNull(sdk.getManagement());
        assertNotNull(sdk.getCreditManager());
        assertNotNull(sdk.getContactManager());
        assertNotNull(sdk.getFindUserManager());
        assertNotNull(sdk.getRateManager());
        assertNotNull(sdk.getMultiUserChatRoomManager());
        assertNotNull(sdk.getChatMessageManager());
        assertNotNull(sdk.getLifeCycleManager());
    }
}
