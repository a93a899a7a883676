package com.dalrinia.alarmapp;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Background music service: while it runs it plays a silent clip in a loop, so the system keeps
 * the process alive, and listens for the screen going off and on through OnePixelReceiver.
 */
public class PlayerMusicService extends Service {
    public final String TAG = "PlayerMusicService";
    private MediaPlayer mMediaPlayer;
    private OnePixelReceiver mOnePixelReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silent);
        mMediaPlayer.setLooping(true);
        mOnePixelReceiver = new OnePixelReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mOnePixelReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            Log.i(TAG, "playing silent music");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mOnePixelReceiver);
        mMediaPlayer.stop();
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
