/*
 * Keeps a running distance total: each broadcast adds its long extra to an int saved in default
 * preferences under that same key.
 */
package com.quasara.crowdsense.broadcastrecivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DistanceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences dsp =  PreferenceManager.getDefaultSharedPreferences(context);
        long distancia = intent.getLongExtra("com.quasara.crowdsense.LAST_DISTANCE", 0);
        int distancia_almacenada = dsp.getInt("com.quasara.crowdsense.LAST_DISTANCE", 0);
        // Stored 120 plus extra 35 gives 155; a missing extra adds 0. Extras beyond int range make
        // parseInt throw.
        int distancia_total=distancia_almacenada+ Integer.parseInt(String.valueOf(distancia));

        dsp.edit().putInt("com.quasara.crowdsense.LAST_DISTANCE", distancia_total).commit();
    }
}
