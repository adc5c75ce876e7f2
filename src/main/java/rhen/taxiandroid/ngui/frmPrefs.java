/*
 * A settings screen built from a preference layout, using the application's shared Prefs object.
 * It shows each stored value as its summary and keeps the connection fields blank and disabled
 * until the admin password is entered. It lets the user pick a navigation app from a dialog and
 * applies the chosen screen orientation as soon as it is stored. A shared-preferences listener is
 * registered in onCreate and removed in onDestroy. Prefs.readAll runs at both points so the cached
 * variables match what is stored.
 */
package rhen.taxiandroid.ngui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import rhen.taxiandroid.system.GeoApp;
import rhen.taxiandroid.system.Prefs;

/**
 * Настройки приложения. Активити.
 */
public class frmPrefs extends PreferenceActivity implements Preference.OnPreferenceChangeListener, 
	SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * The password field's entry is compared with this constant, both on every change and when the
	 * screen opens; only a match shows and enables the connection fields.
	 */
	private static final String PASSWORD_ADMIN = "00100"; 
	
	private Prefs prefs;
	private EditTextPreference etpServer1;
	private EditTextPreference etpServer2;
	private EditTextPreference etpPort1;
	private EditTextPreference etpPort2;
	private EditTextPreference etpPortUpd;
	private EditTextPreference etpPozyvnoi;
	private EditTextPreference etpPassword;
	private PreferenceScreen psConnect;
	private ListPreference listOrient;
	GeoAppListAdapter appListAdapter;
	private IconPreference iconpref_mapapp;
	/**
	 * orientNames and orientIds must stay in the same order. Names are looked up by using the
	 * orientation value itself as an index, so each Prefs orientation constant must equal its
	 * position here; any other value throws ArrayIndexOutOfBoundsException.
	 */
	private String[] orientNames = { 
			"Портретная",
			"Альбомная",
			"Портретная перевернутая",
			"Альбомная перевернутая"
	};
	private String[] orientIds = { 
			Integer.toString(Prefs.PORTRAIT),
			Integer.toString(Prefs.LANDSCAPE), 
			Integer.toString(Prefs.PORTRAIT_REVERSE), 
			Integer.toString(Prefs.LANDSCAPE_REVERSE)
	};
	
	/**
	 * В этом методе строится интерфейс. Настройки подключения защищены паролем: пока не введен верный пароль,
	 * поля отключены, а их значения не показываются
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.frmprefs);
		prefs = ((TaxiApplication) getApplicationContext()).getPrefs(); 
		// Applies the stored orientation right away, before the list preference is set up, so the
		// screen opens in the user's chosen orientation.
		setOrient(prefs.getIsAlbumOrient());
		   
		// Ориентиция
		listOrient = (ListPreference) findPreference(getResources().getString(R.string.pref_orient));
		listOrient.setEntries(orientNames);
		listOrient.setEntryValues(orientIds);
        // The list needs its value as a string that matches an entry in orientIds, and its summary
        // as the name at the same index.
        listOrient.setValue(Integer.toString(prefs.getIsAlbumOrient()));
        listOrient.setSummary(orientNames[prefs.getIsAlbumOrient()]);
		listOrient.setOnPreferenceChangeListener(this);

		//Выбор внешнего приложения карт
		iconpref_mapapp = (IconPreference)findPreference("iconpref_mapapp");
		
    	//Берем список приложений навигации
		appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(this, prefs.getSession());
		
		//Находим то которое выбрал, показываем его здесь
		GeoApp savedItem = appListAdapter.findByPackageName(prefs.getChoosedMapAppsPackageName());
		iconpref_mapapp.setTitle("Приложение для навигации");
		// If the stored package name is not among the adapter's apps, findByPackageName gives null
		// and the summary shows that no app is chosen.
		if (savedItem != null) {
			iconpref_mapapp.setIcon(savedItem.icon);
			iconpref_mapapp.setSummary(savedItem.title);
		} else 
			iconpref_mapapp.setSummary("Не выбрано");
		
		// With an empty app list only a toast appears. Otherwise a chooser dialog lists the apps,
		// hides its checkbox and shows btnAsk, which clears the choice.
		iconpref_mapapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		    	if (appListAdapter.getList().size() == 0) {
		    		Toast.makeText(frmPrefs.this, "Не установлено ни одно приложение навигации", Toast.LENGTH_SHORT).show();
		    	} else {
			    	final Dialog dialog = new Dialog(frmPrefs.this);
			    	dialog.setContentView(R.layout.dialogchooser);
			    	dialog.setTitle("Выберите программу");
			    	CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox);
			    	checkBox.setVisibility(View.GONE);
			    	Button btnAsk = (Button) dialog.findViewById(R.id.btnAsk);
					btnAsk.setVisibility(View.VISIBLE);
					btnAsk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A null package name is how the stored preference records that no
							// navigation app is chosen.
							prefs.setChoosedMapAppsPackageName(null);
					    	iconpref_mapapp.setIcon(null);
					    	iconpref_mapapp.setSummary("Не выбрано");
			    			dialog.dismiss();
						}
					});
			    	ListView appListView = (ListView) dialog.findViewById(R.id.listView);
			    	appListView.setAdapter(appListAdapter);
			    	
			    	appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    		@Override
			    		public void onItemClick(AdapterView parent, View view, int position,
			    				long id) {
			    			//Находим элемент которое выбрали на Activity, берем и пихаем в Preference с метками
			    			GeoApp item = appListAdapter.getItem(position);
			    			iconpref_mapapp.setIcon(item.icon);
			    			iconpref_mapapp.setSummary(item.title);
			    			prefs.setChoosedMapAppsPackageName(item.packageName);
			    			dialog.dismiss();
			    		}
			    	});
			    	dialog.show();
		    	}
				// Returning false leaves the click unhandled, so the preference's default click
				// handling still runs after the dialog is shown.
				return false;
			}
		});		    	
		
		psConnect = (PreferenceScreen)findPreference("pref_connect");
		
		etpServer1 = (EditTextPreference)findPreference("pref_server1");
		etpServer1.setSummary(etpServer1.getText());
		etpServer1.setOnPreferenceChangeListener(this);

		etpPort1 = (EditTextPreference)findPreference("pref_port1");
		etpPort1.setSummary(etpPort1.getText());
		etpPort1.setOnPreferenceChangeListener(this);

		etpServer2 = (EditTextPreference)findPreference("pref_server2");
		etpServer2.setSummary(etpServer2.getText());
		etpServer2.setOnPreferenceChangeListener(this);

		etpPort2 = (EditTextPreference)findPreference("pref_port2");
		etpPort2.setSummary(etpPort2.getText());
		etpPort2.setOnPreferenceChangeListener(this);


		etpPortUpd = (EditTextPreference)findPreference("pref_portupd");
		etpPortUpd.setSummary(etpPortUpd.getText());
		etpPortUpd.setOnPreferenceChangeListener(this);
		
		etpPozyvnoi = (EditTextPreference)findPreference("pref_pozyvnoi");
		etpPozyvnoi.setSummary(etpPozyvnoi.getText());
		etpPozyvnoi.setOnPreferenceChangeListener(this);
		
		// The whole connection sub-screen can be opened only when Prefs.isCompatVersion reports
		// true for this context.
		psConnect.setEnabled(Prefs.isCompatVersion(this));
		
		etpPassword = (EditTextPreference)findPreference("pref_password_connect");
		
		// The stored password is wiped every time the screen opens, so the admin password has to
		// be typed again on each visit.
		etpPassword.setText("");
		// The listener returns true in both branches, so the typed text is always stored; only
		// whether the connection fields are shown and enabled depends on the match.
		etpPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {
				if (!((String)newValue).equals(PASSWORD_ADMIN)) {
					hideConnectSetting(false);
				} else {
					hideConnectSetting(true);
				}
				return true;
			}
		});
		
		EditTextPreference etpcolCount = (EditTextPreference)findPreference("pref_colCount");
		etpcolCount.setSummary(etpcolCount.getText());
		etpcolCount.setOnPreferenceChangeListener(this);

		EditTextPreference etprowCount = (EditTextPreference)findPreference("pref_rowCount");
		etprowCount.setSummary(etprowCount.getText());
		etprowCount.setOnPreferenceChangeListener(this);

		
		// The password was just cleared, so this condition holds on every open and the connection
		// fields start hidden. This call must come after all the edit-text fields are looked up,
		// because hideConnectSetting uses them.
		if (!etpPassword.getText().equals(PASSWORD_ADMIN)) {
			hideConnectSetting(false);
		}
		
		//Регистрируемся как листенер на обновлении настроек
		SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(this);
		// This listener lets onSharedPreferenceChanged apply a new orientation once it is written;
		// onDestroy unregisters it.
		pr.registerOnSharedPreferenceChangeListener(this);
		
		//Читаем из преференсов в переменные все значения
		prefs.readAll();		
	}

	/**
	 * Shared by every preference registered with this. Returning true lets the new value be
	 * stored. Changing the callsign also clears the license-accepted flag. The orientation list
	 * gets the name for its new value, and every other field shows its new text as the summary.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		//Если поменяли позывной, сбросим признак принятия лицензионного соглашения.
		if (preference.getKey().equals(getResources().getString(R.string.pref_pozyvnoi))) 
			prefs.writeAcceptLicenseArgeement(false);
		
		if (preference.getKey().equals(getResources().getString(R.string.pref_orient))) {
			// The list's value is one of orientIds as a string; for example "1" parses to 1, and
			// the summary becomes orientNames[1].
			int orient = Integer.parseInt((String)newValue);
			listOrient.setSummary(orientNames[orient]);
		} else
			preference.setSummary((CharSequence)newValue);
		return true;
	}

	/**
	 * При выходе с активити читаем настройки, чтобы проинициализировать переменные
	 */	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate, then reloads the variables so changes made
		// on this screen take effect elsewhere.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		prefs.readAll();
	}
	
	/**
	 * Скрывает и показывает настройки для подключения к версии ОМ
	 * @param isShow - если true - показываем настройки и в саммари пишем введенное значение
	 *                 если false - наоборот чистим и прячем  
	 */
	private void hideConnectSetting(boolean isShow) {
		// Five server and port fields are affected here; the callsign and password fields stay
		// visible and enabled in both cases.
		if (!isShow) {
			//Не показываем введенные значения
	    	etpServer1.setSummary("");
			etpServer2.setSummary("");
			etpPort1.setSummary("");
			etpPort2.setSummary("");
	    	etpPortUpd.setSummary("");
		} else {
	    	etpServer1.setSummary(etpServer1.getText());
			etpServer2.setSummary(etpServer2.getText());
			etpPort1.setSummary(etpPort1.getText());
			etpPort2.setSummary(etpPort2.getText());
	    	etpPortUpd.setSummary(etpPortUpd.getText());
		}
		etpServer1.setEnabled(isShow);
		etpServer2.setEnabled(isShow);
		etpPort1.setEnabled(isShow);
		etpPort2.setEnabled(isShow);
		etpPortUpd.setEnabled(isShow);    	
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only the orientation key is handled. A missing value falls back to Prefs.PORTRAIT before
		// the value is applied and its name is shown.
		if (key.equals(getResources().getString(R.string.pref_orient))) {
			int orient = Integer.parseInt(sp.getString(key, Integer.toString(Prefs.PORTRAIT)));
			setOrient(orient);
			listOrient.setSummary(orientNames[orient]);
		}
	}
	
	/**
	 * A value that matches no case leaves the requested orientation unchanged.
	 */
	private void setOrient(int type) {
		switch (type) {
			case Prefs.PORTRAIT : setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
			case Prefs.LANDSCAPE : setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
			case Prefs.PORTRAIT_REVERSE : setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
			case Prefs.LANDSCAPE_REVERSE : setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
		}	
	}
}
