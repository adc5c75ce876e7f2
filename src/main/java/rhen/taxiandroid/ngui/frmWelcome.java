/*
 * Welcome screen that first drives the update flow and then gates entry to the main screen. In
 * onCreate, the update state stored in Prefs picks which task goes to the AsyncTaskManager: a new
 * update check, or a task carried over from before a configuration change through
 * onRetainNonConfigurationInstance. onTaskComplete moves from a finished check to the download,
 * and from a finished download to installing or to the store page. The login button runs the CHK
 * device checks, then the license screen if needed, before goToApp opens frmTemp and restarts the
 * Session service.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import lime.taxi.ver.Version;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.UpdateInfo;
import rhen.taxiandroid.system.asynctask.AsyncTaskManager;
import rhen.taxiandroid.system.asynctask.BaseTask;
import rhen.taxiandroid.system.asynctask.CheckForUpdateTask;
import rhen.taxiandroid.system.asynctask.OnTaskCompleteListener;
import rhen.taxiandroid.system.asynctask.UpdateTask;

public class frmWelcome extends Activity implements OnTaskCompleteListener {

    /**
     * Request code that lets onActivityResult tell the license screen's answer apart from any
     * other result.
     */
    private static final int SHOWLICENSE_REQUEST = 1;

    public TextView tvVersion;

    private Prefs prefs;
    private String version;

    private AsyncTaskManager mAsyncTaskManager;

    private ProgressDialog dialogProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the activity at the root of its task sets up the screen; an instance opened on top
        // of an existing task closes at once and skips every step below.
        if (!isTaskRoot()) {
            finish();
        }else{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.main);
            this.version = Version.getMajMinRel();
            tvVersion = findViewById(R.id.tvVersion);
            tvVersion.setText("Версия " + version);
            prefs = ((TaxiApplication) getApplicationContext()).getPrefs();

            dialogProgress = new ProgressDialog(this);
            // One progress dialog is shared by the manager and by the setup branches below, which
            // restyle it to suit the task being started or resumed.
            mAsyncTaskManager = new AsyncTaskManager(this, this, dialogProgress);

            // These are three separate ifs, and each one reads the state again. The unknown state
            // starts a fresh check, while the checking and updating states take back the task that
            // was retained before recreation.
            if (prefs.getUpdateInfo().getUpdateState() == UpdateInfo.UPDATE_STATE_UNKNOWN) {
                dialogProgress.setMessage("Проверка обновления");
                mAsyncTaskManager.setupTask(new CheckForUpdateTask(this.getResources(), prefs), dialogProgress);
            }
            if (prefs.getUpdateInfo().getUpdateState() == UpdateInfo.UPDATE_STATE_UPDATECHECKING) {
                dialogProgress.setMessage("Проверка обновления");
                mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
            }
            if (prefs.getUpdateInfo().getUpdateState() == UpdateInfo.UPDATE_STATE_UPDATING) {
                dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialogProgress.setMessage("Загрузка обновления...");
                dialogProgress.setProgress(0);
                // The bar's maximum is the total download size in whole kibibytes, rounded down.
                // For example, 2,500,000 bytes gives 2441.
                dialogProgress.setMax(prefs.getUpdateInfo().getTotalSizeFiles() / 1024);
                mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Whatever this returns comes back through getLastNonConfigurationInstance in the next
        // onCreate, where handleRetainedTask picks the running task up again.
        return mAsyncTaskManager.retainTask();
    }

    public void onbtnClickExit(View v) {
        stopService(new Intent(getBaseContext(), Session.class));
        finish();
    }

    public void onbtnClickPrefs(View v) {
        Intent intent = new Intent(getBaseContext(), frmPrefs.class);
        startActivity(intent);
    }

    public void onbtnClickAbout(View v) {
        Intent intent = new Intent(getBaseContext(), frmAbout.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Android also calls onDestroy on configuration changes, so Session is stopped then as
        // well. A second instance, closed at once on top of a running task, leaves it running.
        if (isTaskRoot())
            stopService(new Intent(getBaseContext(), Session.class));
    }

    public void onbtnLogin(View v) {
        CustomExceptionHandler.getLog().Log(false,"Нажата кнопка 'ПОДКЛЮЧИТЬСЯ'");

        // Each check is switched on or off by a boolean resource. The first failing check shows
        // its dialog and returns, so the order is: root, then mock GPS, then GPS off. Only when
        // all pass does the flow reach the license or the app.
        if (this.getResources().getBoolean(R.bool.checkroot) && CHK.isDeviceRooted()) {
            CustomExceptionHandler.getLog().Log(false,"Rooted device");
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Запуск запрещен")
                    .setMessage("Запуск программы запрещен на рутованных устройствах.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        if (this.getResources().getBoolean(R.bool.checkfakegps) && CHK.isFakeGpsEnabled(this)) {
            CustomExceptionHandler.getLog().Log(false,"FakeGPS enabled");
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Запуск запрещен")
                    .setMessage("На вашем устройстве включена эмуляция GPS. Для продолжения работы выключите ее в настройках устройства.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        // Unlike the two checks above, a disabled GPS is not written to the log.
        if (this.getResources().getBoolean(R.bool.checkgps) && !CHK.isGPSEnabled(this)) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Включите GPS")
                    .setMessage("На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        // When the agreement must be shown, goToApp waits for onActivityResult. If the user backs
        // out without RESULT_OK, they stay on this screen.
        if (prefs.isNeedShowLicenseAgreement()){
            Intent intent = new Intent();
            intent.setClass(this,frmLicenseInfo.class);
            startActivityForResult(intent, SHOWLICENSE_REQUEST);
        }else {
            goToApp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHOWLICENSE_REQUEST && resultCode == RESULT_OK) {
            goToApp();
        }
    }

    private void goToApp(){
        Intent intent = new Intent(this, frmTemp.class);
        // The main screen is started with NEW_TASK, and the extra tells frmTemp this is its first
        // run.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(frmTemp.EXT_STATECLIENT, frmTemp.EXT_RUN_FIRST);
        startActivity(intent);
        // Stopping before starting means a Session that is already running gets a stop before the
        // new start command is sent.
        stopService(new Intent(getBaseContext(), Session.class));
        startService(new Intent(getBaseContext(), Session.class));
    }

    @Override
    public void onTaskComplete(BaseTask task) {
        // A null task is ignored. A cancelled task, or one whose result is not true, marks the
        // update flow finished so the login path can proceed.
        if (task != null) {
            if (!task.isCancelled()) {
                Boolean result = null;
                try {
                    // get() blocks until the task ends; any exception it throws leaves result
                    // null.
                    result = task.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A task that failed leaves no result, which counts as unsuccessful.
                if (Boolean.TRUE.equals(result)) {
                    // Only the exact CheckForUpdateTask class leads to the download; any other
                    // task type that returns true is handled as a finished download.
                    if (task.getClass() == CheckForUpdateTask.class) {
                        // A new horizontal dialog replaces the spinner used during the check, and
                        // its maximum is sized from the update info that the check filled in.
                        dialogProgress = new ProgressDialog(frmWelcome.this);
                        dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialogProgress.setMessage("Загрузка обновления...");
                        dialogProgress.setProgress(0);
                        dialogProgress.setMax(prefs.getUpdateInfo().getTotalSizeFiles() / 1024);

                        // Posting defers setupTask until this callback, and the manager's handling
                        // of the finished check, have returned.
                        tvVersion.post(new Runnable() {
                            public void run() {
                                UpdateTask newTask = new UpdateTask(frmWelcome.this.getResources(), prefs);
                                mAsyncTaskManager.setupTask(newTask, dialogProgress);
                            }
                        });
                    } else {
                        // The string resource selects the install route: "1" sends the user to the
                        // store, and any other value installs the downloaded archive.
                        Boolean updateFromPlayMarket = getResources().getString(R.string.update_from_playmarket).equals("1");
                        if (!updateFromPlayMarket) {
                            String packageName;
                            String fileName;
                            packageName = this.getPackageName();

                            // Compat builds save the archive under a fixed name; other builds use
                            // the package name, so the path must match how the download task named
                            // the file.
                            if (Prefs.isCompatVersion(this)) {
                                fileName = "TaxiAndroid.apk";
                            } else {
                                fileName = packageName + ".apk";
                            }
                            // The data path is joined directly to the file name, so it is expected
                            // to end with a separator.
                            File realFilePath = new File(prefs.getPathToData() + fileName);
                            if (realFilePath.exists()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // A file URI with the APK MIME type hands the archive to the
                                // system package installer.
                                intent.setDataAndType(Uri.fromFile(realFilePath), "application/vnd.android.package-archive");
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, "Архив приложения не найден", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("Версия устарела")
                                    .setMessage("Версия программы устарела, перейдите в PlayMarket и обновите программу")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String appPackageName = frmWelcome.this.getPackageName();
                                            try {
                                                // The market scheme opens the store app. If no
                                                // activity can handle it, the browser URL for the
                                                // same package is opened instead.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException e) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    }).show();
                        }
                    }
                } else {
                    prefs.getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_FINISH);
                }
            } else {
                prefs.getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_FINISH);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static class CHK {
        /**
         * @param ctx Context
         */
        public static boolean isFakeGpsEnabled(Context ctx) {
            // Only below API 18 is the mock_location secure setting read. There, any value other
            // than "0" counts as enabled; from API 18 on this always returns false.
            return (Build.VERSION.SDK_INT < 18 && !Settings.Secure.getString(ctx.getContentResolver(), "mock_location").equals("0"));
        }

        /**
         * @param ctx Context
         */
        public static boolean isGPSEnabled(Context ctx) {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // True only when the GPS provider itself is enabled; other location providers are not
            // considered.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        /**
         * Resolve root checking
         *
         * @return true if device is root
         */
        public static boolean isDeviceRooted() {
            // The checks short-circuit, so the process-spawning check runs only when the build-tag
            // and file checks both find nothing.
            return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
        }

        private static boolean checkRootMethod1() {
            String buildTags = Build.TAGS;
            // Builds signed with test keys report "test-keys" in their tags; a null TAGS value
            // counts as not rooted.
            return buildTags != null && buildTags.contains("test-keys");
        }

        private static boolean checkRootMethod2() {
            String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
            };
            // The existence of any one listed su or Superuser path is enough to report root.
            for (String path : paths) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        }

        private static boolean checkRootMethod3() {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Any line of output from which means su was found on the search path; empty
                // output means it was not.
                return in.readLine() != null;
            } catch (Throwable t) {
                // Any failure, for example a missing which binary, counts as not rooted.
                return false;
            } finally {
                if (process != null) {
                    // The child process is destroyed whether the read succeeded or threw.
                    process.destroy();
                }
            }
        }
    }
}
