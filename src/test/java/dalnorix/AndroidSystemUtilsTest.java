/*
 * Runs asset synchronization against an HttpServer on a free local port, set through the
 * dalnorix.server_url property. The server answers from the served map and logs every path in
 * requested. synchronize reads the outcome from the engine calls that ShadowWrapJNI recorded.
 */
package dalnorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AppStart;
import standin.AppTest;
import standin.ShadowWrapJNI;

/** Asset download against a local asset server. */
public class AndroidSystemUtilsTest extends AppTest {
    /**
     * Concurrent collections, because the server's thread writes requested while the test thread
     * clears and reads it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    private final List<String> requested = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            // A path missing from served gets 404 with length -1, which means no body at all.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("dalnorix.server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Launched after the property is set, so the app uses this server.
        activity = AppStart.launch().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("dalnorix.server_url");
    }

    /**
     * The date "2017/02/03" and time "04:05:06" are expected to be saved as the revision
     * "20170203040506".
     */
    private void serveRevision(String date, String directories, String assets) {
        served.put("/public/latest_revision.json", ("{\"revisions\":[{\"name\":\"r1\",\"date\":\"" + date
                + "\",\"time\":\"04:05:06\",\"totalSize\":\"30\",\"directories\":[" + directories
                + "],\"assets\":[" + assets + "]}]}").getBytes(StandardCharsets.UTF_8));
    }

    private boolean synchronize() throws Exception {
        requested.clear();
        ShadowWrapJNI.reset();
        AndroidSystemUtils.SynchronizeAssets(activity, true);
        // Waits for either final report; true means the second flag was set, which these tests
        // treat as a failed sync.
        idleUntil(() -> told("setSynchronizeAssetsInfo false false") || told("setSynchronizeAssetsInfo false true"));
        return told("setSynchronizeAssetsInfo false true");
    }

    @Test
    public void newRevisionIsDownloadedOnce() throws Exception {
        serveRevision("2017/02/03", "\"/img\",\"/snd\"", "\"/img/a.png\",\"/img/b.png\",\"/snd/c.ogg\"");
        served.put("/public/r1/img/a.png", new byte[10]);
        served.put("/public/r1/snd/c.ogg", new byte[5]);

        // b.png answers 404: the others are kept, the sync is an error and the revision is not saved.
        assertTrue(synchronize());
        String assets = activity.getApplicationInfo().dataDir + "/dl/res/assets";
        assertEquals(5, new File(assets + "/snd/c.ogg").length());
        assertEquals(AppPrefernce.INIT_REVISION_DATE, AppPrefernce.getAssetRevisionDate());

        served.put("/public/r1/img/b.png", new byte[15]);
        // With b.png served, 10 + 15 + 5 bytes match totalSize 30, so progress runs from 0 to 30
        // and the sync succeeds.
        assertFalse(synchronize());
        assertArrayEquals(new byte[15], Files.readAllBytes(new File(assets + "/img/b.png").toPath()));
        assertEquals(5, new File(assets + "/snd/c.ogg").length());
        assertTrue(told("setSynchronizeDownLoadInfo 0 30"));
        assertTrue(told("setSynchronizeDownLoadInfo 30 30"));
        assertEquals("20170203040506", AppPrefernce.getAssetRevisionDate());

        // The saved revision equals the served one, so only the revision file is fetched and
        // nothing is downloaded.
        assertFalse(synchronize());
        assertEquals(List.of("/public/latest_revision.json"), requested);
    }

    @Test
    public void entriesOutsideTheAssetsAreRefused() throws Exception {
        // Relative to dl/res/assets, the directory would land in dl/res/escaped and the asset in
        // dl/escaped.txt.
        serveRevision("2018/01/01", "\"/../escaped\"", "\"/../../escaped.txt\"");
        served.put("/public/r1/../../escaped.txt", new byte[3]);

        assertTrue(synchronize());
        File data = new File(activity.getApplicationInfo().dataDir);
        assertFalse(new File(data, "dl/res/escaped").exists());
        assertFalse(new File(data, "dl/escaped.txt").exists());
        assertEquals(AppPrefernce.INIT_REVISION_DATE, AppPrefernce.getAssetRevisionDate());
    }

    @Test
    public void noServerIsAnError() throws Exception {
        // With the server stopped, the revision file cannot be fetched, so synchronization fails.
        server.stop(0);
        assertTrue(synchronize());
    }
}
