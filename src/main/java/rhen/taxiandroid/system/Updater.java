/*
 * Downloads the files listed in the shared UpdateInfo from the web path in Prefs into the data
 * directory, checks each by MD5, and reports whether a new program version should be launched. A
 * single instance is kept in a static field, and each getUpdater call hands it the current
 * BaseTask and Prefs. startUpdate runs doUpdate, which walks the list and calls doUpdateFile for
 * each entry. Progress is published through the task in kilobytes counted across all files.
 * Between and during downloads, the code checks the terminated flag, task cancellation and whether
 * UpdateInfo's state is still UPDATE_STATE_UPDATING, and stops early if not.
 */
package rhen.taxiandroid.system;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import lime.taxi.ver.Version;

import rhen.taxiandroid.system.asynctask.BaseTask;

public class Updater {
	
	public static final String FILENAME_VERSION = "taxiandroid.ver";

	/**
	 * Deletes children depth-first before the directory itself, because File.delete does not
	 * remove a non-empty directory.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * Canonical paths resolve ".." and links. The appended separator keeps a sibling such as
	 * "data2" from matching the base "data".
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	public Updater(Prefs prefs, BaseTask task) {
		
		this.prefs=prefs;
		this.task= task;
	
		// The constructor runs only when no instance is kept, so the private "data" directory is
		// wiped once per process, and only while external storage reports mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			File filesData = new File(prefs.getContext().getDir("data", Context.MODE_PRIVATE) + "/");
			DeleteRecursive(filesData);
		}
		
			
        // The running program's version, compared with the manifest version to decide whether to
        // launch the update.
        progVersion=Version.getMajMinRelBuild();
		setTerminated(false);
	}
	
	private Prefs prefs;
	private BaseTask task;
    private String progVersion;
	/**
	 * Byte count across the whole update. Each file's count starts from the declared sizes of the
	 * entries before it.
	 */
	private long totalLen;
	private boolean needLaunchUpdate;
	private boolean terminated;
	
	private static Updater updater=null;
	public static Updater getUpdater(Prefs prefs, BaseTask task) {		
		
		// A later run hands its own task and prefs to the kept instance, so progress and
		// cancellation are those of the current run.
		if (Updater.updater==null)
			updater =new Updater(prefs, task);
		else {
			updater.prefs = prefs;
			updater.task = task;
		}
		return updater;
	}	
	
	/**
	 * Returns true only when the update ran without being terminated and doUpdate set
	 * needLaunchUpdate. A terminated instance does nothing and returns false.
	 */
	public boolean startUpdate() {
		if (!isTerminated()) {
			doUpdate();
			if (!terminated && needLaunchUpdate)
				return true;
		}
		return false;
	}	
		
	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}
	public boolean isTerminated() {
		return terminated;
	}
	
	
	/**
	 * Returns true only if the file on disk afterwards matches its manifest MD5. Cancellation, a
	 * path outside the data directory, or any exception gives false. intLength is the sum of the
	 * declared sizes of earlier entries and is where progress starts.
	 */
	private boolean doUpdateFile(UpdateInfo.FileWithHash fileWithHash, long _totLen,
			long intLength) {
		try {
			// toASCIIString percent-encodes any non-ASCII characters in the file name before the
			// URL is built.
			URI uri = URI.create(prefs.getWebPathForDownload()
					+ fileWithHash.getNameFile());
			URL url = new URL(uri.toASCIIString());
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			
			if (this.terminated) {
				urlConnection.disconnect();
				throw new Exception("Обновление было прервано");
			}						

			File file = new File(
					prefs.getPathToData(),
					fileWithHash.getNameFile());
			// A manifest name such as "../x" would resolve outside the data directory; such
			// entries are refused before any bytes are read.
			if (!isInsideDir(new File(prefs.getPathToData(), ""), file)) {
				urlConnection.disconnect();
				return false;
			}
			InputStream in=urlConnection
					.getInputStream();
			try {				
				file.getParentFile().mkdirs();	
				if (this.terminated || task.isCancelled())
					return false; // отключение
				
				FileOutputStream fout = new FileOutputStream(file);
				try {
					int len = 0;
					byte[] buffer = new byte[1024];
					// Example: after earlier entries of 2048 and 1024 bytes, counting starts at
					// 3072, so after a full 1024-byte read the progress is 4096/1024 = 4 KB.
					totalLen=intLength;
					while ((len = in.read(buffer)) != -1) {
						// Checking inside the loop lets a cancel stop the download mid-file. The
						// partial file stays on disk and is still hash-checked below.
						if (this.terminated || task.isCancelled())
							break; // отключение
						fout.write(buffer, 0, len);
						totalLen += len;
						if (!this.terminated && ! task.isCancelled())
							task.publishProgress(totalLen / 1024);
					}
				} finally {
					fout.close();
				}
			} finally {
				in.close();
				urlConnection.disconnect();
			}					
			try {			
				// The written file is hashed again from disk, so a download that does not match
				// the manifest is reported as not loaded.
				String MD5Checksum = UpdateInfo.MD5HashFile.calculateHashMD5(file.getPath());
				if (MD5Checksum.toUpperCase().equals(fileWithHash.getHashFile().toUpperCase()))
					return  true;
			} catch (Exception e) {
			}
			
			
			
		} catch (Exception e) {
			// The exception is logged and turned into false, so doUpdate goes on to the next
			// entry.
			CustomExceptionHandler.getLog().LogExeption(false, "", e);
		}
		return false;
	}
	
	/**
	 * обновить данные
	 */
	public void doUpdate() {
		
		try { 
			
			if (this.terminated)
					throw new Exception("Обновление было прервано");						
					
			long intLength = 0;					
			boolean allLoaded = true;
			// The list and state are read from Prefs again on every pass. Termination or a state
			// other than UPDATE_STATE_UPDATING ends the loop through the catch below, before the
			// launch decision is made.
			for (int i = 0; i < prefs.getUpdateInfo().ListFileWithHash().size(); i++) {
				UpdateInfo.FileWithHash fileWithHash = (UpdateInfo.FileWithHash) prefs.getUpdateInfo().ListFileWithHash().elementAt(i);
				if (terminated || prefs.getUpdateInfo().getUpdateState()!=UpdateInfo.UPDATE_STATE_UPDATING)
					throw new Exception("Обновление было прервано");
				fileWithHash.setSuccessLoad(doUpdateFile(fileWithHash, prefs.getUpdateInfo().getTotalSizeFiles(), intLength));
				allLoaded &= fileWithHash.getSuccessLoad();
				// Advances by the declared size, not the bytes received, so the next file's
				// progress starts from the manifest total of the earlier entries.
				intLength += fileWithHash.getSizeFile();
			}

			// Cleared before deciding, so a launch needs a version different from the running one
			// and a state still UPDATE_STATE_UPDATING.
			needLaunchUpdate = false;				
			
			// A file that did not arrive with its MD5 leaves the update unfinished.
			if (allLoaded && !progVersion.equals(prefs.getUpdateInfo().getNameVersion())) {
				if (prefs.getUpdateInfo().getNameVersion()!=null) {
					if (!terminated && prefs.getUpdateInfo().getUpdateState()==UpdateInfo.UPDATE_STATE_UPDATING) {
						needLaunchUpdate = true;
					}							
				}
			}			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


}
