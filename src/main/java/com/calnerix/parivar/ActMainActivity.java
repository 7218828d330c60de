/*
 * Main tabbed screen. It hosts the reminder, tree, canvas and manage activities as tabs inside a
 * horizontal scroll view. On creation it applies the saved theme and locale from MY_SHARED_PREF,
 * and opens the language chooser if no locale is saved. It also parses FAMILY_SUMMARY to set the
 * family and admin flags. The options menu reuses one radio dialog for both language and theme.
 * buttonClicked records which one is open, so onPositiveClick can map the chosen key to a locale
 * code or a style id. The choice is saved and the activity recreated so onCreate applies it.
 */
package com.calnerix.parivar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import java.util.Locale;
import java.util.StringTokenizer;

public class ActMainActivity extends TabActivity implements TabHost.OnTabChangeListener,UtiAlertDialogRadio.AlertPositiveListener {
	
	UtiUtility utility = new UtiUtility(this);
	protected UtiAlertDialogRadio alert;
	SharedPreferences sharedPreferences;
	protected Locale locale;
	protected String currentLocale;
	protected String languageToLoad;
	private final int LANGUAGE_MENU = 2;
	private final int THEME_MENU = 3;
	protected final String[] languageKey = 
		{"0","1","2","3","4","5","6"};
	/**
	 * Indexed by the parsed language key; languageValue holds the matching labels, filled in
	 * onCreate.
	 */
	protected final String[] localeLanguage = 
		{"en","hi","gu", "ka", "ma", "ta", "te"};
	protected String[] languageValue = 
		{"","","","","","",""};
	
	protected final String[] themeKey = 
		{"0","1","2","3","4"};
	/**
	 * Style ids in the same order as the themeValue labels, so one key picks both.
	 */
	protected final int[] theme = 
		{R.style.AppThemeLightPink,R.style.AppThemeGreenYellow,R.style.AppThemeAntiqueWhite3, 
		R.style.AppThemeAquamarine1,
		R.style.AppThemeYellow};
	
	protected String[] themeValue = 
		{"","","","","",};
	
	protected FragmentManager manager;
	protected Bundle bundle;
	protected int position = 0;
	protected int buttonClicked = 0;
	HorizontalScrollView scroll;

	TabHost tabHost;
	boolean isFamily = false;
	boolean isAdmin = false;
	boolean isFamilyWithoutAdmin = false;
	
	String familyId = "";
	
	/**
	 * Background for the selected tab; replaced in onCreate by the saved theme's color.
	 */
	private String color = "#eedfcc";
	
	@SuppressLint("ResourceAsColor") 
	public void onCreate(Bundle savedInstanceState) {
		//preferences holding theme, locale and family summary
			sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
			// The theme is applied before super.onCreate and setContentView, so the views are
			// inflated with it.
			UtiUtility.applySharedTheme(this);
		
		    super.onCreate(savedInstanceState);

		    // setLocaleOreo fills languageToLoad from preferences; an empty value means no
		    // language was ever chosen, so the chooser opens.
		    setLocaleOreo();
		    if(languageToLoad.equals(""))
				loadLanguage();	  			
		    //Set to menu
		    languageValue[0] = languageValue[0]+getString(R.string.language_english);
		    languageValue[1] = languageValue[1]+getString(R.string.language_hindi);		    
		    languageValue[2] = languageValue[2]+getString(R.string.language_gujarati);
		    languageValue[3] = languageValue[3]+getString(R.string.language_kannada);
		    languageValue[4] = languageValue[4]+getString(R.string.language_marathi);
		    languageValue[5] = languageValue[5]+getString(R.string.language_tamil);
		    languageValue[6] = languageValue[6]+getString(R.string.language_telugu);		    
		    themeValue[0] = themeValue[0]+getString(R.string.theme_pink);		    
		    themeValue[1] = themeValue[1]+getString(R.string.theme_green);
		    themeValue[2] = themeValue[2]+getString(R.string.theme_antiqueWhite3);		    
		    themeValue[3] = themeValue[3]+getString(R.string.theme_aquamarine1);
		    themeValue[4] = themeValue[4]+getString(R.string.theme_yellow);
		    		   
		    String familyList = sharedPreferences.getString("FAMILY_SUMMARY", "");
			
			if(!familyList.equals("")){
				isFamily = true;
				
				StringTokenizer tokenizer = new StringTokenizer(familyList, ",");
				int counterFamily = 0;
				int counterAdmin = 0;
				
				while(tokenizer.hasMoreTokens()){
				String temp = tokenizer.nextToken();
				String [] separated = temp.split("_");
				
				counterFamily = counterFamily+1;
				// The fifth field of an entry marks admin status when it is not "0". For example,
				// "111_k_k_0_1_0" counts as admin. isFamilyWithoutAdmin turns true once any entry
				// so far lacks admin status, and it never resets.
				if(!separated[4].equalsIgnoreCase("0")){
					isAdmin = true;
					counterAdmin = counterAdmin +1;
				}
				if(counterFamily != counterAdmin)
					isFamilyWithoutAdmin = true;
				}					
			}
			else{isFamily = false;}
			
			setContentView(R.layout.activity_main_tab);
			tabHost = getTabHost();
			tabHost.setOnTabChangedListener(this);
			scroll = (HorizontalScrollView)findViewById(R.id.scroll);
			
			//Reminder-Tab			
			Intent intent=new Intent().setClass(this, ActReminder.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec specR = tabHost.newTabSpec("Reminder").setIndicator("", getResources().getDrawable(R.drawable.icon_tab_reminder)).setContent(intent);		

			intent = new Intent().setClass(this, ActShowTree.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec specT = tabHost.newTabSpec("title_showTree").setIndicator("", getResources().getDrawable(R.drawable.icon_tab_family)).setContent(intent);
			intent = new Intent().setClass(this, ActManageFamily.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec specM = tabHost.newTabSpec("manage").setIndicator("", getResources().getDrawable(R.drawable.icon_tab_manage)).setContent(intent);		
			intent = new Intent().setClass(this, ActCanvas.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec specCv = tabHost.newTabSpec("canvas").setIndicator("", getResources().getDrawable(R.drawable.icon_tab_tree)).setContent(intent);
			
			// The tabs are added in this order, so indices 0 to 3 are reminder, tree, canvas and
			// manage; the help menu relies on these indices.
			tabHost.addTab(specR);
			tabHost.addTab(specT);
			tabHost.addTab(specCv);
			tabHost.addTab(specM);

			tabHost.getTabWidget().setCurrentTab(0);
			
			//Get the elements from shared preferences		
			SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
			// A saved style outside the switch, including the default AppTheme, keeps the initial
			// color.
			int theme = sharedPreferences.getInt("THEME",R.style.AppTheme);
			switch(theme){
			
			case R.style.AppThemeAntiqueWhite3:{
				color = "#eedfcc";
				break;
			}
			case R.style.AppThemeAquamarine1:{
				color = "#e8f8f8";
				break;
			}
			case R.style.AppThemeGreenYellow:{
				color = "#d1fdd1";
				break;
			}
			case R.style.AppThemeLightPink:{
				color = "#f7d4d9";
				break;
			}
			case R.style.AppThemeYellow:{
				color = "#ffffe0";
				break;
			}
			}
			
			// Every tab gets the unselected color, then tab 0, which is current at start, gets the
			// theme color.
			for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) 
		    {
		        tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#57427A")); // unselected
		    }
		    tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor(color)); // 1st tab selected

		    tabHost.getTabWidget().setBackgroundColor(Color.parseColor("#57427A"));
		    
		}	


	@Override
	public void onTabChanged(String tabId) {

		@SuppressWarnings("deprecation")
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		View v = tabHost.getCurrentTabView();

		// Centres the current tab on screen. For example, with width 1080 and a tab at left 800
		// that is 200 wide: 800 - 540 + 100 = 360.
		int scrollX = (v.getLeft() - (screenWidth / 2)) + (v.getWidth() / 2);
		scroll.scrollTo(scrollX, 0);
	
		// All tabs are repainted on every change, so only the new current tab keeps the highlight.
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) 
        {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#57427A")); // unselected

        }
		
		 tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor(color)); // selected
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.family_menu, menu);
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;
		switch(item.getItemId()){
		case R.id.menu_language:{
			loadLanguage();
			break;
		}
		case R.id.menu_theme:{
			// The shared static arrays are pointed at the theme lists, and buttonClicked is set,
			// before the dialog opens; the positive click reads both.
			EntRadioKeyValue.key = themeKey;
			EntRadioKeyValue.value = themeValue;
			buttonClicked = THEME_MENU;
			manager = getFragmentManager();
			alert = new UtiAlertDialogRadio();
			bundle = new Bundle();
			bundle.putInt("position",position);
	 		alert.setArguments(bundle);
			alert.show(manager, "alert_dialog_radio");
			break;
		}
		case R.id.menu_help:{
			// Shows the help text for the tab index set up in onCreate.
			int tabPosition = getTabHost().getCurrentTab();
			if(tabPosition==0){
				showAlertMessage(getString(R.string.help_reminder));
			}
			else if(tabPosition==1){
				showAlertMessage(getString(R.string.help_tree));
			}
			else if(tabPosition==2){
				showAlertMessage(getString(R.string.help_canvas));
			}
			else if(tabPosition==3){
				showAlertMessage(getString(R.string.help_manage));
			}
			break;
		}
		default:{
			toReturn = super.onOptionsItemSelected(item);
		}
		}
		return toReturn;
	}
	
	
	protected void loadLanguage(){
		EntRadioKeyValue.key = languageKey;
		EntRadioKeyValue.value = languageValue;
		buttonClicked = LANGUAGE_MENU;
		manager = getFragmentManager();
		alert = new UtiAlertDialogRadio();
		bundle = new Bundle();
		bundle.putInt("position",position);
 		alert.setArguments(bundle);
		alert.show(manager, "alert_dialog_radio");
	}
	
	
	
	public void showAlertMessage(String message){
		
		// Pressing OK on a help message reopens the options menu.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){				
				case DialogInterface.BUTTON_NEUTRAL:						
					openOptionsMenu();
				}	
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message).setNeutralButton(getString(R.string.ok), dialogClickListener).show();
		}
	
	//NEW LOCALE
	protected void setLocaleOreo(){		    
	    // Builds a Locale from the saved code. On API 17 and later, both the activity and
	    // application resources get it through setLocale; on older versions, only the application
	    // configuration's locale field is set.
	    languageToLoad  = sharedPreferences.getString("LOCALE","");
		Resources activityRes = getResources();
		Configuration activityConf = activityRes.getConfiguration();
		Locale newLocale = new Locale(languageToLoad);
	
		Resources applicationRes = getApplicationContext().getResources();
		Configuration applicationConf = applicationRes.getConfiguration();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        activityConf.setLocale(newLocale);
	        activityRes.updateConfiguration(activityConf, activityRes.getDisplayMetrics());
	        applicationConf.setLocale(newLocale);
	        applicationRes.updateConfiguration(applicationConf, applicationRes.getDisplayMetrics());
	    } else {
	        applicationConf.locale = newLocale;
	        applicationRes.updateConfiguration(applicationConf, applicationRes.getDisplayMetrics());
	    }
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") @Override
	public void onPositiveClick(int position) {
		
		if(buttonClicked == LANGUAGE_MENU){
			// In language mode, position 1 gives key "1" and locale "hi". This sets the default
			// locale, updates the base resources and saves LOCALE, so setLocaleOreo restores it
			// after the recreate.
			int key = Integer.parseInt(EntRadioKeyValue.key[position]);
			String languageToLoad = localeLanguage[key];
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
			utility.SavePreferences("LOCALE", languageToLoad);
			alert.dismiss();			
		    if (Build.VERSION.SDK_INT >= 11){
		        recreate();
		    }
		}
		else if(buttonClicked == THEME_MENU){
			// Saves the style resource id under THEME; applySharedTheme in onCreate picks it up
			// after recreate on API 11 and later.
			int key = Integer.parseInt(EntRadioKeyValue.key[position]);
			int themeToSet = theme[key];
			utility.SavePreferences("THEME", themeToSet);
			alert.dismiss();
			if (Build.VERSION.SDK_INT >= 11){
		        recreate();
		    }
		}
		
	}

}
