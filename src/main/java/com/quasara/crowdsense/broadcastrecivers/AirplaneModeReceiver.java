package com.quasara.crowdsense.broadcastrecivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quasara.crowdsense.service.CrowdSenseService;

/**
 * Recibe los eventos de modo avion. En este :
 * 1- Explicitamente llama servicio a kickGetPos , ya que con el modo avion 
 * (que apaga radios) quiza no "bombeara" debidamente "GetPos" 
 * 2- Detiene el servicio de Recordeo (para que no se recorra btaerit.)
 */

public class  AirplaneModeReceiver  extends BroadcastReceiver {

    /**
     * If "state" is missing, the default of true treats the event as airplane mode switched on.
     */
    @SuppressLint("InlinedApi")
	@Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("[AirplaneModeReceiver].[onReceive]", "init");
         
        //OBTENER VALOR DE MODO AVION 
        boolean isModeAirplaneOn = intent.getBooleanExtra("state", true); 
       
        Log.d("[AirplaneModeReceiver].[onReceive]",
    		  "CrowdSenseService.isRunning(): "+CrowdSenseService.isRunning());	    	  
        // Acts only on real transitions: stop a running service when airplane mode turns on, start
        // a stopped one when it turns off; otherwise nothing happens.
        if (isModeAirplaneOn && CrowdSenseService.isRunning()) {
    	  
    	    Log.d("[AirplaneModeReceiver].[onReceive]",
    		    "CrowdSenseService.CSstopService");
    	  
    	    /* Marca el servicio con estado de modo Avion */
    	    CrowdSenseService.setAirplaneMode(true);
    	    // Requests a position before the stop below, since the radios are going down.
    	    CrowdSenseService.kickGetPos(context);

    	    /* Mata el servicio de momento */
	        CrowdSenseService.CSstopService(context);
	      
	    } else if (!isModeAirplaneOn && !CrowdSenseService.isRunning()) {
		   
		    Log.d("[AirplaneModeReceiver].[onReceive]",
	    		    "CrowdSenseService.CSstartService");
		  
		    /* Marca el servicio con estado de NO modo Avion */
	        CrowdSenseService.setAirplaneMode(false);
	        CrowdSenseService.setWantBroadcasts(true);
	        CrowdSenseService.setWantRefresh(true);
	       
	        // Reuses the boot path so the restart also posts the ongoing notification; the
	        // airplane-mode intent is passed on unchanged.
	        BootCompleteReceiver bootCompleteReceiver = new BootCompleteReceiver();
	        bootCompleteReceiver.onReceive(context, intent);
	    }
	
	    Log.d("[AirplaneModeReceiver].[onReceive]", "end");
	}
}
