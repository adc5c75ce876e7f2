/*
 * Decides whether an update is available. It downloads the version manifest from the web path in
 * Prefs and, if configured, reads the version from the app's Play Store page. The shared
 * UpdateInfo then parses the manifest into the list of files to fetch. The result is true when
 * that list is non-empty or the version differs from the running one, and false when the version
 * does not have four dot-separated parts or any step throws.
 */
package rhen.taxiandroid.system;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;

import lime.taxi.ver.Version;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rhen.taxiandroid.ngui.R;

public class UpdaterCheck {

	private String progVersion;
	private Prefs prefs;

	public UpdaterCheck(Prefs prefs) {
		
		this.prefs=prefs;
    	progVersion=Version.getMajMinRelBuild();
	}

	public boolean checkVersion() {
		boolean res=false;
		UpdateInfo updInfo = prefs.getUpdateInfo();
		try { 
				URL url = new URL(prefs.getWebPathForDownload()+Updater.FILENAME_VERSION);
				URLConnection conn = url.openConnection();
				CustomExceptionHandler.getLog().Log(true,"0 ");
				conn.connect();
				
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				String strFromFile = "";
				try {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					int b;
					// The whole body is buffered and decoded as UTF-8 once, so multi-byte
					// characters are never cut apart.
					while((b=bis.read())!=-1) {
						buf.write((byte) b);
					}
					strFromFile  = buf.toString("utf-8");
				} finally {
					bis.close();
				}
				
				String webVersion = null;
				// When this resource string is "1", the version comes from the softwareVersion
				// element of the Play Store page, and the parser then skips APK entries.
				Boolean updateFromPlayMarket = prefs.getContext().getResources().getString(R.string.update_from_playmarket).equals("1"); 
				
				if (updateFromPlayMarket) {
					String packageName=prefs.getContext().getPackageName();
					Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id="
						+ packageName + "&hl=en")
		            	.timeout(1000) 
		            	.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
		            	.referrer("http://www.google.com") 
		            	.get();
		            Elements divs = doc.select("div[itemprop=softwareVersion]");
		            Element element = divs.first();
		            webVersion = element.ownText();
		         }
		            
			    
				// Fills the shared UpdateInfo that Updater later reads the download list from.
				updInfo.getListFileWithHash(strFromFile,webVersion);
	              
				if (updInfo.ListFileWithHash().size() > 0)
					res=true;				

				webVersion=updInfo.getNameVersion();
				
				String[] part = webVersion.split("\\.");
				if ( part.length != 4) 
					res=false;
				else if (webVersion != null && !progVersion.equals(webVersion)) 
					res=true;

		} catch (Exception e) {
        	res=false;
        	CustomExceptionHandler.getLog().Log(true,"exception: "+e.getMessage());
		}	
		return res;
	}

}
