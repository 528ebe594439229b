/*
 * Runs the ijkplayer kernel and the music service on media from -Dmedia under Robolectric,
 * printing each listener callback and a summary of player state. The main looper only moves
 * forward when idled, so each step is followed by run(millis) to let posted work and callbacks
 * happen. The kernel test plays, pauses, seeks to the middle, speeds up and takes a snapshot. The
 * service test plays a two-item list the same way, then destroys the service.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.britezo.ijkplayer.kernel.IjkKernelListener;
import com.britezo.ijkplayer.kernel.IjkplayerKernel;
import com.britezo.ijkplayer.ui.IControlPLayer;
import com.britezo.ijkplayer.ui.IjkMusicService;
import com.britezo.ijkplayer.ui.PlayConfig;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Parts B and C: mvn test -Dtest=PlayerExample -Dmedia=FILE_OR_URL [-Dmedia2=FILE_OR_URL -Dkey=1]
 * (#kernel or #service runs one of the two).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /** Prints each call of the given listener type. */
    private static <T> T printer(Class<T> type, String who) {
        // A dynamic proxy implements the interface by printing each method name and its arguments,
        // then returning null. That suits void methods, but a method returning a primitive would
        // throw when the null is unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println(who + ": " + method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        }));
    }

    private static void run(long millis) {
        // Advances the paused main looper by millis, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void kernel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IjkplayerKernel kernel = new IjkplayerKernel(activity);
        // Gives the kernel view a 320 x 240 size in the activity before playback starts.
        activity.setContentView(kernel, new ViewGroup.LayoutParams(320, 240));
        kernel.setCustomListener(printer(IjkKernelListener.class, "kernel"));
        kernel.startVideo(System.getProperty("media"), false, null);
        run(1000);
        kernel.pause();
        // Seeks to half the duration as read at this moment. If the duration is still 0, this
        // seeks to 0.
        kernel.seekTo(kernel.getDuration() / 2);
        kernel.setSpeed(1.5f);
        kernel.start();
        run(200);
        System.out.println("duration " + kernel.getDuration() + " ms, position " + kernel.getCurrentPosition()
                + " ms, speed " + kernel.getSpeed() + ", buffered " + kernel.getPlayableDuration() + "%, tcp speed "
                + kernel.getTcpSpeed() + " B/s, audio tracks " + kernel.getAudioTrack() + ", meta " + kernel.getMediaMetaInfo());
        kernel.takeSnapshot(bitmap -> System.out.println("snapshot " + bitmap.getWidth() + "x" + bitmap.getHeight()));
        kernel.stopPlayback();
    }

    @Test
    public void service() throws Exception {
        String media = System.getProperty("media");
        JSONArray list = new JSONArray().put(new JSONObject().put("url", media))
                .put(new JSONObject().put("url", System.getProperty("media2", media)));
        IjkMusicService service = new IjkMusicService(7, new PlayConfig(), Robolectric.buildActivity(Activity.class).setup().get());
        // Integer.getInteger reads -Dkey as an int, giving 1 when it is unset or not a number.
        service.playUrl("", list, Integer.getInteger("key", 1), printer(IControlPLayer.class, "controller"));
        run(300 + 1000);
        service.pause();
        // The cast binds to getDuration() before the division, so the halving is integer division:
        // a duration of 7001 gives 3500.
        service.seekTo((int) service.getDuration() / 2);
        service.setSpeed(2);
        service.start();
        run(200);
        System.out.println("duration " + service.getDuration() + " ms, position " + service.getCurrentPosition()
                + " ms, speed " + service.getCurrentSpeed());
        // onDestroy is called directly because this service was made with new, not started by the
        // system.
        service.onDestroy();
    }
}
