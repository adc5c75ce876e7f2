package rhen.taxiandroid.system;

import android.graphics.drawable.Drawable;

/**
 * An installed app that can show or route to a point, and how it is launched.
 */
public class GeoApp {
	public static final int GEOAPP_TYPE_GEO = 0;
	public static final int GEOAPP_TYPE_NAVITEL = 1;
	public static final int GEOAPP_TYPE_YANDEX_NAV = 2;

	public String packageName;
	public String title;
	public Drawable icon;
	public int type;

	public GeoApp(String packageName, String title, Drawable icon, int type) {
		this.packageName = packageName;
		this.title = title;
		this.icon = icon;
		this.type = type;
	}
}
