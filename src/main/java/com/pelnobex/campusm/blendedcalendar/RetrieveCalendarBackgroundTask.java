/*
 * Runs a list of calendar item tasks one after another on a background thread and tells the update
 * listener once the whole batch has ended. Each task goes to CombiCalendarHelper.runCalendarTask
 * with a new CalendarItemListener bound to this task. The shared main-looper handler delivers
 * onUpdateComplete on the UI thread, from onPostExecute after a normal run or from the catch block
 * after an exception.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.util.TTService;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.ArrayList;

public class RetrieveCalendarBackgroundTask extends AsyncTask<Void, Void, Void> {

    Activity activity;
    ArrayList<CalendarItemTask> tasks;
    TTWebServiceListener listener;
    TTService.ProfileType profileType;
    OnUpdateListener updateListener;
    /**
     * Bound to the main looper at construction, so posted callbacks run on the UI thread whichever
     * thread created the task.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public RetrieveCalendarBackgroundTask(Activity activity, ArrayList<CalendarItemTask> tasks, TTService.ProfileType profileType, TTWebServiceListener listener, OnUpdateListener updateListener) {
        this.activity = activity;
        this.tasks = tasks;
        this.listener = listener;
        this.updateListener = updateListener;
        this.profileType = profileType;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            for (int i = 0; i < tasks.size(); i++) {
                CalendarItemTask currentTask = tasks.get(i);
                // Checked before each task, so cancelling skips the tasks not yet started but does
                // not stop one already running.
                if (!isCancelled()) {
                    CombiCalendarHelper.runCalendarTask(activity, currentTask, profileType, new CalendarItemListener(this), updateListener);
                }
            }
        } catch (Exception e) {

            // An exception stops the remaining tasks. Completion is still reported on the main
            // thread, once: cancelling leaves out onPostExecute's report.
            cancel(false);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateListener.onUpdateComplete();
                }
            });
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Dbg.e("Completed with all requests", "Done refreshing timetable.");
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateListener.onUpdateComplete();
            }
        });

    }
}
