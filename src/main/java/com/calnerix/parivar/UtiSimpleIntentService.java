/*
 * Runs in the background to sync family data with a remote service, raise notifications and
 * refresh cached photos. onHandleIntent builds request parameters from the saved family summary
 * and identities, posts them, and stores a successful reply through the database handler. It then
 * compares the newest event and announcement IDs against the last IDs it saved, and shows an
 * "addition" notification when they have grown. Near midnight it shows a "today" notification if
 * any reminder or event falls today. checkForPhotoUpdates runs last and reuses the params and
 * utiServiceHandler fields set earlier in the same call.
 */
package com.calnerix.parivar;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtiSimpleIntentService extends IntentService {
	/**
	 * Notification kinds passed to callNotification; any value other than ADDITION gets the alert
	 * title and text.
	 */
	private static final int ADDITION = 1;
	private static final int TODAY = 2;
  int success = -1;
  ArrayList<EntContact> contacts;
  EntContact ct;
  ArrayList<EntEvent> events;
  ArrayList<EntAnnouncement> announcements;
  List<NameValuePair> params;
  UtiServiceHandler utiServiceHandler;
  
  UtiUtility utility = new UtiUtility();
  
  protected SharedPreferences sharedPreferences;
  
  private NotificationManager mNotificationManager;
  
  /**
   * One fixed ID is used, so each new notification replaces the one already shown.
   */
  private int notificationID = 100;

  public UtiSimpleIntentService() {
    super("SimpleIntentService");
  }

  /**
   * Will be called asynchronously by Android
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Date date = new Date(); // current time
    UtiDatabaseHandler db = new UtiDatabaseHandler(this); // to get at the contacts
    // True only from 00:00 through 00:55: at minute 55, 54 < 55 holds; at minute 56, 55 < 55
    // fails.
    boolean isWithinTime = (date.getHours() < 1) && (date.getMinutes() - 1 < 55);
    	int isNew = 0;
      
      params = new ArrayList<NameValuePair>();
      utiServiceHandler = new UtiServiceHandler();
      sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
      String existingFamilyList = sharedPreferences.getString("FAMILY_SUMMARY", "");
      String yourIdentity = sharedPreferences.getString("YOUR_IDENTITY", "");
      String yourIDList = "";
      String idList = "";
      String updateTimeList = "";
      String userIDList = "";
      String adminIDList = "";
      // Each comma-separated family entry is split on "_": field 0 is the family id, 3 the update
      // time, 4 the admin id and 5 the user id. Each of the five lists gains one value per entry,
      // so they stay parallel by position.
      StringTokenizer tokenizer = new StringTokenizer(existingFamilyList, ",");
      while (tokenizer.hasMoreTokens()) {
      	String temp = tokenizer.nextToken();
      	String[] separated = temp.split("_");
      	if (!idList.equals("")) {
      		idList = idList.concat(",");
      	}
      	idList = idList.concat(separated[0]);
      	if (!updateTimeList.equals("")) {
      		updateTimeList = updateTimeList.concat(",");
      	}
      	updateTimeList = updateTimeList.concat(separated[3]);
      	if (!userIDList.equals("")) {
      		userIDList = userIDList.concat(",");
      	}
      	userIDList = userIDList.concat(separated[5]);
      	if (!adminIDList.equals("")) {
      		adminIDList = adminIDList.concat(",");
      	}
      	adminIDList = adminIDList.concat(separated[4]);
      	
      	String yourIdentityId = "0";
      	if (!yourIdentity.equals("")) {
      		StringTokenizer tk = new StringTokenizer(yourIdentity, ",");
      		while (tk.hasMoreTokens()) {
      			String temp1 = tk.nextToken();
      			try {
      		    // An identity entry matches when its first 9 characters equal the family id,
      		    // ignoring case; the rest of it is that family's identity id. Families with no
      		    // match send "0".
      		    if (temp1.substring(0,9).equalsIgnoreCase(separated[0])) {
      		    	String id = temp1.substring(9);
      		    	if (id == null) {
      		    	  yourIdentityId = "0";	
      		    	} else {
      		    	  yourIdentityId = id;
      		    	}
      		    	break;
      		    }
      			} catch (IndexOutOfBoundsException e) {
      				// entries shorter than the expected format are skipped
      			}
      		}
      	}
      	if (!yourIDList.equals("")) {
      		yourIDList = yourIDList.concat(",");
      	}
      	yourIDList = yourIDList.concat(yourIdentityId);
      	
      }
      int themeID = sharedPreferences.getInt("THEME", R.style.AppTheme);
      String languageToLoad  = sharedPreferences.getString("LOCALE", "");
      
      params.add(new BasicNameValuePair("existingFamilyIds", idList));
      params.add(new BasicNameValuePair("updateTimestamps", updateTimeList));
      params.add(new BasicNameValuePair("userIds", userIDList));
      params.add(new BasicNameValuePair("adminIds", adminIDList));
      params.add(new BasicNameValuePair("yourIds", yourIDList));
      params.add(new BasicNameValuePair("theme", themeID+""));
      params.add(new BasicNameValuePair("language", languageToLoad));
      
      try {
      	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      	params.add(new BasicNameValuePair("appVersion", pInfo.versionCode + ""));
      } catch (PackageManager.NameNotFoundException e) {
      }

      // The request carries the parallel ID lists plus theme, locale and, when it could be read,
      // the app version code.
      String jsonStr = utiServiceHandler.makeServiceCall(UtiUtility.extURLGetData, UtiUtility.POST, params);
      if (jsonStr != null) {
          try {
          	  if(jsonStr.compareTo("")!=0){
              JSONObject jsonObj = new JSONObject(jsonStr);
              // A reply without a "success" key counts as success.
              success = 1;
              if(jsonObj.has("success")){
              	success = jsonObj.getInt("success");
              }
              if (success == 1) {
	              db.prepReturnedData(jsonObj);
	              
	              try {
	            	db.setFamilySharedPrefs(existingFamilyList);
	              } catch (SQLException e) {
	          	    db.close();
	              } finally {
	            	db.close();
	              }
              }
          	  }
       	  } catch (JSONException e) {
           	    
          }
          if (success == 1) {
	        int latestEventDB = 0;
	        int latestAnnouncementDB = 0;
	        try {
	            latestEventDB = db.getLatestEvent();
	            latestAnnouncementDB = db.getLatestAnnouncement();
	            events = db.getAllEvents();
	            announcements = db.getAllAnnouncements();
	          } catch (SQLException e) {
	      	    db.close(); 
	          } finally {
	        	db.close();  
	          }
	          
	          // The saved last-seen IDs default to 0, so on the first run any stored event or
	          // announcement counts as new.
	          int latestEventShared = sharedPreferences.getInt("LAST_EVENT_ID", 0);
	          int latestAnnouncementShared = sharedPreferences.getInt("LAST_ANNOUNCEMENT_ID", 0);
	      	  
	          if (latestEventShared < latestEventDB) {
	        	  for (EntEvent ev : events) {
	        		  // isSubFamilyApplicable returns 1 for every item, so isNew becomes 1
	        		  // whenever the list has at least one item.
	        		  isNew = isSubFamilyApplicable(ev);
	        	  }
	          }
	          if ((isNew == 0) && (latestAnnouncementShared < latestAnnouncementDB)) {
	        	  for (EntAnnouncement ac : announcements) {
	        		  isNew = isSubFamilyApplicable(ac);
	        	  }
	          }
	        
	          // Both last-seen IDs are saved together, so the same additions do not notify again
	          // on the next run.
	          if (isNew == 1) {
	          	utility.SavePreferences("LAST_EVENT_ID", latestEventDB);
	          	utility.SavePreferences("LAST_ANNOUNCEMENT_ID", latestAnnouncementDB);
	          	callNotification(ADDITION);
	        }
        }
      }
      
      
	  // The daily reminder check runs only when no addition notification was raised in this run,
	  // and only inside the early-morning window.
	  if (isNew == 0 && isWithinTime) {
	      try {
		     contacts = db.getAllContacts(); // retrieve all the contacts from our DB
		     events = db.getAllEvents();
	      } catch (SQLException e) {
	          db.close();      	  
          } finally {
         	db.close();    
          }
          ArrayList<EntDisplayItem> arrayEventlist = utility.getEventList(events);
			ArrayList<EntDisplayItem> arrayReminderlist = utility.getReminderList(contacts, contacts);
			
			// Reminders and events are merged so that one pass over the list finds any item due
			// today.
			arrayReminderlist.addAll(arrayEventlist);
		  if (isEventToday(arrayReminderlist)) {
        	  callNotification(TODAY);
          }
	  } 
	  checkForPhotoUpdates();
  }
	
  /**
   * Returns true on the first item whose getIsItToday() is 1; an empty list gives false.
   */
  private boolean isEventToday(ArrayList<EntDisplayItem> dis) {
	  for (EntDisplayItem di : dis) {
	    if (di.getIsItToday() == 1) {
	    	return true;
	    }
	  }
	  return false;
  }
  
  private void callNotification(int notificationType) {
      NotificationCompat.Builder mBuilder =
  		        new NotificationCompat.Builder(this);
      if (notificationType == ADDITION) {
    	  mBuilder.setContentTitle(getString(R.string.addition_title));
          mBuilder.setContentText(getString(R.string.addition_text));
      } else {
    	  mBuilder.setContentTitle(getString(R.string.alert_title));
          mBuilder.setContentText(getString(R.string.alert_text));
      }
      mBuilder.setTicker(getString(R.string.alert_ticker));
      mBuilder.setSmallIcon(R.drawable.ic_launcher);
      
      
      // The calledFrom extra of 1 marks that the activity was opened from this notification.
      Intent resultIntent = new Intent(this, ActMainActivity.class);
      Bundle b = new Bundle();
      b.putInt("calledFrom", 1);
	  resultIntent.putExtras(b);

      // The stack builder adds the main activity's parent stack under the result intent, so Back
      // from the opened screen follows that stack.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

      // Adds the back stack for the Intent (but not the Intent itself)
      stackBuilder.addParentStack(ActMainActivity.class);

      // Adds the Intent that starts the Activity to the top of the stack
      stackBuilder.addNextIntent(resultIntent);
      PendingIntent resultPendingIntent =
              stackBuilder.getPendingIntent(
                  0,
                  PendingIntent.FLAG_UPDATE_CURRENT
              );
      mBuilder.setContentIntent(resultPendingIntent);
      mBuilder.setAutoCancel(true);
      // Auto-cancel is set both through the builder and on the notification flags, so tapping the
      // notification dismisses it.
      mBuilder.getNotification().flags|=Notification.FLAG_AUTO_CANCEL;
      mBuilder.setPriority(Notification.PRIORITY_MAX);
      mNotificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // notificationID identifies the notification for later updates
      mNotificationManager.notify(notificationID, mBuilder.build());
  }
  
  private int isSubFamilyApplicable(EntDisplayItem di) {
		return 1;
  }

  private void checkForPhotoUpdates() {
	  // Drops the update-timestamp entry from the params built in onHandleIntent; the photo
	  // request sends the remaining fields.
	  for (int p = params.size() - 1; p >= 0; p--) if (params.get(p).getName().equals("updateTimestamps")) params.remove(p);
      String jsonStr = utiServiceHandler.makeServiceCall(UtiUtility.extURLGetPhotoList, UtiUtility.POST, params);
	  // Stored as "<millis>-<flag>", with "0-0" as the default. For "5000-1", tStamp is 5000 and
	  // isError is 1, which forces every listed photo to download again.
	  String lastPhotoTStamp = sharedPreferences.getString("LAST_PHOTO_TIMESTAMP", "0-0");
      String[] separated = lastPhotoTStamp.split("-");
      long tStamp = Long.parseLong(separated[0]);
      final long storedTStamp = tStamp;
      int isError =  Integer.parseInt(separated[1]);
      if (jsonStr != null) {
          try { 
              JSONObject jsonObj = new JSONObject(jsonStr);
              success = 1;
              if(jsonObj.has("success")){
              	success = jsonObj.getInt("success");
              }
		      if (success == 1) {
		    	  
		    	  File imagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		    	  // looping through All filePaths
		    	  JSONArray jsonArray = jsonObj.getJSONArray("PhotoList");
		    	  Bitmap bitmap=null;
		    	  int i;
		    	  long serverFileTime = 0;
		    	  for(i = 0; i<jsonArray.length(); i++){
		    		 JSONObject jsonobject = jsonArray.getJSONObject(i);
		    		 File file = new File (imagePath, jsonobject.getString("fileName"));
		    		 if (!isInsideFolder(imagePath, file)) {
		    			 continue;
		    		 }
		    		 String temp = jsonobject.getString("timeStamp");
		    		 // Server times are in seconds and become milliseconds here. An empty value,
		    		 // or one exactly 12 characters long, leaves serverFileTime at the previous
		    		 // entry's value, or 0 for the first entry.
		    		 if ((temp != null) && !temp.contentEquals("") && (temp.length() != 12)) {
		    			 serverFileTime = Long.parseLong(temp) * 1000;
		    		 }
		    		 // A photo is fetched when it is missing locally, when the previous run ended
		    		 // early, or when its server time is newer than the stored time.
		    		 if ((file.exists() == false) || (isError == 1) || (serverFileTime > storedTStamp)) {
		    		   // The photo host can be set through the parivar.photoHost system property;
		    		   // otherwise a built-in default is used.
		    		   bitmap = downloadImage(System.getProperty("parivar.photoHost", "http://www.photos.example/app/") + jsonobject.getString("filePath"));
		    		   if (bitmap != null) {
		    			  OutputStream fOut = null;
		    			  try {
		    			    fOut = new FileOutputStream(file, false); // overwrite existing file
		    			  } catch (FileNotFoundException e) {
		    			  }
		    			  if (fOut != null) { 
			    			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			    			try {
			    				fOut.flush();
			    				fOut.close();
			    			} catch (IOException e) {
			    			}
			    			// tStamp takes the time of the newest file written.
			    			tStamp = Math.max(tStamp, serverFileTime);
		    			  }
		    		   } else {
		    			  // A failed download ends the run, so the next run tries again.
		    			  break;
		    		   }
		    		 }
		    	  }
		    	  // i equals the array length only when the loop ran without a break, so any
		    	  // failed download saves flag 1 and the next run retries every photo.
		    	  if (i == jsonArray.length()) {
		    		  isError = 0;
		    	  } else {
		    		  isError = 1;
		    	  }
		    	  utility.SavePreferences("LAST_PHOTO_TIMESTAMP", tStamp + "-" + isError);
		      }
		  } catch (JSONException e) {
		    	    
		  }
      }
  }
 
  /**
   * Compares canonical paths so that ".." segments and links cannot lead outside the base folder.
   * The trailing separator keeps "/x/pics2" from matching base "/x/pics". A null base falls back
   * to the current directory.
   */
  private boolean isInsideFolder(File base, File file) {
	  try {
		  String basePath = (base != null ? base : new File("")).getCanonicalPath();
		  String filePath = file.getCanonicalPath();
		  String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		  return filePath.startsWith(prefix);
	  } catch (IOException e) {
		  return false;
	  }
  }

  /**
   * Downloads an image from the given URL
   * @return A bitmap of the image if available
   */
  private Bitmap downloadImage(String URL){        
    Bitmap bitmap = null;
    InputStream in = null;        
    try {
        in = openHttpConnection(URL);
        if (in != null) {
          // Returns null when the connection gave no stream, when an IOException occurs, or when
          // the data does not decode.
          bitmap = BitmapFactory.decodeStream(in);
          in.close();
        }
    } catch (IOException e1) {
    }
    return bitmap;                
   }
      
  /**
   * Opens the HTTP connection to read the image
   * @return An inputstream with the image content
   */
  private InputStream openHttpConnection(String urlString) throws IOException
  {
	  InputStream in = null;
	  URL url = new URL(urlString);
	  URLConnection conn = url.openConnection();
      
	  // A non-HTTP URL throws, and downloadImage catches that and returns null.
	  if (!(conn instanceof HttpURLConnection)) {
  		throw new IOException("Not an HTTP connection");
	  }
      
	  try {
  		HttpURLConnection httpConn = (HttpURLConnection) conn;
  		httpConn.setAllowUserInteraction(false);
  		httpConn.setInstanceFollowRedirects(true);
  		httpConn.setRequestMethod("GET");
  		httpConn.connect();
  		// Any response other than 200, and any exception while connecting, leaves in as null.
  		if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
  			in = httpConn.getInputStream();
  		}
	  }
	  catch (Exception ex) {
	  }
	  return in;
  }
}
