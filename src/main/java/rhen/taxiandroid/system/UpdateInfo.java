/*
 * Turns a version manifest into the list of files that need downloading, plus a version name and
 * the sum of their declared sizes. Each manifest entry is compared with the MD5 of the local file
 * under the data path, using the nested hasher, which returns lowercase hex. Only entries whose
 * local hash differs are kept. The update state constants are only stored and returned here;
 * callers set and read them to control a running download.
 */
package rhen.taxiandroid.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.Vector;

public class UpdateInfo {

	/**
	 * Values for updateState, which starts at UPDATE_STATE_UNKNOWN until a caller sets another
	 * one.
	 */
	public static int UPDATE_STATE_UNKNOWN=-1;
	public static int UPDATE_STATE_UPDATECHECKING=1;
	public static int UPDATE_STATE_UPDATING=2;
	public static int UPDATE_STATE_FINISH=3;
	
	/**
	 * Holds only the entries that need downloading, as FileWithHash objects in a raw Vector; it is
	 * refilled by getListFileWithHash.
	 */
	private Vector listFileWithHash = new Vector();
	private String nameVersion;
	private String pathToData;
	private int totalSizeFiles;
	private int updateState=UPDATE_STATE_UNKNOWN;


	/**
	 * The path is prepended to each manifest file name by plain concatenation, so it needs a
	 * trailing separator: "dir" plus "a.bin" would give "dira.bin".
	 */
	public UpdateInfo(String path) {
		pathToData = path;
		setNameVersion("");
		setTotalSizeFiles(0);
	}

	/**
	 * посчитаем хэш файла
	 */
	public static class MD5HashFile {

		// получить хэш файла
		public static String calculateHashMD5(String fileName) throws Exception {
			// The buffer is sized from File.length, which is 0 for a missing file, and the
			// not-found error is caught, so a missing file is hashed as empty input instead of
			// throwing.
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			File file = new File(fileName);
			byte[] byteData = new byte[(int) file.length()];
			try {
				FileInputStream in = new FileInputStream(file);
				in.read(byteData);
				in.close();
			} catch (FileNotFoundException e) {
			}

			algorithm.update(byteData);
			byte[] hash = algorithm.digest();

			return byteArray2Hex(hash);
		}

		// конвертер хэша
		private static String byteArray2Hex(final byte[] hash) {
			// Each byte becomes two lowercase hex digits with a leading zero: 0x0a gives "0a" and
			// -1 gives "ff", so a 16-byte digest becomes 32 characters.
			Formatter formatter = new Formatter();
			for (byte b : hash) {
				formatter.format("%02x", b);
			}
			return formatter.toString();
		}
	}

	/**
	 * класс для хранения файла с соответствующим хэшем
	 */
	public class FileWithHash {

		/**
		 * One manifest entry: the name relative to the data path, the expected hash, the declared
		 * size in bytes, and whether it was downloaded and verified.
		 */
		private String nameFile;
		private String hashFile;
		private int sizeFile;
		private boolean successLoad;

		public void setNameFile(String data) {
			nameFile = data;
		}

		public String getNameFile() {
			return nameFile;
		}

		public void setHashFile(String data) {
			hashFile = data;
		}

		public String getHashFile() {
			return hashFile;
		}

		public void setSizeFile(int data) {
			sizeFile = data;
		}

		public int getSizeFile() {
			return sizeFile;
		}

		public void setSuccessLoad(boolean data) {
			successLoad = data;
		}

		public boolean getSuccessLoad() {
			return successLoad;
		}
	}

	/**
	 * получить список файлов с их хэшами
	 */
	public void getListFileWithHash(String fileContent, String forceWebVersion) {
		try {
			
			String strFromFile = fileContent;
			strFromFile.replace("\r", "");

			FileWithHash fileWithHash;

			// Clearing first means a repeated check replaces the earlier list instead of adding to
			// it.
			ListFileWithHash().clear();

			// The first line is the version and each later line is "name hash size", split on
			// single spaces; any line that does not give exactly three parts is skipped.
			String[] strList = strFromFile.split("\n");
			// A non-null forceWebVersion replaces the manifest's first line as the version and
			// also drops every .APK entry below.
			if (forceWebVersion != null) {
				setNameVersion(forceWebVersion);
			} else {
				setNameVersion(strList[0]);
			}
			totalSizeFiles = 0;
			for (int i = 1; i < strList.length; i++) {
				String[] sList = strList[i].split(" ");
				if (sList.length == 3) {
					if (forceWebVersion != null
							&& sList[0].toUpperCase().endsWith(".APK"))
						continue;
					fileWithHash = new FileWithHash();
					fileWithHash.setNameFile(sList[0].replace("\r", "")
							.replace(" ", ""));
					fileWithHash.setHashFile(sList[1].replace("\r", "")
							.replace(" ", ""));
					fileWithHash.setSuccessLoad(false);
					// An unparsable size counts as 0, so the entry is still queued but adds
					// nothing to totalSizeFiles.
					try {
						fileWithHash.setSizeFile(Integer.parseInt(sList[2]
								.replace("\r", "").replace(" ", "")));
					} catch (Exception e) {
						fileWithHash.setSizeFile(0);
					}
					// If hashing throws, the checksum stays empty and differs from any non-empty
					// manifest hash, so the file is queued.
					String MD5Checksum = "";
					try {
						MD5Checksum = MD5HashFile
								.calculateHashMD5(pathToData
										+ fileWithHash.getNameFile());
					} catch (Exception e) {
					}
					// The comparison ignores case because the manifest hash may be upper case. For
					// example, a mismatching entry of size 1200 adds 1200 to the total.
					if (!MD5Checksum.toUpperCase().equals(
							fileWithHash.getHashFile().toUpperCase())) {
						totalSizeFiles += fileWithHash.getSizeFile();
						ListFileWithHash().add(fileWithHash);
					}
				}
			}
		} catch (Exception e) {

		}
	}

	public Vector ListFileWithHash() {
		return listFileWithHash;
	}

	public void setNameVersion(String nameVersion) {
		this.nameVersion = nameVersion.trim().replace("\r", "").replace("\n", "").replace(" ", "");
	}

	public String getNameVersion() {
		return nameVersion.trim().replace("\r", "").replace("\n", "");
	}

	public void setTotalSizeFiles(int totalSizeFiles) {
		this.totalSizeFiles = totalSizeFiles;
	}

	public int getTotalSizeFiles() {
		return totalSizeFiles;
	}

	public int getUpdateState() {
		return updateState;
	}

	public void setUpdateState(int updateState) {		
		this.updateState = updateState;
	}

}
