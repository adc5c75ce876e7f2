package rhen.taxiandroid.system.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Owns at most one task at a time and the progress dialog shown for it. A non-null task means work
 * is in progress.
 */
public final class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {

    private final OnTaskCompleteListener mTaskCompleteListener;
    private ProgressDialog mProgressDialog;
    private BaseTask mAsyncTask;

    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener, ProgressDialog dialogProgress) {
        // Save reference to complete Listener (i.e. Activity).
        mTaskCompleteListener = taskCompleteListener;
        mProgressDialog = dialogProgress;
        // The dialog must not be null. Cancelling it cancels the current task through onCancel.
        mProgressDialog.setOnCancelListener(this);
    }

    /**
     * Cancel any task still running and report it to the listener, then attach the given
     * progress dialog, set this instance as the new task's progress listener and
     * kick off the task.
     *
     * @param pd progress dialog shown while the task runs
     */
    public void setupTask(BaseTask asyncTask, ProgressDialog pd) {
        // Starting a new task cancels the previous one, and the listener is told about it as if it
        // had completed.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mTaskCompleteListener.onTaskComplete(mAsyncTask);
            mAsyncTask = null;
        }
        mProgressDialog = pd;
        mProgressDialog.setOnCancelListener(this);
        mAsyncTask = asyncTask;
        // Keep a global reference to the current task running.
        // Attach this as the listener to the task.
        mAsyncTask.setProgressTracker(this);
        // Kick off the async task.
        mAsyncTask.execute();
    }

    public BaseTask getTask() {
        return mAsyncTask;
    }

    /**
     * Update the progress dialog with the latest progress value.  The dialog is shown if it
     * is not visible yet; values of -1 and 0 leave the progress bar unchanged.
     */
    public void onProgress(String status, int percentComplete) {
        if (mAsyncTask != null) {
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            // -1 arrives when no number was published or it could not be parsed, so only a real
            // value moves the bar.
            if (percentComplete != -1 &&
                    percentComplete != 0 && mProgressDialog != null && mProgressDialog.isShowing()) {
                this.mProgressDialog.setProgress(percentComplete);
            }
        }
    }

    /**
     * Handle the cancel event from the progress dialog.  Cancel the AsyncTask, send an indication
     * to the listeners and null out the current task.
     */
    public void onCancel(DialogInterface dialog) {
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mTaskCompleteListener.onTaskComplete(mAsyncTask);
        }
        mAsyncTask = null;
    }

    /**
     * The async task has been completed.  Remove the progress dialog and indicate that the
     * task and its results are available.
     */
    public void onComplete() {
        // A failure to dismiss the dialog is swallowed, so the listener is still told and the task
        // is still cleared.
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
        }

        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    /**
     * Detach this manager from the current task and return the task so it can be retained.
     *
     * @return reference to the current task.
     */
    public Object retainTask() {
        // After detaching, the task no longer calls into this manager. A finished task keeps its
        // result and reports completion when it is reattached.
        if (mAsyncTask != null) {
            // The task no longer needs to know about the prior listener.
            mAsyncTask.setProgressTracker(null);
        }
        return mAsyncTask;
    }

    /**
     * Take over a retained task (e.g. in a new activity instance) and register this
     * manager as its progress listener.
     */
    public void handleRetainedTask(Object instance) {
        // Anything other than a BaseTask, including null, is ignored, and the current task is left
        // as it was.
        if (instance instanceof BaseTask) {
            mAsyncTask = (BaseTask) instance;
            // Reassociate this manager with the retained task.
            mAsyncTask.setProgressTracker(this);
        }
    }

    /**
     * Get the current state of the asynchronous task.
     *
     * @return the current state.
     */
    public boolean isWorking() {
        return mAsyncTask != null;
    }
}
