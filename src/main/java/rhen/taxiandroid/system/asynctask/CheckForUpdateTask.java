/*
 * Runs a version check off the UI thread as a BaseTask. It marks the shared update state as
 * checking, asks UpdaterCheck for the result, then marks the state finished whatever the outcome,
 * and returns the check's boolean as the task result for onPostExecute.
 */
package rhen.taxiandroid.system.asynctask;

import android.content.res.Resources;

import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.UpdateInfo;
import rhen.taxiandroid.system.UpdaterCheck;

public class CheckForUpdateTask extends BaseTask {

    Prefs prefs;

    public CheckForUpdateTask(Resources resources, Prefs prefs) {
        super(resources);
        // Installs the task's logger as the process-wide default handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(logger);
        this.prefs = prefs;
        mProgressMessage = "Проверка обновления";
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Thread.setDefaultUncaughtExceptionHandler(logger);
        boolean res = false;
        prefs.getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_UPDATECHECKING);
        try {
            UpdaterCheck u = new UpdaterCheck(prefs);
            res = u.checkVersion();
        } catch (Exception e) {
            logger.LogExeption(false, "Ошибка при обновлении ", e);
        }
        // Placed after the try/catch so the state reaches finish even when the check throws, in
        // which case the result stays false.
        prefs.getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_FINISH);
        return res;
    }

}
