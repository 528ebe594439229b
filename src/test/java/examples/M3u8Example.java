/*
 * Runs M3u8DownloadServer against a real playlist given by -Dm3u8 and prints every call and reply.
 * It registers for events, starts the download and waits for success or error. It then starts the
 * local server, fetches the local playlist if the download finished, and reports and clears the
 * cache. The port comes from -Dport, 8686 by default.
 */
package examples;

import com.dorrobex.m3u8down.britezo.M3u8DownloadServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Part D, as script calls the module: mvn test -Dtest=M3u8Example -Dm3u8=URL [-Dport=8686] */
@RunWith(RobolectricTestRunner.class)
public class M3u8Example {

    private final M3u8DownloadServer module = new M3u8DownloadServer(new UZWebView(RuntimeEnvironment.getApplication()));

    /** Calls jsmethod_name as the engine does; the context prints each reply. */
    private UZModuleContext call(String name, String params) throws Exception {
        System.out.println(name + "(" + params + ")");
        UZModuleContext context = new UZModuleContext(params);
        M3u8DownloadServer.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        return context;
    }

    @Test
    public void run() throws Exception {
        // JSONObject builds {"url": ...}, so quotes or backslashes in the URL are escaped. The
        // same string is reused as params for every call that takes a url.
        String url = new JSONObject().put("url", System.getProperty("m3u8")).toString();
        UZModuleContext events = call("addEventListener", "{}");
        call("start", url);
        // Ends on success or error, or when no event arrives for 60 seconds. Other events are only
        // printed, by the context.
        for (JSONObject event; (event = events.replies.poll(60, TimeUnit.SECONDS)) != null; ) {
            String type = event.getJSONObject("ret").getString("evenType");
            if (type.equals("onDownloadSuccess") || type.equals("onDownloadError")) {
                break;
            }
        }
        call("startServer", "{\"port\": " + System.getProperty("port", "8686") + "}");
        // optJSONObject gives null when the reply has no data, as for a download that did not
        // finish, and then the fetch below is skipped.
        JSONObject data = call("isDownloadFinish", url).replies.poll(10, TimeUnit.SECONDS).getJSONObject("ret").optJSONObject("data");
        if (data != null) {
            try (InputStream in = new URL(data.getString("localUrl")).openStream()) {
                String playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Prints at most the first 300 characters of the playlist.
                System.out.println("local playlist:\n" + playlist.substring(0, Math.min(300, playlist.length())));
            }
        }
        call("getCacheSize", url);
        call("getCacheSize", "{}");
        call("stopServer", "{}");
        // Clearing the cache at the end means the next run downloads again instead of being
        // refused as already finished.
        call("clearCache", url);
    }
}
