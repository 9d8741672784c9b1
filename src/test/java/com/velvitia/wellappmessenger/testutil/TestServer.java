package com.velvitia.wellappmessenger.testutil;

import android.app.Application;

import com.velvitia.wellappmessenger.WellApp;
import com.velvitia.wellappmessenger.WellHttpsClient;
import com.velvitia.wellappmessenger.classes.ChatData;
import com.velvitia.wellappmessenger.classes.NotificationUtility;
import com.velvitia.wellappmessenger.classes.UserData;
import com.velvitia.wellappmessenger.classes.WellAppSQLiteHelper;
import com.velvitia.wellappmessenger.classes.WellMessageData;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Starts the replacement messenger server of stubs/server once for the whole test JVM, and points the app's
 * singletons at this test's application: they keep the context of the test that made them first, while each
 * test has a new application. Call it at the start of each test.
 */
public final class TestServer {
    private TestServer() {
    }

    public static void ensureStarted() {
        try {
            StubServer.start();
            Application app = RuntimeEnvironment.getApplication();
            // Each is made again at once, before a late thread of the last test can make it.
            clear(WellAppSQLiteHelper.class, "instance");
            WellAppSQLiteHelper.getInstance(app);
            clear(WellMessageData.class, "instace");
            WellMessageData.getInstance(app);
            clear(UserData.class, "instance");
            UserData.getInstance(app);
            clear(ChatData.class, "instance");
            ChatData.getInstance(app);
            clear(NotificationUtility.class, "instance");
            NotificationUtility.getInstance(app);
            Field context = WellHttpsClient.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(WellHttpsClient.getInstance(app), null);
            WellHttpsClient.getInstance(app);
            WellApp.setCurrentActivity(null);
        } catch (Exception e) {
            throw new IllegalStateException("replacement server or app state not ready", e);
        }
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
