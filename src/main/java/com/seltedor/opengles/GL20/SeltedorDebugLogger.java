package com.seltedor.opengles.GL20;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Calendar;

public class SeltedorDebugLogger
{
	private static boolean DEBUG = true;
	private PrintStream logFile = null;
	
	public SeltedorDebugLogger() 
	{
	}
	
	/**
	 * A null stream is ignored, so this cannot detach a log file that is already open.
	 */
	public void setPrintStream (PrintStream filePtr) 
	{
		if (filePtr != null) {
			logFile = filePtr;
		}
	}
	
	public void setLogFile (String filePath, String fileName) 
	{
		Calendar rightNow = Calendar.getInstance();
		File f;
		
	    // Open the log file (if necessary) to log the information directly to the file.
		// TODO:  Also retrieve extended storage directory 
        String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
		f=new File(logDirectory);
		if(!f.mkdirs())
		{
		}

		// Name is directory, "/" and fileName, then _year_month_day_, hour and minute joined unpadded,
		// then _second; 9:05 gives "95". Month is shifted up from Calendar's 0-based value.
		String lfn = logDirectory+"/"+fileName+"_"+rightNow.get(Calendar.YEAR)+"_"+(rightNow.get(Calendar.MONTH)+1)+"_"+rightNow.get(Calendar.DAY_OF_MONTH)+"_"+rightNow.get(Calendar.HOUR_OF_DAY)+rightNow.get(Calendar.MINUTE)+"_"+rightNow.get(Calendar.SECOND)+".txt";
		try {
			logFile = new PrintStream(lfn);
		} catch (FileNotFoundException e) {
			// On failure, debug output still goes to logcat, just not to a file.
			logFile = null;
			debug("SeltedorLog", "Could not open log file " + lfn);
		}
		
	}
	
	public void debug(String tag, String message) 
	{
		if ( DEBUG )
		{
			Timestamp mt = new Timestamp (System.currentTimeMillis());
			String s = ( mt + " " + message + "\n" );
			if (logFile != null) logFile.append(tag + ": " + s);
			
			Log.d(tag, s);
		}   
	}
	
}
