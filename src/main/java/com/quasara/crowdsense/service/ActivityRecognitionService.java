/*
 * Receives activity-recognition results from Google Play services and turns each confident result
 * into a new sampling interval for CrowdSenseService. For each intent it takes the most probable
 * activity and its confidence and pushes both to CrowdSenseService's static setters. It then
 * adjusts a copy of CrowdSenseService.deltaTimer by movement and coverage and clamps it to
 * MINIMUM_DELTA..MAXIMUM_DELTA. If the value changed, it writes it back and asks the running
 * instance to reschedule. A partial wake lock is held for the whole handling, and if no
 * CrowdSenseService instance exists the service is started again and the result is dropped.
 */
package com.quasara.crowdsense.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionService extends IntentService {
//***************************************************************************************************************************************
// Variables De Uso Interno
//***************************************************************************************************************************************
	private static final String TAG = "[CSS-ActivityRecognition]";

	/**
	 * Shared by every instance of this service; it is fetched once in onCreate and reused for each
	 * wake lock.
	 */
	private static PowerManager pm = null;
	/**
	 * Static, so these outlive this IntentService, which stops itself once its queue is empty;
	 * they are overwritten on each confident result.
	 */
	private static int last_actividad = 99, last_confiabilidad = 111;
	private int actividad = 3, confiabilidad;

	/**
	 * The name passed to super names the IntentService worker thread on which onHandleIntent runs,
	 * one intent at a time.
	 */
	public ActivityRecognitionService() {
		super("ActivityRecognitionService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Guarded so the PowerManager lookup runs only on the first onCreate in the process.
		if (pm == null) pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	  // Intents without a recognition result are ignored without taking the wake lock.
	  if (ActivityRecognitionResult.hasResult(intent)) {
		// Wakelock para que no se duerma CPU
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ActivityRecognition Wakelock");
		// Acquired without a timeout, so every exit path must release it; the finally block does,
		// and its isHeld check makes the extra release after the early returns harmless.
		wakeLock.acquire();
	
		try
		{
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			actividad = result.getMostProbableActivity().getType();
		    confiabilidad = result.getMostProbableActivity().getConfidence();
            // Local copy of the current interval in milliseconds (the 60000 step is 60 s); every
            // rule below changes this copy, and the shared value is written back only if the
            // result differs.
            int  deltaTime = CrowdSenseService.deltaTimer;
            boolean isCovered = CrowdSenseService.isCovered();

			// Called before the null-instance check, so even a result that is dropped still
			// updates the static activity and confidence.
			CrowdSenseService.setActividad(actividad);
            CrowdSenseService.setConfiabilidad(confiabilidad);


			//******************************************************************************************************************
			// Si no hay servicio no hay ActivityRecognition
			//******************************************************************************************************************
			if (CrowdSenseService.instance == null)
			{
				// lo recreo
				CrowdSenseService.CSstartService (getApplicationContext());
				Log.e("[CrowdSenseLib]", " CSS ActivityRecognitionService ATENCIÓN! INSTANCIA RECREADA POR COMPETENCIA DE MEMORIA (1)");
				if (wakeLock != null && wakeLock.isHeld())  wakeLock.release();
				// Returns without adjusting timing or informing the app for this result.
				return;
			}

			//******************************************************************************************************************
			// Máquina de Estados
			//******************************************************************************************************************
			last_actividad = actividad;
			// Results at 49% confidence or below stop after the setters above: there is no
			// interval change and no sendToApp call.
			last_confiabilidad = confiabilidad;
			// **************************
			//  Cambio de tiempos
			// **************************
            if (confiabilidad > 49) // Si la confiabilidad no es más de 50% ni caso.
            {
                // En vehículo o en bicicleta se acelera hasta el mínimo.
                if ( (actividad == DetectedActivity.IN_VEHICLE || actividad == DetectedActivity.ON_BICYCLE) && deltaTime > 125000)
                {
                    // Vehicle or bicycle above 125000 ms jumps straight to the minimum interval;
                    // at or below 125000 this rule leaves the value alone.
                    deltaTime = CrowdSenseService.MINIMUM_DELTA;
                }
                // En transición y sin cobertura se reduce el tiempo a la mitad.
                if ( (actividad == DetectedActivity.TILTING) && deltaTime > 125000)
                {
                    // TILTING halves the interval only without coverage, so 300000 becomes 150000;
                    // with coverage the value is kept.
                    if (!isCovered)
                        deltaTime /= 2;
                }

                // Andando: también cuenta si la app indica que se sigue andando.
                if ( actividad == DetectedActivity.ON_FOOT || actividad == DetectedActivity.RUNNING || actividad == DetectedActivity.WALKING
                        || ((actividad == DetectedActivity.STILL || actividad == DetectedActivity.TILTING)
                        && CrowdSenseService.instance.isWalking()))
                {
                    // Acelero hasta 1 min porque estoy andando.
                    if ( deltaTime > 125000) deltaTime = 60000; // 60s.

                    // Esto eleva la información hasta la app, porque el modo walking lo detecto la propia App no el Service.
                    // Y los otros dos sí se quedan en actividad.
                    if (actividad == DetectedActivity.STILL || (actividad == DetectedActivity.TILTING && CrowdSenseService.instance.isWalking()))
                    {
                        // STILL gets here only when isWalking() was true, because of the outer
                        // condition. Both STILL and TILTING with app-reported walking are
                        // therefore relabelled WALKING and re-sent, overriding the value pushed
                        // earlier. Example: STILL at 80%, isWalking true and an interval of 300000
                        // give 60000 and activity WALKING.
                        actividad = DetectedActivity.WALKING;
                        CrowdSenseService.setActividad(actividad);
                    }
                }

                // Si está detenido y hay cobertura dale más margen al tiempo para que no gaste batería.
                if (actividad == DetectedActivity.STILL)
                {
                    // Because a walking STILL was already relabelled above, this doubling applies
                    // only to STILL without walking; with coverage, 200000 becomes 400000 before
                    // the clamp below.
                    if (isCovered) deltaTime = deltaTime * 2;
                }


                // Clamping comes after all rules, so no halving, doubling or fixed value can leave
                // the interval outside MINIMUM_DELTA..MAXIMUM_DELTA.
                if (deltaTime > CrowdSenseService.MAXIMUM_DELTA) deltaTime = CrowdSenseService.MAXIMUM_DELTA;
                if (deltaTime < CrowdSenseService.MINIMUM_DELTA) deltaTime = CrowdSenseService.MINIMUM_DELTA;

                // Rescheduling only happens on a real change, so repeated results that give the
                // same interval leave the timer untouched.
                if (CrowdSenseService.deltaTimer != deltaTime)
                {
                    // instance is a shared static field, so it is checked again right before the
                    // reschedule calls use it.
                    try
                    {
                        // Competencia de tiempos!!!
                        if (CrowdSenseService.instance == null)
                        {
                            CrowdSenseService.CSstartService (getApplicationContext());
                            Log.e("[CrowdSenseLib]", " CSS ActivityRecognitionService ATENCIÓN! INSTANCIA RECREADA POR COMPETENCIA DE MEMORIA (2)");
                            if (wakeLock != null && wakeLock.isHeld())  wakeLock.release();
                            return;
                        }

                        // Lo acorto con disparo inmediato
                        if (deltaTime < CrowdSenseService.deltaTimer)
                        {
                            // deltaTimer is stored before each reschedule call, so that call runs
                            // with the new interval already in place.
                            CrowdSenseService.deltaTimer = deltaTime;
                            CrowdSenseService.instance.rescheduleDeltaTimerInmediateKick();
                        }
                        else
                        {
                            CrowdSenseService.deltaTimer = deltaTime;
                            // A longer interval is applied through the plain reschedule, without
                            // the immediate kick used for a shorter one.
                            CrowdSenseService.instance.rescheduleDeltaTimer();
                        }
                    }
                    catch(Exception e)
                    {
                        // Any failure while rescheduling is handled by stopping and restarting
                        // CrowdSenseService from the application context; a failure during that
                        // restart is only logged.
                        e.printStackTrace();
                        Log.e("[CrowdSenseLib]", "ActivityRecognitionService 1 " + e.getMessage());
                        try
                        {
                            Context ctx = getApplicationContext();
                            CrowdSenseService.CSstopService(ctx);
                            CrowdSenseService.CSstartService(ctx);
                        }
                        catch(Exception ee) {ee.printStackTrace();Log.e("[CrowdSenseLib]", "ActivityRecognitionService 2 " + ee.getMessage());}
                    }
                }

                // *********************************************************************************************
                // INFORMAR A LA APP
                // *********************************************************************************************
                if (CrowdSenseService.instance != null) {
                    Log.d("SIGNALMAP", " sendToApp onHandleIntent ActivityRecognitionService");
                    // Runs for every confident result, whether or not the interval changed, so the
                    // app receives the latest activity each time.
                    CrowdSenseService.instance.sendToApp(null);
                }

            }
		}
		catch (Exception e)
		{
			// Any exception ends handling of this result without a retry; the finally block still
			// releases the wake lock.
			e.printStackTrace();
			Log.e("[CrowdSenseLib]", "ActivityRecognitionService 3 " + e.getMessage());
		}
		finally
		{
			if (wakeLock != null && wakeLock.isHeld())  wakeLock.release();
		} // end finally
	  }
	}
	
/**
 * Maps an activity type to a Spanish label; RUNNING, WALKING and any type not listed fall through
 * to the same label as UNKNOWN.
 */
private static String getFriendlyName(int detected_activity_type) {
    switch(detected_activity_type) {
        case DetectedActivity.IN_VEHICLE:
            return "en coche";
        case DetectedActivity.ON_BICYCLE:
            return "en bicicleta";
        case DetectedActivity.ON_FOOT:
            return "andando";
        case DetectedActivity.STILL:
            return "detenido";
        case DetectedActivity.TILTING:
         	return "transición";
        case DetectedActivity.UNKNOWN:
            return "desconocida";
    }
    return "desconocida";
}
}
