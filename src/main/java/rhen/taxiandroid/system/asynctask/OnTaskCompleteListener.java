package rhen.taxiandroid.system.asynctask;

/**
 * Also called when a task is cancelled or replaced, not only when it finishes.
 */
public interface OnTaskCompleteListener {

    /**
     * After the task has been completed this method is called to
     * indicate to the holder that the task and its results are complete.
     *
     * @param task is the reference to the task that's been completed.
     */
    void onTaskComplete(BaseTask task);
}
