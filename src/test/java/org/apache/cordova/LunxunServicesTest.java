package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.Boot.LunxunServices;
import org.apache.cordova.Boot.State;
import org.apache.cordova.Boot.Storedata;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class LunxunServicesTest {
    private final Map<String, String> form = new HashMap<>();
    private String reply;
    private HttpServer server;
    private ServerSocket tunnel;
    private String files;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        State.STATE = "";
        State.MESSAGE = "";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        tunnel = tunnel(server.getAddress().getPort());
        proxy(tunnel.getLocalPort());
        System.setProperty("javax.net.ssl.trustStore", "stubs/poll/poll.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "pollpass");

        Application app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir() + "/files/";
        new File(files).mkdirs();
        Storedata.setdata(files + "count", "3");
        Storedata.setdata(files + "timeout", "5");
        Storedata.setdata(files + "kfile", "secret");
        Storedata.setdata(files + "kid", "42");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() throws IOException {
        server.stop(0);
        tunnel.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private static void proxy(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** The https proxy: answers CONNECT, speaks TLS as poll.example (stubs/poll/poll.p12) and relays to the server. */
    private static ServerSocket tunnel(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/poll/poll.p12")) {
            keys.load(in, "pollpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "pollpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    InputStream in = client.getInputStream();
                    for (int ends = 0, c = 0; ends < 4 && c >= 0; ends = c == '\r' || c == '\n' ? ends + 1 : 0) {
                        c = in.read();
                    }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, null, port, true);
                    ssl.setUseClientMode(false);
                    Socket plain = new Socket(InetAddress.getLoopbackAddress(), port);
                    pipe(ssl.getInputStream(), plain.getOutputStream());
                    pipe(plain.getInputStream(), ssl.getOutputStream());
                }
            } catch (IOException closed) {
                // tunnel closed at tearDown
            }
        }).start();
        return tunnel;
    }

    private static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (IOException ignored) {
                // either end closed
            }
        }).start();
    }

    private void poll() {
        Robolectric.buildService(LunxunServices.class).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long secondsToNextAlarm() {
        return (alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000;
    }

    @Test
    public void pollPostsFormAndNotifiesNewMessage() throws Exception {
        reply = "{\"next\":\"30\",\"state\":\"s1\",\"title\":\"Hello\",\"content\":\"text_._message_._7\",\"icon\":\"\"}";
        poll();
        await(() -> notifications.size() == 1);

        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(("secret" + form.get("time")).getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), form.get("ksession"));
        assertEquals("42", form.get("kid"));
        assertEquals("3", form.get("num"));

        Notification notification = notifications.getNotification(7);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("message", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("feiyu_message"));
        assertEquals("4", Storedata.getdata(files + "count"));
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(30, secondsToNextAlarm());
        assertEquals("s1", State.STATE);
    }

    @Test
    public void contentEndingInSeparatorStillNotifies() throws Exception {
        reply = "{\"next\":\"30\",\"state\":\"s1\",\"title\":\"Hello\",\"content\":\"text_._\",\"icon\":\"\"}";
        poll();
        await(() -> notifications.size() == 1);
        assertEquals("text", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unchangedStatePostsNothing() throws Exception {
        State.STATE = "s1";
        reply = "{\"next\":\"30\",\"state\":\"s1\",\"title\":\"Hello\",\"content\":\"text\",\"icon\":\"\"}";
        poll();
        await(() -> alarms.peekNextScheduledAlarm() != null);
        Thread.sleep(200);
        assertEquals(0, notifications.size());
    }

    @Test
    public void failedRequestRetriesInTwoSeconds() throws Exception {
        server.stop(0);
        try (ServerSocket closed = new ServerSocket(0)) {
            proxy(closed.getLocalPort());
        }
        poll();
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(2, secondsToNextAlarm());
        assertEquals("3", Storedata.getdata(files + "count"));
    }

    @Test
    public void unreadableReplyRetriesInTwoSeconds() throws Exception {
        reply = "ksession refused";
        poll();
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(2, secondsToNextAlarm());
    }

    @Test
    public void stopEndsPollAtNextReply() throws Exception {
        BootserviceTest.exec(MainActivityTest.launch(null).get(), "stop");
        reply = "{\"next\":\"30\",\"state\":\"s1\",\"title\":\"Hello\",\"content\":\"text\",\"icon\":\"\"}";
        poll();
        await(() -> "1".equals(Storedata.getdata(files + "count")));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("", State.MESSAGE);
        assertEquals(0, notifications.size());
    }
}
