/*
 * Performs the update itself in the background. It marks the shared update state as updating, runs
 * Updater with this task passed in, and returns its boolean result. The state is set back to
 * finished both after the run and on cancellation.
 */
package rhen.taxiandroid.system.asynctask;

import android.content.res.Resources;

import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.UpdateInfo;
import rhen.taxiandroid.system.Updater;

public class UpdateTask extends BaseTask {

    Prefs prefs;

    public UpdateTask(Resources resources, Prefs prefs) {
        super(resources);
        Thread.setDefaultUncaughtExceptionHandler(logger);
        this.prefs = prefs;
        mProgressMessage = "Проверка обновления";
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Thread.setDefaultUncaughtExceptionHandler(logger);
        boolean res = false;
        prefs.getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_UPDATING);
        try {
            // Receives this task as well as the preferences.
            Updater u = new Updater(prefs, this);
            res = u.startUpdate();
        } catch (Exception e) {
            logger.LogExeption(false, "Ошибка при обновлении ", e);
        }
        // Reached after any exception too, so a failed update still leaves the state at finish and
        // returns false.
        prefs.getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_FINISH);
        return res;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After the base class drops the progress listener, the state is also set to finish here,
        // because a cancelled AsyncTask calls onCancelled rather than onPostExecute.
        prefs.getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_FINISH);
    }
}
