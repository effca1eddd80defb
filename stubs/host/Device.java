/*
 * Stand-in for the Android device: runs the app under Robolectric. start() serves stubs/sample.txt
 * from the music API stand-in, opens ListActivity for the sample group and prints its lists.
 * Run: mvn -q test -Dtest=Device
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.valdedex.audio.activities.ListActivity;
import com.valdedex.audio.models.Audio;
import com.valdedex.player.R;

import musicapi.MusicApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Device {

    /** Opens ListActivity with the given extra against the API at apiUrl and waits until its lists are loaded. */
    public static ListActivity open(String apiUrl, String extra, int id) {
        return controller(apiUrl, extra, id).get();
    }

    /** As open, but hands back the controller, so that a test can close the screen. */
    public static ActivityController<ListActivity> controller(String apiUrl, String extra, int id) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("api_url", apiUrl).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra(extra, id);
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, intent).setup();
        await(() -> !controller.get().refreshLayout.isRefreshing());
        return controller;
    }

    /** Runs the main looper until done holds, while the app's background threads work. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static ListView list(ListActivity activity, int container) {
        return activity.findViewById(container).findViewById(R.id.list);
    }

    @Test
    public void start() throws Exception {
        MusicApiStub api = new MusicApiStub(Paths.get("stubs/sample.txt"), 0);
        ListActivity activity = open(api.url(), "group_id", 1);
        for (int container : new int[]{R.id.wall_container, R.id.songs_container}) {
            System.out.println(container == R.id.wall_container ? "Wall:" : "Songs:");
            ListView list = list(activity, container);
            for (int i = 0; i < list.getCount(); i++) {
                Audio audio = (Audio) list.getItemAtPosition(i);
                System.out.println("  " + audio.artist + " - " + audio.title + " (" + audio.url + ")");
            }
        }
        api.stop();
    }
}
