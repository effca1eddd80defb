/*
 * Unpacks the Audio from the "audio" extra of a received broadcast and hands it to the subclass's
 * onDownloadFinished, which gets null if the extra is absent.
 */
package com.valdedex.audio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdedex.audio.models.Audio;

/**
 * Receives "download_service.download_finished" with the downloaded Audio
 */
public abstract class DownloadFinishedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onDownloadFinished((Audio) intent.getSerializableExtra("audio"));
    }

    public abstract void onDownloadFinished(Audio audio);
}
