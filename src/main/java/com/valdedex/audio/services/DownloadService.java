/*
 * Downloads each song from its url on one new thread, one after another, writing it as "artist -
 * title.mp3" into the folder PreferencesHelper.getPath gives. A failed download is logged and
 * skipped, so the rest still go ahead and no broadcast is sent for it. After the last song the
 * service stops itself for this start id.
 */
package com.valdedex.audio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valdedex.audio.models.Audio;
import com.valdedex.audio.preferences.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Saves the songs handed in the "audio" extra into the folder of PreferencesHelper.getPath and
 * sends "download_service.download_finished" for each one saved
 */
public class DownloadService extends Service {

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<Audio> songs = (List<Audio>) intent.getSerializableExtra("audio");
        new Thread(() -> {
            File folder = new File(PreferencesHelper.getPath(this));
            folder.mkdirs();
            for (Audio audio : songs) {
                // Characters not allowed in file names become underscores, so artist AC/DC with
                // title Live? gives AC_DC - Live_.mp3; songs with equal artist and title overwrite
                // each other.
                File file = new File(folder, (audio.artist + " - " + audio.title).replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3");
                try (InputStream in = new URL(audio.url).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    audio.file = file.getAbsolutePath();
                    // setPackage limits the broadcast to this app; the Audio now carries the file
                    // path set just above.
                    sendBroadcast(new Intent("download_service.download_finished").setPackage(getPackageName()).putExtra("audio", audio));
                } catch (IOException e) {
                    Log.e("DownloadService", "download failed: " + audio.url, e);
                }
            }
            // stopSelf(startId) stops the service only if no later start command has arrived, so
            // an overlapping batch keeps it alive.
            stopSelf(startId);
        }).start();
        // NOT_STICKY: if the process dies, the batch is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
