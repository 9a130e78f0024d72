/*
 * Deletes stored attendance student data and clears the app's calendar fields on a background
 * thread, then starts a fresh calendar refresh and reports the outcome to an optional listener.
 * doInBackground resets the data and launches BgCalendarRefreshHelper, returning TRUE on success;
 * on any exception it calls onFailedUpdate and returns null. onPostExecute turns a non-null result
 * into onSuccessfullUpdate with the current time.
 */
package com.pelnobex.campusm.attendanceV2.util;

import app.common.text.util.StringHelper;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.BgCalendarRefreshHelper;

import java.util.HashMap;

public class CalendarRefreshTask extends AsyncTask{
	 Activity activity;
	 cmApp app;
	 OnTimetableRefreshListener listener = null;
public CalendarRefreshTask(Activity activity, cmApp app,OnTimetableRefreshListener listener){
	     this.activity = activity;
	     this.app=app;
	     this.listener= listener;
	 }


 @Override
 protected void onPostExecute(Object result) {
    try{
    // A null result means doInBackground failed and has already told the listener.
    if(listener!=null && result!=null)
    {
		listener.onSuccessfullUpdate(System.currentTimeMillis());
    }
	}catch (Exception e) {
	    StringHelper.logError(e, StringHelper.newBuilder(""), "CalendarRefreshTask : onPostExecute : ");
	    }
      }

@Override
protected Object doInBackground(Object[] params) {
	try{
		app.dh.deleteAttendanceV2StudentsData();
		app.calendarLUD=0L;
		app.calendarItems =new HashMap<>();
		app.calendarItemsLUD = new HashMap<>();
		new BgCalendarRefreshHelper(this.activity, true).execute();
		return Boolean.TRUE;
	 }catch (Exception e) {
		 StringHelper.logError(e, StringHelper.newBuilder(""), "CalendarRefreshTask : doInBackground : ");
		    if(listener!=null)
			{
				// Runs on the worker thread, unlike the success callback.
				listener.onFailedUpdate();
			}
		}
	return null;
}
		

}
