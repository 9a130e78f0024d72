/*
 * Shows the details of one calendar entry and wires its actions. onCreateView takes the item from
 * the arguments, either as a serialized CalendarItem or by a database lookup by id, falling back
 * to an empty item. It then fills the heading, subheading, time, date, contact and location views.
 * Rows with no data are hidden; the others get handlers that add the entry to the device calendar,
 * send an email, dial or text the number, or open the map page. A page hit named after the entry
 * is recorded.
 */
package com.pelnobex.campusm.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.common.text.util.StringHelper;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class CalendarDetail extends Fragment{
  private cmApp app;
  public static final String ARG_CALENDAR_ID = "_CALENDARID";
  public static final String ARG_IS_SUBFRAGMENT = "_ISSUBFRAG";
  public class CalDetailHolder {
    public TextView title;
    public TextView content;
  }
  public View v;
  private CalendarItem item;
  private boolean isSubFragment = false;
  private ActionBar actionBar;
  
  @Override
  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
	  super.onCreate(savedInstanceState);
	  v = inflater.inflate(R.layout.fragment_calendar_details, container, false);
	  app = (cmApp)getActivity().getApplication();
	  
	  // A serialized item under "calendarItems" wins over the id; the subfragment flag is read
	  // whenever arguments exist, whichever branch matched.
	  if (getArguments() != null){
		  if (getArguments().containsKey("calendarItems"))
		    item = (CalendarItem)getArguments().getSerializable("calendarItems");
		  else if (getArguments().containsKey(ARG_CALENDAR_ID))
		    item = app.dh.getCalendarItem(getArguments().getInt(ARG_CALENDAR_ID));
		    isSubFragment = getArguments().getBoolean(ARG_IS_SUBFRAGMENT,false);
	  }
	  // Neither key present, or a null database lookup, leaves an empty CalendarItem so the
	  // getters below run on a real object.
	  if (item == null)
	    item = new CalendarItem();
	  // Only a top-level fragment clears the action bar title; the host must then be a
	  // FragmentHolder or the cast throws.
	  if (!isSubFragment) {
		  actionBar = ((FragmentHolder)getActivity()).getSupportActionBar();
		  actionBar.setTitle("");
	  }
	  
    // Subheading joins desc2 and desc3 with a comma when both are non-empty: desc2 "Room 4" and
    // desc3 "Lab" give "Room 4, Lab"; with only one of them it is that value, with neither it is
    // empty.
    String s2="";
    String subHeading="";
	if (item.getDesc2() != null && !item.getDesc2().equals(""))
		s2 = item.getDesc2();
	if (item.getDesc3() != null && !item.getDesc3().equals("")) {
		if (!s2.equals(""))
			s2 = StringHelper.concat(s2, ", ");
		subHeading = StringHelper.newBuilder(s2).append(item.getDesc3()).toString();
	}else{
		subHeading=s2;
	}
	  
	  ((TextView)v.findViewById(R.id.tvHeading)).setText(item.getDesc1());
	  if(!subHeading.equals("")){
		  ((TextView)v.findViewById(R.id.tvSubHeading)).setText(subHeading);
	  }
	  else{
		  v.findViewById(R.id.tvSubHeading).setVisibility(View.GONE);
	  }
	  
	  String timeRange = app.getDateFormat("calendarTimeFormat",item.getStart(),this.getActivity().getBaseContext());
	  // Both ends use calendarTimeFormat, so a start formatted as "09:00" and an end as "10:00"
	  // show "09:00 - 10:00".
	  timeRange = StringHelper.concatToBuilder(timeRange, " - ")
			  			 .append(app.getDateFormat("calendarTimeFormat",item.getEnd(),this.getActivity().getBaseContext()))
			  			 .toString();
	  ((TextView)v.findViewById(R.id.tvTime)).setText(timeRange);
	  ((TextView)v.findViewById(R.id.tvDate)).setText(app.getDateFormat("dateFormat",item.getStart(),this.getActivity().getBaseContext()));	    

	  // The add-to-calendar row is active only when the showAddToCalendar default is exactly "Y";
	  // any other value hides its container.
	  if(app.defaults.getProperty("showAddToCalendar").equals("Y")){
		    v.findViewById(R.id.llAddToCalendar).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        Calendar cal = Calendar.getInstance();
		        cal.setTime(item.getStart());
		        // Changing the zone after setTime keeps the instant, so getTimeInMillis below
		        // equals the item's start and end times.
		        cal.setTimeZone(TimeZone.getDefault());
		        
		        Calendar endTime = Calendar.getInstance();
		        endTime.setTime(item.getEnd());
		        endTime.setTimeZone(TimeZone.getDefault());
		        DateHelper.pushAppointmentsToCalender(getActivity(), item.getDesc1(),item.getTeacherName(), item.getLocAdd1(), cal.getTimeInMillis(), endTime.getTimeInMillis());
		        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"AddToCalendar");
		      } // onClick
		    });	    	
	  }
	  else{
		  v.findViewById(R.id.llAddToCalendarContainer).setVisibility(View.GONE);
	  }
	
	
	((TextView)v.findViewById(R.id.tvLecturerName)).setText(item.getTeacherName());
	((TextView)v.findViewById(R.id.tvCalendarEmail)).setText(item.getTeacherEmail());
	// INVISIBLE keeps the email row's space in the layout, unlike the GONE used for the other
	// empty rows.
	if (item.getTeacherEmail()!= null && item.getTeacherEmail().length() > 0){
	  v.findViewById(R.id.llCalendarEmail).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
	      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	      emailIntent.setType("text/plain") ;
	      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { item.getTeacherEmail()});
	      startActivity(emailIntent);
	    }
	  });
	}else{
	  v.findViewById(R.id.llCalendarEmail).setVisibility(View.INVISIBLE);
	}
	// The contact block is hidden only when both name and email are null or empty.
	if( (item.getTeacherEmail() == null  || item.getTeacherEmail().length() == 0 ) && (item.getTeacherName() == null  || item.getTeacherName().length() == 0 ) ){
	  v.findViewById(R.id.contactContainer).setVisibility(View.GONE);
	}
	
	// An empty second line or postcode is skipped: "Main Hall", "" and "AB1" give "Main Hall,
	// AB1".
	String locationName = item.getLocAdd1();
	if (item.getLocAdd2() != null && !item.getLocAdd2().equals("")){
		locationName = StringHelper.concatToBuilder(locationName, ", ").append(item.getLocAdd2()).toString();
	}
	if (item.getLocAddPostCode() != null && !item.getLocAddPostCode().equals("")){
		locationName = StringHelper.concatToBuilder(locationName, ", ").append(item.getLocAddPostCode()).toString();
	}
	
	
	((TextView)v.findViewById(R.id.tvLocationName)).setText(locationName);
	// The dial row and the SMS button are wired only for a non-empty phone number; otherwise the
	// phone row is hidden.
	if (item.getLocWorkTel() != null && item.getLocWorkTel().length() > 0){
		((TextView)v.findViewById(R.id.tvCalendarPhone)).setText(item.getLocWorkTel());
		v.findViewById(R.id.llCalendarPhone).setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    String telUri = StringHelper.newBuilder("tel:").append(item.getLocWorkTel()).toString();
		    // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telUri));
		    startActivity(intent);
		  }
		});
		ImageButton btnSMS = (ImageButton)v.findViewById(R.id.ibSMS);
		btnSMS.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse(StringHelper.newBuilder("sms:").append(item.getLocWorkTel()).toString()));
		    	intent.putExtra(Intent.EXTRA_PHONE_NUMBER, item.getLocWorkTel());
		    	startActivity(intent);
		    }
		  });
	}else{
		v.findViewById(R.id.llCalendarPhone).setVisibility(View.GONE);		
	}
	
	// The map row is hidden for an empty location code; the handler below is still attached, but a
	// GONE row gets no taps.
	if(item.getLocCode().equals(""))
		v.findViewById(R.id.llCalendarMap).setVisibility(View.GONE);
	
	v.findViewById(R.id.llCalendarMap).setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Resolves the location code for the current profile; a null result shows a toast,
			  // otherwise the map page opens with its posCode and mapCode.
			  HashMap<String,String> map = app.dh.getLocFromPosCode(item.getLocCode(),app.profileId);
			  if(map != null){
				  Bundle bundle = new Bundle();
	              bundle.putString("posCode",map.get("posCode"));
		          bundle.putString("mapCode",map.get("mapCode"));		      
		          ((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_MAP, bundle);		        
			  }	
			  else{
				  Toast.makeText(getActivity(), "Couldn't find this location",Toast.LENGTH_LONG).show();
			  }
		  }
		});
    if (item != null){
		  app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, item.getDesc1());
    }
    
    TextView tvAddToCalendar = (TextView)v.findViewById(R.id.tvAddToCalendar);
    tvAddToCalendar.setText(DataHelper.getDatabaseString(getString(R.string.lp_addToCalendar)));
	return v; 
  }
	  
  @Override  
  public void onResume(){
    super.onResume();
  }
}
