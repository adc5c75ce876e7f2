package rhen.taxiandroid.system.asynctask;

/**
 * progress is -1 when the task published no number, and callers pass it to mean status only.
 */
public interface IProgressTracker {

    /**
     * Called by the managed task to indicate that processing has completed.
     */
    void onComplete();

    /**
     * Called by the managed task every time its monitored state is updated.
     * The state consists of the status and the progress value, both of which
     * lend themselves to being displayed in a progress dialog.
     *
     * @param status   textual status of the managed task.
     * @param progress progress (percent completed) of the managed task.
     */
    void onProgress(String status, int progress);
}
