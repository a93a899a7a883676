/*
 * Reacts to screen broadcasts. When the screen goes off it opens OnePiexlActivity. When the screen
 * comes on it broadcasts a "finish" action and then brings the home screen to the front.
 */
package com.dalrinia.alarmapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnePixelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { // 息屏

            Intent onepixelIntent = new Intent(context, OnePiexlActivity.class);
            // Needed because the receiver's context is not an Activity, so it can't start one in
            // an existing task.
            onepixelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(onepixelIntent);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { // 亮屏

            // 发送Activity结束的广播
            context.sendBroadcast(new Intent("finish"));

            // Starts the launcher with the home category after the finish broadcast, so the home
            // screen is shown.
            Intent mhomeIntent = new Intent(Intent.ACTION_MAIN);
            mhomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mhomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mhomeIntent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(mhomeIntent);
        }

    }

}
