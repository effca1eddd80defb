/*
 * Builds API method URLs for walls and playlists, runs each request on one background thread, and
 * delivers parsed Audio lists or error messages to every registered listener on the main thread.
 * Because the executor has a single thread and results are posted in order to the main looper,
 * callbacks arrive in the order the requests were made. The API base is read from preferences when
 * a request is made, not when it runs. Wall results go to onCompleteWall and playlist results to
 * onComplete.
 */
package com.valdedex.audio.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valdedex.audio.models.Audio;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Loads walls and playlists from the music API off the main thread and hands them to the
 * listeners on the main thread
 */
public class AudioService {

    public interface ListenerFragments {
        void onComplete(List<Audio> listaudio);

        void onCompleteWall(List<Audio> listaudio);

        void onError(String message);

        void onDelete(String message);
    }

    private final Context context;
    private final List<ListenerFragments> listeners = new ArrayList<>();
    /**
     * Callbacks are posted through this main-thread handler, so listeners may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AudioService(Context context) {
        this.context = context;
    }

    public void addListenerFragments(ListenerFragments listener) {
        listeners.add(listener);
    }

    public void removeListenerFragments(ListenerFragments listener) {
        listeners.remove(listener);
    }

    /**
     * Groups are addressed by negated id, so group 1 is requested as owner_id=-1; a friend goes by
     * its own id.
     */
    public void getGroupWall(int groupId, int offset) {
        getWall(-groupId, offset);
    }

    public void getFriendWall(int friendId, int offset) {
        getWall(friendId, offset);
    }

    private void getWall(int ownerId, int offset) {
        // One call fetches at most 100 posts from offset on, so a wall of 120 posts needs a second
        // call with offset 100.
        request("wall.get?owner_id=" + ownerId + "&offset=" + offset + "&count=100", true);
    }

    public void getPlaylist(int ownerId) {
        request("audio.get?owner_id=" + ownerId, false);
    }

    public void getPlaylistFriend(int friendId) {
        getPlaylist(friendId);
    }

    /**
     * Wall posts carry their songs as attachments; audio.get gives the songs themselves
     */
    private void request(String method, boolean wall) {
        // Read here on the caller's thread, so a change to api_url affects only requests made
        // afterwards, even if earlier ones are still queued.
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("api_url", "https://api.vk.com/method/") + method;
        executor.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // The \A delimiter makes Scanner return the whole body as one token; an empty body
                // throws NoSuchElementException, which the catch turns into onError.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // An error reply carries error_msg under error and yields onError with that text
                // instead of a list.
                if (json.has("error")) {
                    String message = json.getJSONObject("error").optString("error_msg");
                    post(listener -> listener.onError(message));
                    return;
                }
                JSONArray items = json.getJSONObject("response").getJSONArray("items");
                List<Audio> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!wall) {
                        list.add(new Audio(item));
                        continue;
                    }
                    // Posts without attachments are skipped and non-audio attachments ignored, so
                    // a wall list has one entry per audio attachment, in post order.
                    JSONArray attachments = item.optJSONArray("attachments");
                    for (int j = 0; attachments != null && j < attachments.length(); j++) {
                        JSONObject attachment = attachments.getJSONObject(j);
                        if ("audio".equals(attachment.optString("type"))) {
                            list.add(new Audio(attachment.getJSONObject("audio")));
                        }
                    }
                }
                post(listener -> {
                    if (wall) listener.onCompleteWall(list);
                    else listener.onComplete(list);
                });
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so listeners
                // always get a non-null string.
                post(listener -> listener.onError(String.valueOf(e.getMessage())));
            }
        });
    }

    private void post(Consumer<ListenerFragments> call) {
        handler.post(() -> {
            // Iterating a copy lets a listener add or remove listeners during the callback without
            // a ConcurrentModificationException; a listener removed mid-loop is still called this
            // time and skipped only on later posts.
            for (ListenerFragments listener : new ArrayList<>(listeners)) {
                call.accept(listener);
            }
        });
    }
}
