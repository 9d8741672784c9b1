package com.velvitia.wellappmessenger.testutil;

import android.app.Application;

import com.velvitia.wellappmessenger.RunnableThreadManager;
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
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
        resetApp(RuntimeEnvironment.getApplication());
    }

    /**
     * Points the app's singletons at the given application, or only forgets the last one with null. A socket left
     * open by a test holds a thread of the socket pool, so that pool goes too. Each is made again at once, before a
     * late thread of the last test can make it.
     */
    public static void resetApp(Application app) {
        try {
            clear(RunnableThreadManager.class, "messageTasksManager");
            clear(WellAppSQLiteHelper.class, "instance");
            clear(WellMessageData.class, "instace");
            clear(UserData.class, "instance");
            clear(ChatData.class, "instance");
            clear(NotificationUtility.class, "instance");
            Field holder = Class.forName(WellHttpsClient.class.getName() + "$LazySimpleHttpClientHolder").getDeclaredField("Instance");
            holder.setAccessible(true);
            Field context = WellHttpsClient.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(holder.get(null), null);
            WellApp.setCurrentActivity(null);
            if (app != null) {
                WellAppSQLiteHelper.getInstance(app);
                WellMessageData.getInstance(app);
                UserData.getInstance(app);
                ChatData.getInstance(app);
                NotificationUtility.getInstance(app);
                WellHttpsClient.getInstance(app);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
