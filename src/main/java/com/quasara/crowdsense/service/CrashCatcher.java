package com.quasara.crowdsense.service;

import android.app.Service;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Becomes the default uncaught-exception handler for the process. It builds a crash report, offers
 * it by e-mail, writes it and the filtered logcat to storage, and then passes the crash on to the
 * handler that was there before.
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler
{
//**************************************************************************************************************************
// Variables de Uso Interno
//**************************************************************************************************************************
	// Destinatario de los logs
	private static final String MSG_SENDTO = "reports@mail.example", MSG_BODY = "Por favor envíe este correo para corregir la aplicación. No se incluye ninguna información personal en su contenido). (APP)", MSG_SUBJECT_TAG = "Informe de Error";
	// Path donde se estan las trazas de SignalMap
	public static final String TRACES = CrowdSenseService.SDCARD_PATH;
	// Para pasarle el control luego
	private Thread.UncaughtExceptionHandler oldHandler;
	
	//Service, para enviar mails
	private Service servi;
	
//**************************************************************************************************************************
// Constructor
//**************************************************************************************************************************
	public CrashCatcher(Service servi)
	{
		// The old handler is saved before this one replaces it, so the crash can be passed on to
		// it later.
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.servi = servi;
	}

	
	//**************************************************************************************************************************
	// Manejador de Excepciones -> enviar las trazas al autor y guardarlas
	//**************************************************************************************************************************
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// Every step of the report is wrapped in a try, so a failure while reporting never stops
		// the crash from being passed on.
		try
		{
			// Creando la traza
			StackTraceElement[] arr = ex.getStackTrace();
			String report = ex.toString()+"\n\n";
			report += "--------- Stack trace ---------\n\n";
			report += thread.toString()+"\n\n";
			for (int i=0; i<arr.length; i++) report += "    "+arr[i].toString()+"\n";
			report += "-------------------------------\n\n";

			// Si hay alguna traza colgada de alguna llamada como causa
			report += "--------- Cause ---------\n\n";
			// Only the first cause is added to the report; deeper causes are left out.
			Throwable cause = ex.getCause();
			if (cause != null)
			{
				report += cause.toString() + "\n\n";
				arr = cause.getStackTrace();
				for (int i=0; i<arr.length; i++) report += "    "+arr[i].toString()+"\n";
			}
			report += "-------------------------------\n\n";
			
			sendDebugReportToAuthor(report);

			// Ahora por si acaso tambien guardamos los Debug Logs + la traza del error en SDCARD
			// The file name has a millisecond timestamp, so each crash writes a separate file
			// in TRACES.
			try (FileOutputStream trace = new FileOutputStream(TRACES+"/"+System.currentTimeMillis()+"-exception.txt", true)) {
				trace.write(report.getBytes());
			} catch (IOException ioe) {}

			// ******************************************************************************************************
			// Y ahora tambien los LogCat (ADB LOGS)
			// ******************************************************************************************************
			try {
				// The logcat file is written after the report and gets its own timestamp, so its
				// name can differ from the report's.
				writeADBLogs();
			} catch (Exception ig) {}
		}
		catch (Exception ex2) {}
		
		// **************************************************************************
		// Y ahora pasando el control, para que el sistema actue como si nada
		// **************************************************************************
		if (oldHandler != null) oldHandler.uncaughtException(thread, ex);
	}
	
//**************************************************************************************************************************
// Recoger los LogCat
//**************************************************************************************************************************
	public void writeADBLogs() 
	{
		BufferedWriter out;
		try 
		{
			// The "-logcat.txt" file is opened in append mode.
			File file = new File(TRACES+"/"+System.currentTimeMillis()+"-logcat.txt");
			out = new BufferedWriter(new FileWriter(file, true));
			// Esto para que salgan solo las cosas propias, porque emiten varias liberias de la plataforma con SignalMap
			Process process = Runtime.getRuntime().exec("logcat -v threadtime -d ActivityManager:I AndroidRuntime:E PowerManagerService:V [SignalMap]:V [CrowdSenseLib]:V [CSS-ActivityRecognition]:V *:S");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) 
			{
				// This copies logcat lines until the stream ends; "-d" makes logcat dump and exit,
				// so the loop does end.
				out.write(line);
				out.newLine();
			}
			out.flush();
			out.close();
			bufferedReader.close();
		} 
		catch (IOException e) {e.printStackTrace();}
	}
//**************************************************************************************************************************
// Leer el voltaje de la batería
//**************************************************************************************************************************
	public long getMilivolts()
	{
		// Returns 0 when the file is missing, when it cannot be read, or when its first line is
		// not a number.
		long millivolt = 0;
		try
		{
			File file = new File("/sys/class/power_supply/battery/voltage_now");
			if (file.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				String str =  br.readLine();
				br.close();
				// The file holds microvolts.
				millivolt = Long.parseLong(str) / 1000;
			}
		} 
		catch(NumberFormatException e)
		{
			// Se ignora
		}
		catch (IOException e) 
		{
			// Se ignora
		}
		
	    return (millivolt);
	}
//**************************************************************************************************************************
// Recoger los LogCat
//**************************************************************************************************************************
	private void catchDaLogs()
	{
		BufferedReader bufferedReader = null;
		try
		{
		    // This is a logcat dump like the one above, but it is kept in memory and sent by
		    // e-mail instead of written to a file.
		    Process mLogcatProc = Runtime.getRuntime().exec(new String[]{ "logcat", "-d", "-v threadtime", "AndroidRuntime:E PowerManagerService:V [SignalMap]:V [CrowdSenseLib]:V *:S"});
		    bufferedReader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
		    
			StringBuilder log = new StringBuilder();
		    String line;
		    String separator = System.getProperty("line.separator");
		    while ((line = bufferedReader.readLine()) != null)
		    {
		      log.append(line);
		      log.append(separator);
		    }
		    
		    sendDebugReportToAuthor(log.toString());
		}
		catch (IOException e) {}
		finally
		{
		  if (bufferedReader != null)
		  {
		    try {bufferedReader.close();} catch (IOException e) {}
		  }
		}
	}

//**************************************************************************************************************************
// Enviar informe al autor
//**************************************************************************************************************************
	public Boolean sendDebugReportToAuthor(String aReport)
	{
		// A null report returns true without sending anything.
		if (aReport != null)
		{
			// Enviar el mail con las trazas
			Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			// Informacion
			String theSubject = getClass().getCanonicalName() + " " + MSG_SUBJECT_TAG;
			// The notice is put both before and after the report.
			String theBody = "\n"+MSG_BODY+"\n\n"+aReport+"\n\n"+MSG_BODY;
			
			theIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {MSG_SENDTO});
			theIntent.putExtra(android.content.Intent.EXTRA_TEXT, theBody);
			theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, theSubject);
			theIntent.setType("message/rfc822");
			// A service starts activities in a new task
			theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Si hay alguien que permita enviar...
			Boolean hasSendRecipients = servi.getPackageManager().queryIntentActivities(theIntent, 0).size() > 0;
			if (hasSendRecipients)
			{
				// Abre la aplicación que acepte el envío
				servi.startActivity(theIntent);
				return (true);
			}
			else
			{
				return (false);
			}
		}
		else
		{
			return (true);
		}
	}

//**************************************************************************************************************************
}
