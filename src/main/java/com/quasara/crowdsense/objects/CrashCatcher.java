/*
 * Catches uncaught exceptions for an Activity, records them and offers each report for sending by
 * email. initialize() first sends any report left from an earlier run, then installs this object
 * as the process-wide default handler, keeping the handler it replaces. On a crash,
 * uncaughtException writes a stack trace file and a logcat dump to the traces folder. submit()
 * then saves a fuller report to a private app file and posts run() to the UI thread, which reads
 * that file back and starts a send intent. Last, the exception is passed on to the earlier
 * handler.
 */
package com.quasara.crowdsense.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.quasara.crowdsense.common.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CrashCatcher implements Thread.UncaughtExceptionHandler, Runnable {

	private Activity mAct = null;
	private Thread.UncaughtExceptionHandler mDefaultUEH;

	/**
	 * Name of the private app file that holds the latest debug report, from the moment submit()
	 * saves it until a send activity has been started for it.
	 */
	public static final String ExceptionReportFilename = "postmortem.trace";
	/**
	 * Folder for the timestamped trace and logcat files. If it is missing or not writable, those
	 * writes fail and the errors are swallowed.
	 */
	public static final String TRACES                  = Common.SDCARD_PATH;

	private static final String MSG_SENDTO     = "crash-reports@mail.example";
	private static final String MSG_SUBJECT_TAG= "Informe de Error";
	private static final String MSG_BODY       = "Por favor envíe este correo para corregir la aplicación. No se incluye ninguna información personal en su contenido). (SRV)";              

	/**
	 * The report lists the exception, the thread, every stack frame, and then the first-level
	 * cause with its frames. The cause's own cause is not followed.
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		/**
		 * Try to stack trace
		 */
		try {
			StackTraceElement[] arr = ex.getStackTrace();

			String report = ex.toString() + "\n\n";

			report += "--------- Stack trace ---------\n\n";
			report += thread.toString() + "\n\n";

			for (int i = 0; i < arr.length; i++) {
				report += "    " + arr[i].toString() + "\n";
			}

			report += "-------------------------------\n\n";

			report += "--------- Cause ---------\n\n";

			Throwable cause = ex.getCause();

			if(cause != null) {

				report += cause.toString() + "\n\n";

				arr     = cause.getStackTrace();

				for (int i = 0; i < arr.length; i++) {
					report += "    " + arr[i].toString() + "\n";
				}
			}

			report += "-------------------------------\n\n";

			/**
			 * Try to save the generated report
			 */
			// The file name begins with the current time in milliseconds, so each crash writes
			// a new file.
			try (FileOutputStream trace = new FileOutputStream(TRACES + "/" + System.currentTimeMillis() + "-exception.txt", true)) {

				// A failure to write is swallowed here and does not reach the outer catch, so the
				// logcat dump and submit still run.
				trace.write(report.getBytes());

			} catch (IOException ioe) {
			}

		} catch (Exception e) {
			// If building the report itself threw, the logcat dump is skipped, but the report is
			// still submitted and the exception is still passed on.
			submit(ex);
			bubbleUncaughtException(thread, ex);
			return;
		}

		// Si la traza del trazado (sic) ha ido bien, recoger los logs
		try {
			writeADBLogs("dump por exception");
		} catch (Exception e) {
		}

		// Submitting comes before bubbling because the earlier handler may end the process; saving
		// first keeps the report.
		submit(ex);
		bubbleUncaughtException(thread, ex);
	}

	/**
	 * Dumps the current logcat buffer into a new file named after the current time and the flag.
	 * The -d option makes logcat exit after dumping, and *:S silences every tag not listed.
	 */
	public void writeADBLogs(String flag){
		try {

			File file = new File(TRACES + "/" + System.currentTimeMillis() + "-" + flag + "-logcat.txt");

			BufferedWriter out = new BufferedWriter(new FileWriter(file, true));

			//Tag of interest
			Process process = Runtime.getRuntime().exec("logcat -v threadtime -d ActivityManager:I AndroidRuntime:E PowerManagerService:I [SignalMap]:V [CSS-ActivityRecognition]:V [CrowdSenseLib]:V *:S");

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String oneLine = null;
			while ((oneLine = bufferedReader.readLine()) != null) {
				out.write(oneLine);
				out.newLine();
			}

			out.flush();
			out.close();
			bufferedReader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @return
	 * 		Battery voltage of the phone
	 */
	public long getMilivolts() {
		try {
			// The voltage file holds microvolts, so 3850000 gives 3850. A missing file, an empty
			// file or non-numeric text gives 0.
			long milivolts = 0;
			File voltageFile = new File("/sys/class/power_supply/battery/voltage_now");
			if(voltageFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(voltageFile));
				String line = br.readLine();
				br.close();
				// The file holds microvolts.
				milivolts = Long.parseLong(line) / 1000;
			} else {
				milivolts = 0;
			}
			return milivolts;
		} catch (NumberFormatException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		}
	}


	/*
	 * retrieves log cat data
	 */
	private void catchDaLogs(){

		BufferedReader reader = null;

		try {

			Process mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v threadtime","AndroidRuntime:E [SignalMap]:V [CrowdSenseLib]:V *:S"});
			reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			String separator = System.getProperty("line.separator");

			while ((line = reader.readLine()) != null) {
				log.append(line);
				log.append(separator);
			}

		} catch (IOException e) {
		}finally{

			if (reader != null){

				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * This stores whichever handler is the default at construction time, and
	 * bubbleUncaughtException later passes exceptions to that handler.
	 */
	public CrashCatcher(Activity aAct) {
		super(); 
		this.mAct = aAct;
		this.mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}


	/**
	 * Needs a non-null Activity. Any pending report is sent before this object becomes the
	 * handler, so an old report is not mixed up with a new crash.
	 */
	public void initialize() {
		if (this.mAct == null) {
			throw new NullPointerException();
		}

		// send any pending debug stack trace
		this.sendDebugReportToAuthor();

		Thread.setDefaultUncaughtExceptionHandler(this);
	}


	/**
	 * The earlier handler is put back only if this object is still the default, so a handler
	 * installed on top of it later is not removed.
	 */
	public void restoreOriginalHandler() {
		if (Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
			Thread.setDefaultUncaughtExceptionHandler(this.mDefaultUEH);
		}
	}


	@Override
	protected void finalize() throws Throwable {
		this.restoreOriginalHandler();
		super.finalize();
	}


	/**
	 * When the earlier handler is also a CrashCatcher, its reporting is skipped and the exception
	 * goes down the chain to the first handler that is not one. With no earlier handler, nothing
	 * is called.
	 */
	protected void bubbleUncaughtException(Thread t, Throwable e) {
		if (this.mDefaultUEH != null) {
			if (this.mDefaultUEH instanceof CrashCatcher) {
				((CrashCatcher) this.mDefaultUEH).bubbleUncaughtException(t, e);
			} else {
				this.mDefaultUEH.uncaughtException(t, e);
			}
		}
	}


	/**
	 * Uses version unknown when the package lookup fails. Manufacturer is read by reflection and
	 * left out of the block if that lookup throws.
	 */
	public String getDeviceEnvironment() {
		PackageManager pm = this.mAct.getPackageManager();
		PackageInfo pi;

		try {
			pi = pm.getPackageInfo(this.mAct.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {
			pi = new PackageInfo();

			pi.versionName = "unknown";
			pi.versionCode = 69;
		}

		Date theDate  = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");

		String s = "-------- Environment --------\n";

		s += "Time\t= " + sdf.format(theDate) + "\n";
		s += "Device\t= " + android.os.Build.FINGERPRINT + "\n";

		try {
			Field theMfrField = android.os.Build.class.getField("MANUFACTURER");
			s += "Make\t=" + theMfrField.get(null) + "\n";
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		s += "Model\t= " + android.os.Build.MODEL + "\n";
		s += "Product\t= " + android.os.Build.PRODUCT + "\n";

		s += "App\t\t= " + this.mAct.getPackageName() + ", version " + pi.versionName + " (build " + pi.versionCode +")" + "\n";
		s += "Locale\t= " + this.mAct.getResources().getConfiguration().locale.getDisplayName() + "\n";
		s += "Res\t\t= " + this.mAct.getResources().getDisplayMetrics().toString() + "\n";

		return s + "-----------------------------\n\n";
	}


	/**
	 * Uses the app label from the package manager, or the package name when the package cannot be
	 * found.
	 */
	public CharSequence getAppName() {
		CharSequence s;
		PackageManager pm = this.mAct.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(this.mAct.getPackageName(), 0);
			s = pi.applicationInfo.loadLabel(pm);
		} catch (PackageManager.NameNotFoundException e) {
			s = this.mAct.getPackageName();
		}
		return s;
	}


	/**
	 * Adds this activity and its title, then its caller (the calling activity, else the calling
	 * package) with the launching intent. It then recurses into an earlier CrashCatcher, so each
	 * catcher in the chain adds its own activity after the newer ones.
	 */
	public LinkedList<CharSequence> getActivityTrace(LinkedList<CharSequence> aTrace) {
		if (aTrace == null)
			aTrace = new LinkedList<CharSequence>();

		aTrace.add(this.mAct.getLocalClassName() + " (" + this.mAct.getTitle() + ")");

		if (this.mAct.getCallingActivity() != null) {
			aTrace.add(this.mAct.getCallingActivity().toString() + " (" + this.mAct.getIntent().toString() + ")");
		} else if (this.mAct.getCallingPackage() != null) {
			aTrace.add(this.mAct.getCallingPackage().toString() + " (" + this.mAct.getIntent().toString() + ")");
		}

		if (this.mDefaultUEH != null
				&& this.mDefaultUEH instanceof CrashCatcher) {
			((CrashCatcher) this.mDefaultUEH).getActivityTrace(aTrace);
		}

		return aTrace;
	}


	/**
	 * The pattern #0. numbers each line starting at 1, so index 0 prints as 1. followed by a tab.
	 * After the activities and stack come one level of cause, the environment block and END
	 * REPORT.
	 */
	public String getDebugReport(Throwable aException) {
		String theErrReport = "";

		NumberFormat theFormatter = new DecimalFormat("#0.");

		theErrReport += this.getAppName() + " generated the following exception:\n";
		theErrReport += aException.toString() + "\n\n";

		List<CharSequence> theActivityTrace = this.getActivityTrace(null);
		if (theActivityTrace != null && theActivityTrace.size() > 0) {
			theErrReport += "--------- Activity Stack Trace ---------" + "\n";
			for(int i=0; i<theActivityTrace.size(); i++) {
				theErrReport += theFormatter.format(i+1) + "\t" + theActivityTrace.get(i) + "\n";
			}
			theErrReport += "----------------------------------------" + "\n\n";
		}

		if (aException != null) {
			StackTraceElement[] theStackTrace = aException.getStackTrace();
			if (theStackTrace.length > 0) {
				theErrReport += "--------- Instruction Stack trace ---------" + "\n";
				for(int i=0; i<theStackTrace.length; i++) {
					theErrReport += theFormatter.format(i+1) + "\t" + theStackTrace[i].toString() + "\n";
				}
				theErrReport += "-------------------------------------------" + "\n\n";
			}

			Throwable theCause = aException.getCause();
			if (theCause != null) {
				theErrReport += "----------- Cause -----------\n";
				theErrReport += theCause.toString() + "\n\n";
				theStackTrace = theCause.getStackTrace();
				for(int i=0; i<theStackTrace.length; i++) {
					theErrReport += theFormatter.format(i+1) + "\t" + theStackTrace[i].toString() + "\n";
				}
				theErrReport += "-----------------------------" + "\n\n";
			}
		}

		theErrReport += this.getDeviceEnvironment();
		theErrReport += "END REPORT.";

		return theErrReport;
	}


	/**
	 * Replaces the private report file, since MODE_PRIVATE does not append. Write errors are
	 * ignored, which leaves no report to send.
	 */
	protected void saveDebugReport(String aReport) {
		try {
			FileOutputStream theFile = this.mAct.openFileOutput(CrashCatcher.ExceptionReportFilename, Context.MODE_PRIVATE);
			theFile.write(aReport.getBytes());
			theFile.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Reads the whole private report file; a missing file means nothing is pending and is ignored.
	 * The file is deleted only when a send activity was found, so an unsent report is tried again
	 * on a later call.
	 */
	public void sendDebugReportToAuthor() {
		String theTrace = "";
		String theLine  = "";
		try (BufferedReader theReader = new BufferedReader(new InputStreamReader(this.mAct.openFileInput(CrashCatcher.ExceptionReportFilename)))) {
			while ((theLine = theReader.readLine()) != null) {
				theTrace += theLine + "\n";
			}
			if (this.sendDebugReportToAuthor(theTrace)) {
				this.mAct.deleteFile(CrashCatcher.ExceptionReportFilename);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}


	/**
	 * Starts an email send intent only when at least one activity can handle it. Otherwise it
	 * returns false, so the caller keeps the report file.
	 */
	public Boolean sendDebugReportToAuthor(String aReport) {
		Boolean theSuccess = true;

		if (aReport != null) {
			Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);

			CharSequence theAppName = this.getAppName();

			String theSubject = theAppName + " " + CrashCatcher.MSG_SUBJECT_TAG;
			String theBody = "\n" + CrashCatcher.MSG_BODY + "\n\n" + aReport + "\n\n";

			theIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { CrashCatcher.MSG_SENDTO });
			theIntent.putExtra(Intent.EXTRA_TEXT, theBody);
			theIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);

			// The message/rfc822 type limits the handling activities to mail-capable apps.
			theIntent.setType("message/rfc822");

			List<ResolveInfo> sendRecips = this.mAct.getPackageManager().queryIntentActivities(theIntent, 0);

			Boolean hasSendRecipients = sendRecips.size() > 0;
			if (hasSendRecipients) {
				this.mAct.startActivity(theIntent);
				theSuccess = true;
			} else {
				theSuccess = false;
			}
		}

		return theSuccess;
	}

	/**
	 * Lets submit() post the send step to the UI thread through runOnUiThread, where startActivity
	 * is then called.
	 */
	@Override
	public void run() {
		this.sendDebugReportToAuthor();
	}

	/**
	 * The report must be saved before run() is posted, because run() reads it back from the
	 * private file rather than receiving it directly.
	 */
	public void submit(Throwable e) {
		String theErrReport = this.getDebugReport(e);

		this.saveDebugReport(theErrReport);

		// send any error reports currently present
		mAct.runOnUiThread(this);
	}

}
