/*
 * Adds one optional completion listener to AsyncTask. When background work finishes, onPostExecute
 * hands the task and its result to that listener on the UI thread.
 */
package com.dorroza.sync_android.task;

import android.os.AsyncTask;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface OnTaskCompleteListener {
        public void onTaskCompleted(BaseTask task, Object result);
    }
    
    private OnTaskCompleteListener onTaskCompleteListener;

    @Override
    protected void onPostExecute(Result result) {
        // Subclasses that override onPostExecute must still reach this method, or the listener
        // never fires.
        super.onPostExecute(result);

        if (onTaskCompleteListener != null) {
            onTaskCompleteListener.onTaskCompleted(this, result);
        }
    }

    public void setOnTaskCompleteListener(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
    }
}
