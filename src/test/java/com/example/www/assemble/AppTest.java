package com.example.www.assemble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Starts the back-end replacement (stubs/backend) on a free port for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String CARD_LOGIN = "员工卡登录";
    static final String PASSWORD_LOGIN = "帐号密码登录";

    HttpServer server;

    @Before
    public void startBackend() throws Exception {
        server = backend.Backend.start(0);
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    String url(String page) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + page;
    }

    // What Setting saves
    static void save(String address, String mode) throws Exception {
        for (String[] file : new String[][] {{"a.txt", address}, {"b.txt", mode}}) {
            FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file[0], Context.MODE_PRIVATE);
            out.write(file[1].getBytes("UTF-8"));
            out.close();
        }
    }

    // The back end's reply to a form post, as the login screens get it
    String post(String page, String form) throws Exception {
        HttpPost post = new HttpPost(url(page));
        post.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
    }

    // Runs the main looper until the condition holds, for at most ten seconds
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Waits until the worker threads of these screens have ended
    static void awaitThreadsEnd(Class<?>... screens) {
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
                frame -> Arrays.stream(screens).anyMatch(screen -> frame.getClassName().startsWith(screen.getName() + "$"))));
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    // The next activity that the app starts, once it has started one
    static Intent started() {
        await(() -> app().peekNextStartedActivity() != null);
        return app().getNextStartedActivity();
    }

    private ActivityController<?> top;

    // Opens the screen that the intent names; the one opened before goes to the background
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) throws Exception {
        if (top != null && !top.get().isFinishing()) {
            top.pause().stop();
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        top = controller;
        return controller.get();
    }
}
