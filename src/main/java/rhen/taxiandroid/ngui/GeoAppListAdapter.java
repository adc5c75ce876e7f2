/*
 * Collects installed apps that can show a point on a map, offers them to the user and starts the
 * chosen one at given coordinates. getGeoAppListAdapter asks the package manager for handlers of a
 * geo: URI and for two package families that get their own handling, and tags each GeoApp with a
 * type that decides how it is launched. showAppChooser reuses the package saved in Prefs, takes
 * the only entry, or shows a dialog built on this adapter. launchGeoApp then builds an intent or
 * SMS for that type and may finish the calling activity.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.system.GeoApp;
import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.SendSMSToNavitel;

public class GeoAppListAdapter extends BaseAdapter {

	private List<GeoApp> geoAppList;
	private Activity activity;
	
	public GeoAppListAdapter(Activity act) {
		this.activity = act;
	}
	
	public void setList(List<GeoApp> list) {
		this.geoAppList = list;
	}
	
	public List<GeoApp> getList() {
		return geoAppList;
	}
	
	/**
	 * Linear search by exact package name that returns the first match, or null. Like getCount, it
	 * reads the list without a null check, so setList must have run first.
	 */
	public GeoApp findByPackageName(String packName) {
		for (GeoApp geoApp : geoAppList) {
			if (geoApp.packageName.equals(packName))
				return geoApp;
		}
		return null;
	}
	
	@Override
	public int getCount() {
		return geoAppList.size();
	}

	@Override
	public GeoApp getItem(int position) {
		return (geoAppList.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0. The click handler in showAppChooser looks items up by position
		// instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Reuses the row view when one is given and rebinds only the icon and the title, so the
		// row layout must contain the img and textView ids.
		if (convertView == null) {
			v = activity.getLayoutInflater().inflate(R.layout.geoappitem, null);
		} else {
			v = convertView;
		}
		GeoApp geoApp = getItem(position);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		img.setImageDrawable(geoApp.icon);
		TextView caption = (TextView) v.findViewById(R.id.textView);
		caption.setText(geoApp.title);
		return v;
	}
	
	/**
	 * Builds a new adapter on each call. The probe intent carries the current order's pickup
	 * address and coordinates when a session exists; otherwise it uses an empty label at 0.0,0.0.
	 */
	public static GeoAppListAdapter getGeoAppListAdapter(Activity act, Session session) {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String to = (session == null)?"":session.getStateClient().getOrderRecord().getFrom();
		double lat = (session == null)?0:session.getStateClient().getOrderRecord().getLatitude();
		double lon = (session == null)?0:session.getStateClient().getOrderRecord().getLongitude();
		
		// With lat 55.5, lon 37.25 and address A, this gives geo:55.5,37.25?q=55.5%2C37.25(A).
		// Uri.encode escapes the comma and spaces but leaves the parentheses as they are.
		String uriBegin = "geo:" + lat + "," + lon;
		String query = lat + "," + lon + "(" + to + ")";
		String encodedQuery = Uri.encode(query);
		String uriString = uriBegin + "?q=" + encodedQuery;
		Uri uri = Uri.parse(uriString);
		intent.setData(uri);
		PackageManager packManager = act.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which an
		// implicit startActivity call needs.
		List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent,
		        PackageManager.MATCH_DEFAULT_ONLY);
		List<GeoApp> geoAppList = new ArrayList<GeoApp>();
		if (resolvedInfoList != null && resolvedInfoList.size() > 0) {
			for (ResolveInfo resolveInfo : resolvedInfoList) {
				
				// These four packages are left out of the plain geo entries. Three of them are
				// added below with their own types, so none appears twice. Every other handler
				// becomes a GEOAPP_TYPE_GEO entry.
				if (!"com.navitel".equals(resolveInfo.activityInfo.packageName) && 
						!"com.navitelnavigator".equals(resolveInfo.activityInfo.packageName) &&
						!"ru.yandex.yandexnavi".equals(resolveInfo.activityInfo.packageName) &&
						!"com.ubercab".equals(resolveInfo.activityInfo.packageName))
					geoAppList.add(new GeoApp(resolveInfo.activityInfo.packageName, 
						resolveInfo.loadLabel(packManager).toString(), resolveInfo.loadIcon(packManager), GeoApp.GEOAPP_TYPE_GEO));
			}
		} 
		// At most one NAVITEL entry is added, because the second package name is checked only when
		// the first is not installed.
		PackageInfo res = isPackageInstalled("com.navitel", act);
		if (res != null) {
			geoAppList.add(new GeoApp(res.packageName, 
					res.applicationInfo.loadLabel(packManager).toString(), res.applicationInfo.loadIcon(packManager), GeoApp.GEOAPP_TYPE_NAVITEL));
		} 
		else {
			res = isPackageInstalled("com.navitelnavigator", act);
			if (res != null) {
				geoAppList.add(new GeoApp(res.packageName, 
						res.applicationInfo.loadLabel(packManager).toString(), res.applicationInfo.loadIcon(packManager), GeoApp.GEOAPP_TYPE_NAVITEL));
			} 			
		}
		//Проверяем яндекс навигатор
    	Intent intentYa = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
    	// setPackage limits this query to one package. Each activity there that answers the
    	// route-building action becomes a YANDEX_NAV entry.
    	intentYa.setPackage("ru.yandex.yandexnavi");
    	List<ResolveInfo> resolvedYandexInfoList = packManager.queryIntentActivities(intentYa,
		        PackageManager.MATCH_DEFAULT_ONLY);
		if (resolvedYandexInfoList != null && resolvedYandexInfoList.size() > 0) {
			for (ResolveInfo resolveInfo : resolvedYandexInfoList) {
				geoAppList.add(new GeoApp(resolveInfo.activityInfo.packageName, 
						resolveInfo.loadLabel(packManager).toString(), resolveInfo.loadIcon(packManager), GeoApp.GEOAPP_TYPE_YANDEX_NAV));
			}
		} 
		
		GeoAppListAdapter adapter = new GeoAppListAdapter(act);
		adapter.setList(geoAppList);
		return adapter;
	}
	
	/**
	 * Returns the PackageInfo when the package is installed. A NameNotFoundException is caught and
	 * leaves the result null, so callers test for null.
	 */
	public static PackageInfo isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    PackageInfo info = null;
	    try {
	        info = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return info;
	}

	/**
	 * Runs for a tap on an address. A non-null adapter with an empty list only shows a toast.
	 * Otherwise an app is picked without asking when the list has exactly one entry or holds the
	 * saved package name. If neither applies, a dialog lists every app in the adapter.
	 */
	public static void showAppChooser(
			
			final Activity act, final GeoAppListAdapter appListAdapter, final Prefs prefs, final String label, final double lat, final double lon, final boolean finishAfterLauch, final boolean routeTo) {
		if (appListAdapter != null && appListAdapter.getList() != null && appListAdapter.getList().size() == 0) {
			Toast.makeText(act, "Не установлено ни одной программы карт или навигации", Toast.LENGTH_SHORT).show();
			return;
		}
		GeoApp choosedApp = null;

		// Example: the saved name is no longer installed and three apps are listed. The loop
		// matches nothing, the preference is cleared and the dialog opens. With one app listed,
		// the loop takes it even if a different name was saved.
		if (!"".equals(prefs.getChoosedMapAppsPackageName()) || appListAdapter.getList().size() == 1) {
			for (GeoApp app : appListAdapter.getList()) {
				// If several entries share the saved package name, the last one wins, because each
				// match overwrites choosedApp.
				if (app.packageName.equals(prefs.getChoosedMapAppsPackageName()) || appListAdapter.getList().size() == 1) {
					choosedApp = app;
				}
			}
			if (choosedApp == null) {
				// сохранённое приложение не найдено, сбрасываем выбор
				prefs.setChoosedMapAppsPackageName(null);
			}
		}
		if (choosedApp == null) {
			// если приложение еще не выбрано, то будем показывать диалог. При нажатии
			// пользователем на строку в диалоге будет запущено приложение через вызов launchGeoApp.
			final Dialog dialog = new Dialog(act);
			dialog.setContentView(R.layout.dialogchooser);
			dialog.setTitle("Выберите программу");
			ListView appListView = (ListView)dialog.findViewById(R.id.listView);
			
			appListView.setAdapter(appListAdapter);
			appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View v, int position,
						long id) {
					GeoApp selectedItem = appListAdapter.getItem(position);
					// The dialog's checkbox decides whether the pick is remembered. Leaving it
					// unchecked clears any earlier saved choice.
					CheckBox cb = (CheckBox)dialog.findViewById(R.id.checkBox);
					if (cb.isChecked()) {
						prefs.setChoosedMapAppsPackageName(selectedItem.packageName);
					} else {
						prefs.setChoosedMapAppsPackageName(null);
					}
					// Dismissing first means the dialog is not left showing if launchGeoApp
					// finishes the activity.
					dialog.dismiss();	
					launchGeoApp(act, selectedItem, label, lat, lon, finishAfterLauch, routeTo);
				}
			});

			dialog.show();		
		} else {
			launchGeoApp(act, choosedApp, label, lat, lon, finishAfterLauch, routeTo);
		}
	}

	/**
	 * Branches on geoApp.type. A zero in either coordinate counts as no position, so the app is
	 * simply opened. A type that matches none of the three branches starts nothing but still
	 * honours finishAfterLauch.
	 */
	public static void launchGeoApp(Activity act, GeoApp geoApp, String label, double lat, double lon, boolean finishAfterLauch, boolean routeToPoint) {
		if (geoApp.type == GeoApp.GEOAPP_TYPE_GEO) {
			// Обычные приложения карт. При нулевых координатах приложение просто запускается.
			Intent intent;
			if (lat != 0.0 && lon != 0.0) {
				String uriString;
				
				// A route request to a package whose name contains the tested substring gets a
				// navigation-scheme URI that asks for a route rather than a pin. Every other case
				// gets a geo: query like the one in getGeoAppListAdapter, labelled with the
				// address.
				if (routeToPoint && geoApp.packageName.contains("google")) {
					uriString = "google.navigation:q=" + lat + "," + lon;
				} else {
					String uriBegin = "geo:" + lat + "," + lon;
					String query = lat + "," + lon + "(" + label + ")";
					String encodedQuery = Uri.encode(query);
					
					uriString = uriBegin + "?q=" + encodedQuery;
				}
				
				intent = new Intent(Intent.ACTION_VIEW);
				// setPackage sends the view intent to the chosen app only.
				intent.setPackage(geoApp.packageName);
				Uri uri = Uri.parse(uriString);
				intent.setData(uri);				
			} else {
				intent = act.getPackageManager().getLaunchIntentForPackage(geoApp.packageName);
			}
			// An app without a launcher entry gives no intent, and then nothing is started.
			if (intent != null)
				act.startActivity(intent);
		} else if (geoApp.type == GeoApp.GEOAPP_TYPE_NAVITEL) {
			// With a position, this type is driven through SendSMSToNavitel instead of an intent.
			// Without one, the two known main activities are tried in turn.
			if (lat != 0.0 && lon != 0.0) {
				SendSMSToNavitel sms = new SendSMSToNavitel();
				sms.sendSMSToNAvitel(act, label, lat, lon);		
			} else {
				try {
					Intent intentNav = new Intent();
					intentNav.setComponent(new ComponentName("com.navitel", "com.navitel.Navitel"));
					act.startActivity(intentNav);
				} catch (Exception e) {
					// startActivity throws when the first component is missing. That moves on to
					// the second package and, if that also fails, to a toast.
					try {
						Intent intentNav = new Intent();
						intentNav.setComponent(new ComponentName("com.navitelnavigator", "com.navitelnavigator.Navitel"));
						act.startActivity(intentNav);
					} catch (Exception e1) {
						Toast.makeText(act, "Навител не установлен...", Toast.LENGTH_LONG).show();	
					}
				}
			}
		} else if (geoApp.type == GeoApp.GEOAPP_TYPE_YANDEX_NAV) {
			Intent intent;
			if (lat != 0.0 && lon != 0.0) {
				// routeToPoint chooses between building a route to the point and showing it at
				// zoom 13. The two actions use different extra keys for the coordinates.
				if (routeToPoint) {
					intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
					intent.setPackage(geoApp.packageName);
					intent.putExtra("lat_to", lat);
					intent.putExtra("lon_to", lon);
				} else {
					intent = new Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
					intent.setPackage(geoApp.packageName);
					intent.putExtra("lat", lat);
					intent.putExtra("lon", lon);
					intent.putExtra("zoom", 13);
				}
			} else {
				intent = act.getPackageManager().getLaunchIntentForPackage(geoApp.packageName);
			}
			// An app without a launcher entry gives no intent, and then nothing is started.
			if (intent != null)
				act.startActivity(intent);
		}
		
		// This runs after every branch, including ones that started nothing, so passing true
		// closes the calling activity once a launch has been attempted.
		if (finishAfterLauch) {
			act.finish();
		}
	}	
}
