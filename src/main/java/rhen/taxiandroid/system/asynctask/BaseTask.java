package rhen.taxiandroid.system.asynctask;

import android.content.res.Resources;
import android.os.AsyncTask;

import rhen.taxiandroid.system.CustomExceptionHandler;

/**
 * A simple asynchronous task demonstrating a long-running method.
 * By default it waits ten seconds, publishing progress once a second,
 * and reports its result to the progress tracker when complete.
 */

public class BaseTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Null while no listener is attached. Progress and completion are then only recorded, not
     * delivered.
     */
    protected IProgressTracker mProgressTracker;
    protected String mProgressMessage;
    protected final Resources mResources;
    /**
     * Stays null until onPostExecute, then keeps the result so a listener attached later still
     * gets onComplete.
     */
    private Boolean mResult;
    protected CustomExceptionHandler logger;

    public BaseTask(Resources resources) {
        super();
        mResources = resources;
        // initial status message of the task.
        mProgressMessage = "starting";
        logger = CustomExceptionHandler.getLog();
    }

    /**
     * Remember the context through the progress tracker reference.  Then update
     * the described progress of the task.  Finally, if a result has been computed
     * then tell the task's listener that it's complete.
     *
     * @param progressTracker listener to async task
     */
    public void setProgressTracker(IProgressTracker progressTracker) {
        // Set the task's listener to the current (potentially new) context.
        mProgressTracker = progressTracker;
        // Ask task to update progress indicator with current status.
        if (mProgressTracker != null) {
            // -1 asks for the status to be shown without moving the progress bar.
            mProgressTracker.onProgress(mProgressMessage, -1);
            // If the task has finished since last being notified of progress,
            // inform the activity of this.
            if (mResult != null) {
                mProgressTracker.onComplete();
            }
        }
    }

    /**
     * The task has been cancelled.  Remove reference to the listener.
     */
    @Override
    protected void onCancelled() {
        // Task has been cancelled: remove the reference to the listener.
        mProgressTracker = null;
    }

    /**
     * Wrapper to allow a non-string value to be published.
     *
     * @param progress is the current progress value.
     */
    public void publishProgress(long progress) {
        // Convert the new value to a string and push onto the message queue.
        this.publishProgress(mProgressMessage, Long.toString(progress));
    }

    /**
     * Get the string and convert into a progress value to be sent to the progress tracker listener.
     *
     * @param info - information from async task
     */
    @Override
    protected void onProgressUpdate(String... info) {
        //info[0] - string 'progress' (some status or etc.);
        //info[1] - parseInt
        // Convert the second value (progress information) from a string into an integer.

        int progressValue = -1;
        // info[0] must be present. The status is kept so a reattached listener can be shown it.
        mProgressMessage = info[0]; // если только одна строка пришла
        try {
            // A missing second value, or one outside int range such as 5000000000 from
            // publishProgress(long), leaves -1.
            progressValue = Integer.parseInt(info[1]);
        } catch (Exception e) {
            // If value published is missing or isn't convertible an exception is thrown.
        }
        // Let the task's listener know the status of the task then update the task.
        if (mProgressTracker != null) {
            mProgressTracker.onProgress(mProgressMessage, progressValue);
        }
    }

    /**
     * The task has finished.  Save result for later retrieval by the activity.  If the
     * task's listener is registered, tell it that the task has completed.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        mResult = success;

        // Let the activity know that the task is complete.
        if (mProgressTracker != null) {
            mProgressTracker.onComplete();
        }
        // Dropping the listener here means completion is delivered at most once per attach.
        mProgressTracker = null;
    }

    /**
     * Run the task: delay for the specified period of time while publishing the
     * updated progress.
     *
     * @param params not used.
     * @return true if the task ran to the end, false if it was cancelled or interrupted
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // Send progress status to UI and update it literally every second.
        int progress = 10;
        // Ten passes of one second each, about ten seconds in all. Each publish carries no number,
        // so listeners get -1.
        while (progress > 0) {
            if (isCancelled()) {
                return false;
            }
            try {
                this.publishProgress("in progress");
                // cancel(true) interrupts this sleep, so cancellation ends the loop at once
                // through the catch and returns false.
                Thread.sleep(1000);
                progress--;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public String getTypeTask(){
        return null;
    }
}
