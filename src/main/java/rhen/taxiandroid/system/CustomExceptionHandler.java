/*
 * Appends log lines and uncaught-exception stack traces to error.log in a given directory. init
 * creates the shared instance that getLog returns, so it must run before any getLog().Log call.
 * Every write goes through the synchronized writeToFile. That method lets isClearBigFile delete an
 * oversized log, reopens the writer if it is missing, and stamps each entry with
 * DateTimeServ.NowServer(). Log and LogExeption add the caller's class, method and line from
 * getLocation.
 */
package rhen.taxiandroid.system;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static CustomExceptionHandler Logger;

    /**
     * The default handler in place when this object was built. uncaughtException hands each crash
     * on to it after logging.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private BufferedWriter bos;
    private final String fileName;
    private boolean isDebugVerboseLog = false;
    private int MB = 1024 * 1024;
    
    public CustomExceptionHandler(String storePath) {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // storePath is joined as is, so it must end with its own separator.
        fileName = storePath + "error.log";
        MB = 1024 * 1024;
        try {
            // A failure here leaves bos null, and writeToFile retries the open on the next write.
            bos = new BufferedWriter(new FileWriter(fileName, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log(true, "Свободной памяти: "+ getAvailableSizeSD()+ "byte");
    }

    public void Log(boolean level, String logStr)  
    {  
        // level true marks a verbose message that is written only in debug-verbose mode. level
        // false is always written.
        if (isDebugVerboseLog||!level)
        	writeToFile(getLocation()+logStr); 
    }  

    public void LogExeption(boolean level, String logStr, Throwable e)  
    {  
    	if (isDebugVerboseLog||!level)
    	{
	    	Writer result = new StringWriter();  
	        PrintWriter printWriter = new PrintWriter(result);  
	        e.printStackTrace(printWriter);  
	        String stacktrace = result.toString();  
	        printWriter.close(); 
	        
	        writeToFile(getLocation()+logStr+"\n\r"+stacktrace);
    	}
    } 
    
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        // Writes the bare trace with no location prefix before passing the crash on.
        writeToFile(stacktrace);

        defaultUEH.uncaughtException(t, e);
    }

    private synchronized void writeToFile(String stacktrace)
    {
    	// The size check may close and null bos. The writer is reopened just below. All of it runs
    	// under the lock, so another thread never writes to a writer closed here.
    	isClearBigFile();
        try {
        	if (bos==null)
        		bos = new BufferedWriter(new FileWriter(fileName, true));
			if (bos!=null)
			{
				synchronized (this) {
					bos.write("\n" + DateTimeServ.NowServer().toLocaleString()
					        + " ");
					bos.write(stacktrace);
					bos.flush();
				}
			}
		} catch (Exception e) {
			// Dropping the writer after any failure makes the next call reopen the file.
			bos = null;
			e.printStackTrace();
		}
    }

	private long getAvailableSizeSD() {
		// Returns 0 when storage can't be queried, and isClearBigFile treats that as nearly full
		// and deletes the log.
		long availablesize=0;
		try {
			StatFs stat = new StatFs(Environment
					.getExternalStorageDirectory().getPath());
			availablesize = ((long) stat.getAvailableBlocks() * (long) stat
					.getBlockSize());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return availablesize;
	}
    
    // Deletes the log file when it grows too large or the storage is almost full
    private void isClearBigFile(){
    	try {
			// The limit is 5 MB, or 20 MB in verbose mode. The file is also deleted when free
			// external storage is at most 1 MB.
			long limitSize = 5*MB;
			if (isDebugVerboseLog)
				limitSize = 20*MB;
	    	File f = new File(fileName);
	    	if (f.exists())
	    	{
	    		if (f.length()>=limitSize || getAvailableSizeSD()<=MB)
	    		{
        	        if (bos!=null) {
        	        	bos.close();
        	        	bos = null;
        	        }
	    			f.delete();
	    		}
	    	}
    	} catch (Exception e) {
		}
    }
    
	public static void init(String storePath) {
		Logger = new CustomExceptionHandler(storePath);
	}

	public static CustomExceptionHandler getLog() {
		return Logger;
	}

	// Returns "[Class:method:line]: " of the first caller outside this class
	private static String getLocation() {
		final String className = CustomExceptionHandler.class.getName();
		final StackTraceElement[] traces = Thread.currentThread()
				.getStackTrace();
		boolean found = false;

		for (int i = 0; i < traces.length; i++) {
			StackTraceElement trace = traces[i];

			try {
				if (found) {
					// startsWith also skips nested classes such as CustomExceptionHandler$1.
					// Frames before the first match, such as getStackTrace itself, are ignored.
					if (!trace.getClassName().startsWith(className)) {
						Class<?> clazz = Class.forName(trace.getClassName());
						return "[" + getClassName(clazz) + ":"
								+ trace.getMethodName() + ":"
								+ trace.getLineNumber() + "]: ";
					}
				} else if (trace.getClassName().startsWith(className)) {
					found = true;
					continue;
				}
			} catch (ClassNotFoundException e) {
			}
		}

		// Returned when no frame outside this class follows, or when that frame's class can't be
		// loaded.
		return "[]: ";
	}

	private static String getClassName(Class<?> clazz) {
		if (clazz != null) {
			// Anonymous classes have an empty simple name, so the enclosing class's name is used
			// instead.
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}

			return getClassName(clazz.getEnclosingClass());
		}

		return "";
	}

	public void setDebugVerboseLog(boolean isDebugVerboseLog) {
		this.isDebugVerboseLog = isDebugVerboseLog;
	}

	public boolean isDebugVerboseLog() {
		return isDebugVerboseLog;
	}
}
