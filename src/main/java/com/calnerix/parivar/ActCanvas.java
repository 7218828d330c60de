/*
 * Shows the selected family's members as a zoomable, pannable tree drawn directly onto a custom
 * View, laid out either top-down or left-to-right. On creation the activity reads the family
 * summary from shared preferences. With one family it loads that family's contacts from the
 * database and sets a FamilyTreeView as its content; with several it asks the user to choose one
 * and loads it in onPositiveClick. On every draw FamilyTreeView clones and sorts the contacts,
 * then lays them out recursively, children before parents, keeping its running positions in shared
 * fields. A tap on the top band either switches the layout or renders the view into a bitmap,
 * saves it as a JPEG and offers it through a share chooser.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Implements AlertPositiveListener so the family chooser opened in getFamilyTree reports the
 * chosen row back through onPositiveClick.
 */
public class ActCanvas extends FragmentActivity implements UtiAlertDialogRadio.AlertPositiveListener {
	AlertDialog.Builder builder;
	protected UtiDatabaseHandler db;
	protected UtiUtility utility;
	protected UtiRelations relations;
	UtiPhotoUpload photoUpload;
	protected Intent intent;
	//Variable declaration
    protected ArrayList<EntContact> contacts;
    protected SharedPreferences sharedPreferences;
    protected EntContact yourSelf;
    //Storing Family Id and its name
    protected String familyId = "";
    /**
     * Drawn in the tree header, followed by the localized family word; filled from the third
     * underscore-separated field of a family summary entry.
     */
    protected String displayFamilyName = "";
    boolean isFamily = false;
    float ratio;
    int position = 0;
    
    /**
     * Records which chooser is open, so onPositiveClick acts only on the family selection started
     * in getFamilyTree, which sets this to TREE_BUTTON.
     */
    private int radioButtonSelection = 0;
    private final int TREE_BUTTON = 4;
    
	/**
	 * The helpers are created before getFamilyTree because it reads sharedPreferences and db and
	 * may build the view at once. photoUpload is created afterwards, which is enough because it is
	 * only used when the user taps share.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		
		//Instantiation
		utility = new UtiUtility(this);
		relations = new UtiRelations(this);
		db = new UtiDatabaseHandler(this);
		//Initialization
        sharedPreferences =  getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE);
        getFamilyTree();
		photoUpload = new UtiPhotoUpload(this,null,null);
        
	}
	
	/**
	 * Replaces the content with a new FamilyTreeView. Its constructor measures the current
	 * contacts, so contacts must be set before this is called.
	 */
	protected void processTheData() {
		setContentView(new FamilyTreeView(this));
	}
	
	/**
	 * Draws the tree on each onDraw from a fresh clone of contacts. textSize, paint, px/py and the
	 * lastGen/lastNode cursors are fields shared by the recursive traversals, so every draw resets
	 * them before traversing, as onDrawFurtherH and onDrawFurtherV do.
	 */
	public class FamilyTreeView extends View {	
		protected Bitmap bitmappp;
		
		private float MIN_ZOOM = 1f;
	    private float MAX_ZOOM = 5f;
	    /**
	     * Current zoom, kept between MIN_ZOOM and MAX_ZOOM by ScaleListener and applied in onDraw.
	     */
	    private float scaleFactor = 1.f;
	    private ScaleGestureDetector detector;
		private int mode;
		private int NONE = 0;
		private int DRAG = 1;
		private int ZOOM = 2;

		/**
		 * startX/startY hold the touch point minus the pan already applied, so translate = current
		 * point minus start continues a drag from the previous pan. previousTranslate keeps the
		 * pan between gestures.
		 */
		private float startX = 0f;
		private float startY = 0f;
		private float translateX = 0f;
		private float translateY = 0f;
		private float previousTranslateX = 0f;
		private float previousTranslateY = 0f;
		
		Paint paintSpouse,paint,paintLine,paintRect;
		float textSize;
		/**
		 * Layout cursors. lastGen* is where the next leaf goes, and lastNode* is the position of
		 * the node placed most recently. py (horizontal mode) and px (vertical mode) also grow
		 * during traversal into the size used for the shared bitmap.
		 */
		int py=1,lastGenY=0,lastNodeY=0,familyYLocation=0,familyXLocation=0,stX, px = 1, lastNodeX = 0,stY,lastGenX=0;
		int textSizeArrayLength=0,textSizeArrayLengthV=0;
		/**
		 * Per-generation widths, indexed by the numeric char code of the first character of a
		 * contact's relations string. The arrays hold 100 entries, so that code must stay below
		 * 100.
		 */
		int[] genTextSizeArray,genTextSizeArrayV;
		private float displayWidth, displayHeight;
		Display display;
		int totalTextWidth=0,printCanvasWidth=0,totalTextWidthV=0,totalTextHeightV=0;
		/**
		 * Chooses the layout that onDraw draws; a tap in the top-right band flips it.
		 */
		boolean isVerticalTree = true;

		/**
		 * Sizes the tree using paint at text size 1. With no contacts the clone list stays empty
		 * and both width arrays stay zero, so ratio becomes 0 and displayWidth is round(0.5) = 1
		 * screen width.
		 */
		public FamilyTreeView(Context context) {
			super(context);
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
			ArrayList<EntContact> cloneContacts = new ArrayList<EntContact>();
			if (contacts != null && !contacts.isEmpty()) {
				cloneContacts = getCloneContactList(contacts);	
			}
			textSize = 1f;
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(textSize);
			genTextSizeArray = getGenTextSize(cloneContacts);
			//Defining dynamic width and height of a tree
			for(int i=0;i<=textSizeArrayLength;i++){
				// Sums the widest label of every generation index from 0 up to the largest seen;
				// empty indices add 0.
				totalTextWidth += genTextSizeArray[i];
			}
			genTextSizeArrayV = getGenTextSizeV(cloneContacts);
			for(int i=0;i<=textSizeArrayLengthV;i++){
				// Vertical width is the widest generation row. Height adds 150 px for every index
				// from 0 to the largest, so a largest code of 51 gives 52 × 150 = 7800.
				totalTextWidthV = (genTextSizeArrayV[i]>totalTextWidthV?genTextSizeArrayV[i]:totalTextWidthV);
				totalTextHeightV+=Math.round(5f)*30;
			}
			// Integer division happens before the float assignment. For example, totalTextWidth
			// 200 on a 1080-wide screen gives 3000/1080 = 2, and displayWidth = round(2.5) × 1080
			// = 3240.
			ratio = (totalTextWidth*15)/display.getWidth();
			displayWidth = Math.round(ratio+.5)*display.getWidth();
			displayHeight = Math.round(ratio+.5)*display.getHeight();
			detector = new ScaleGestureDetector(getContext(), new ScaleListener());
		}

		/**
		 * Taps on the top 100 screen pixels act as buttons; everything else is a drag or pinch.
		 * The detector sees every event, so scaling works alongside panning.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean shouldInvalidate = false;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		    	int x = (int)event.getX();
	    	    int y = (int)event.getY();
	    	   // Left half of the top band: asks the user to confirm, and OK builds and shares the
	    	   // image.
	    	   if(y<100 && x<display.getWidth()/ 2){
	    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    		    @Override
	    		    public void onClick(DialogInterface dialog, int which) {
	    		        switch (which){
	    		        case DialogInterface.BUTTON_POSITIVE:
	    		        	getDefaultShareIntent();
	    		            break;

	    		        case DialogInterface.BUTTON_NEGATIVE:
	    		            break;
	    		        }
	    		    }
	    		};

	    		AlertDialog.Builder builder = new AlertDialog.Builder(ActCanvas.this);
	    		builder.setMessage("You may use Google photos or email for sharing, in order to get a high resolution image.")
	    		    .setPositiveButton(getString(R.string.ok), dialogClickListener)
	    		    .show();
	    		break;
	    	   }
	    	   else if(y<100 && x>display.getWidth()/ 2 && isVerticalTree){
	    		   // Right half of the band flips the layout. A tap exactly at the middle x
	    		   // matches neither side and starts a drag.
	    		   isVerticalTree = false;
	    		   invalidate();
	    		   break;
		       }
	    	   else if(y<100 && x>display.getWidth()/ 2 && !isVerticalTree){
	    		   isVerticalTree = true;
	    		   invalidate();
	    		   break;
		       }
	    	   else{
	    		   mode = DRAG;
	    		   // Subtracting the saved pan makes the next ACTION_MOVE resume from the current
	    		   // offset rather than jump back to zero.
	    		   startX = event.getX() - previousTranslateX;
	    		   startY = event.getY() - previousTranslateY;
	    		   break;
	    	   }
		    case MotionEvent.ACTION_POINTER_DOWN:
		        // A second finger switches to zoom, so every event redraws regardless of distance.
		        mode = ZOOM;
		        break;
		    case MotionEvent.ACTION_MOVE:
		        translateX = event.getX() - startX;
		        translateY = event.getY() - startY;
		 
		        // startX + previousTranslateX is the down point, so this is the distance moved
		        // since the gesture began; any nonzero move triggers a redraw in drag mode.
		        double distance = Math.sqrt(Math.pow(event.getX() - (startX +
		                previousTranslateX), 2) +
		                Math.pow(event.getY() - (startY + previousTranslateY), 2)
		        );
		 
		        if(distance > 0) {
		            shouldInvalidate = true;
		        }
		 
		        break;
		    case MotionEvent.ACTION_UP:
		        mode = NONE;
		        // Keeps the pan so the next drag starts from it.
		        previousTranslateX = translateX;
		        previousTranslateY = translateY;
		        break;
 
		    case MotionEvent.ACTION_POINTER_UP:
		        // Lifting one of two fingers returns to drag and keeps the pan reached so far.
		        mode = DRAG;
		        previousTranslateX = translateX;
		        previousTranslateY = translateY;
		        break;
		        }
		 
		        detector.onTouchEvent(event);
		 
		        if((mode == DRAG && shouldInvalidate) || mode == ZOOM) {
		            invalidate();
		        }
		        return true;
		}
		
		 /**
		  * Applies zoom, then pan. The pan is clamped to zero or less, so the tree cannot be
		  * dragged right of or below its origin. Dividing by scaleFactor keeps the pan in screen
		  * pixels on the scaled canvas. The matching restore is at the end of onDrawFurtherV/H
		  * once they draw a tree.
		  */
		 @Override
		 public void onDraw(Canvas canvas) {
			 super.onDraw(canvas);
			 canvas.save();
			 canvas.scale(scaleFactor,scaleFactor);
			 if(translateX*-1 < 0) {
		         translateX = 0;
		     }
		 
		     if(translateY*-1 < 0) {
		         translateY = 0;
		     }
		 
		     canvas.translate(translateX / scaleFactor, translateY / scaleFactor);
		     if(isVerticalTree) onDrawFurtherV(canvas);
		     else onDrawFurtherH(canvas);
		 }
		
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		    @Override
		    public boolean onScale(ScaleGestureDetector detector) {
		        // Example: scaleFactor 4 and a gesture factor of 1.5 give 6, which the clamp below
		        // cuts to MAX_ZOOM 5.
		        scaleFactor *= detector.getScaleFactor();
		 
		        /**
		         * Don't let the object get too small or too large.
		         */
		        scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
		 
		        return true;
		    }
		}
		/**
		 * Draws the left-to-right layout. Generations are columns, each as wide as its widest
		 * label plus textSize, and leaves stack in rows 24 px apart.
		 */
		private void onDrawFurtherH(Canvas canvas) {
			if(contacts!=null){
			if(!contacts.isEmpty()){
			// Sorting and birth-date filling act on a new list from getCloneContactList, so the
			// list order of contacts is left as loaded.
			ArrayList<EntContact> cloneContacts = getCloneContactList(contacts);
			// The node that utility.getRootId returns for the first contact is where the traversal
			// starts.
			int topContactId = utility.getRootId(cloneContacts, contacts.get(0));
			EntContact first = utility.getRequiredContact(cloneContacts,topContactId);
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			Date todayDate = calendar.getTime();

			// Contacts without a birth date get today's date, so the birth-date sorter always has
			// a value. Date's year-minus-1900 and zero-based month values go back into the same
			// deprecated constructor.
			for (EntContact cn : cloneContacts){
				if(cn.getBirthDate() == null) {
					int year = todayDate.getYear();
					int month = todayDate.getMonth();
					int date = todayDate.getDate();
					cn.setBirthDate(new Date(year, month, date));
				}
			}
			
			// Children are visited in list order during traversal, so this sort decides the
			// top-to-bottom order of siblings. The comparator array lists the sequence, then
			// birth-date, then name sorters.
			@SuppressWarnings("unchecked")
			EntContactChainedSorter chainSorter =
					new EntContactChainedSorter(new Comparator[]{new EntContactSeqSorter().getInstance(),
							new EntContactBDateSorter().getInstance(), new EntContactNameSorter().getInstance()});
			Collections.sort(cloneContacts,chainSorter);
			//Now tree can be created
			textSize = 20;
			paint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
			paint.setTextSize(textSize);
			// Widths are measured again at the drawing size of 20, so columns fit the bold labels
			// actually drawn.
			genTextSizeArray = getGenTextSize(cloneContacts);
			paintSpouse = new Paint(Paint.FILTER_BITMAP_FLAG);
			paintSpouse.setColor(Color.BLACK);
			paintSpouse.setTextSize(textSize);
			paintLine = new Paint();
			paintLine.setColor(Color.BLACK);
			paintLine.setTextSize(10f);
			paintRect = new Paint();
			paintRect.setAlpha(0);
			stX = Math.round(displayWidth/100);
			//Provide right width for root node
			py = Math.round(textSize*2) + Math.round(textSize);
			// The first row's baseline is 20×2 + 20 = 60, below the header drawn at y = 40; both
			// the leaf cursor and the node cursor start there.
			lastGenY = py;
			lastNodeY = py;
			traverseTheTree(cloneContacts,first,stX,canvas);
			// The header is drawn before restore, so it pans and zooms with the tree. The title's
			// x estimates 15 px per character to center it, and the arrow icon sits 5 × textSize
			// from the right edge.
			Paint paintFamily = new Paint();
			paintFamily.setColor(Color.parseColor("#57427A"));
			paintFamily.setTextSize(textSize*2);
			Bitmap b =BitmapFactory.decodeResource(getResources(), R.drawable.share);
			canvas.drawBitmap(b, stX, textSize*2, paintFamily);
			String s = displayFamilyName+" "+getString(R.string.family);
			canvas.drawText(s, display.getWidth()/2-(s.length()*15)/2, textSize*2, paintFamily);
			Bitmap bArrow =BitmapFactory.decodeResource(getResources(), R.drawable.arrows);
			canvas.drawBitmap(bArrow, display.getWidth()-bArrow.getWidth()-(5*textSize), textSize*2, paintFamily);
			Paint paintShare = new Paint();
			paintShare.setColor(Color.rgb(30,32,255));
			paintShare.setTextSize(textSize*2);
			paintShare.setUnderlineText(true);
			paint.setColor(Color.parseColor("#000000"));
			canvas.restore();
			}
		}
		}
		
		/**
		 * Lays out et's subtree post-order: children are drawn first so et can be placed beside
		 * them, and on return lastNodeY holds the row of the node drawn last. Here px is the
		 * parameter, the x of et's column; the field py only grows by 24 per child, for the share
		 * bitmap height.
		 */
		private int traverseTheTree(ArrayList<EntContact> tree,EntContact et,int px,Canvas cv) {
			String temp = et.getName();
			String tempSpouse = "";
			int spouseColor = 0;
			//Added condition to consider Vivah marriage concept. We need only male member's surname to be added for spouse
			if(et.getSpouseId() != 0){
				// If no contact in the list has that spouse id, the loop matches nothing, and et
				// appears by bare name with no surname.
				for (EntContact sp : tree) {
					if(et.getSpouseId() == sp.getID()){
						temp = temp.concat(" - ");
						tempSpouse = tempSpouse.concat(sp.getName());
						if(sp.getIsMale() == UtiUtility.MALE){
							tempSpouse = tempSpouse.concat(" ");
							tempSpouse = tempSpouse.concat(sp.getSurname());
						}
						else{
							tempSpouse = tempSpouse.concat(" ");
							tempSpouse = tempSpouse.concat(et.getSurname());
						}
						// Colors: dark green for a deceased person, blue for male, pink otherwise.
						if(sp.getIsNoMore() == 1){
							spouseColor = Color.rgb(0,100,0);
						}else if(sp.getIsMale() == UtiUtility.MALE){
							spouseColor = Color.rgb(30,32,255);
						}
						else{
							spouseColor = Color.rgb(255,20,147);
						}
						break;
					}
				}
			}
			else{
				temp = temp.concat(" ");
				temp = temp.concat(et.getSurname());
			}
			
			// Y_OFFSET lifts lines from the text baseline toward the middle of the text:
			// round(20/3) = 7.
			int Y_OFFSET = Math.round(textSize/3);
			int distBetnGeneration = 0;
			int i = et.getRelations().charAt(0);
			// Column width for et's generation; childPx is the left edge of the next column.
			distBetnGeneration = Math.round(genTextSizeArray[i]+textSize);
			int childPx = px + distBetnGeneration;
			boolean isFirst = true;
			int firstChildY = lastNodeY;
			int lastChildY = lastNodeY;
			int childCount = 0;
			// X_OFFSET is half the gap after et's label. A column of 200 and a label of 140 give
			// 60/2 = 30, placing the vertical connector midway in the gap.
			int X_OFFSET = Math.round(distBetnGeneration-(paint.measureText(temp) + paintSpouse.measureText(tempSpouse)))/2;
			for (EntContact cn : tree) {
				// A child matches when et and its spouse are its two parents, in either order.
				// With spouseId 0 this matches children whose other parent id is also 0.
				if ((cn.getFatherId() == et.getID() && cn.getMotherId() == et.getSpouseId()) 
				|| (cn.getMotherId() == et.getID() && cn.getFatherId() == et.getSpouseId())) {

					// After the recursive call, lastNodeY is the child's row. It is recorded as
					// the first or last child's row and joined by a horizontal line to the child's
					// column.
					traverseTheTree(tree,cn, childPx,cv);
					childCount++;
					if (!isFirst) {
						lastChildY = lastNodeY;
					}
					else {
						firstChildY = lastNodeY;
					}
					cv.drawLine(childPx+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)-distBetnGeneration+X_OFFSET,lastNodeY-Y_OFFSET, childPx-1, lastNodeY-Y_OFFSET, paintLine);
					isFirst = false;
					py+=textSize*1.2;
				}
			}
			// The paint color is set only after the children are drawn, because their recursive
			// calls change the shared paint.
			if (et.getIsNoMore() == 1){
				paint.setColor(Color.rgb(0,100,0));
			}else if(et.getIsMale() == UtiUtility.MALE){
				paint.setColor(Color.rgb(30,32,255));
			}
			else{
				paint.setColor(Color.rgb(255,20,147));
			}
			paintSpouse.setColor(spouseColor);
			paintSpouse.setTypeface(Typeface.create("Arial", Typeface.BOLD));
			// The vertical connector spans from the first child's row to the last child's row.
			if (childCount != 0) {
				cv.drawLine(childPx+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)-distBetnGeneration+X_OFFSET,firstChildY-Y_OFFSET, childPx+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)-distBetnGeneration+X_OFFSET,lastNodeY-Y_OFFSET, paintLine);
				// One child: et takes the child's row.
				if(childCount == 1){
					cv.drawLine(childPx+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)-distBetnGeneration+1, firstChildY-Y_OFFSET, childPx+ paint.measureText(temp)+paintSpouse.measureText(tempSpouse)-distBetnGeneration+X_OFFSET,  firstChildY-Y_OFFSET , paintLine);
					cv.drawText(temp, childPx-distBetnGeneration, firstChildY, paint);
					cv.drawText(tempSpouse, childPx-distBetnGeneration+paint.measureText(temp), firstChildY, paintSpouse);
					familyYLocation = firstChildY;
					cv.drawRect(childPx - distBetnGeneration - 1, firstChildY-textSize, childPx - distBetnGeneration+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)+1, firstChildY+textSize/4, paintRect);
					lastNodeY = firstChildY;
				}
				else{
					// Several children: et sits midway between them. For example, rows 60 and 108
					// give (108−60)/2 + 60 = 84.
					cv.drawLine(childPx+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)-distBetnGeneration+1, (lastChildY - firstChildY) / 2+firstChildY-Y_OFFSET, childPx+ paint.measureText(temp)+paintSpouse.measureText(tempSpouse)-distBetnGeneration+X_OFFSET,  (lastChildY - firstChildY) / 2+firstChildY-Y_OFFSET, paintLine);
					cv.drawText(temp, childPx-distBetnGeneration, (lastChildY - firstChildY) / 2+firstChildY, paint);
					cv.drawText(tempSpouse, childPx-distBetnGeneration+paint.measureText(temp), (lastChildY - firstChildY) / 2+firstChildY, paintSpouse);
					familyYLocation = (lastChildY - firstChildY) / 2+firstChildY;
					cv.drawRect(childPx-distBetnGeneration-1, (lastChildY - firstChildY) / 2+firstChildY-textSize, childPx - distBetnGeneration+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)+1,(lastChildY - firstChildY) / 2+firstChildY+textSize/4, paintRect);
					lastNodeY = (lastChildY - firstChildY) / 2+firstChildY;
				}
			}
			else {
				// Leaf: placed on the next free row, which then moves down 24 px (20 × 1.2).
				cv.drawText(temp, childPx-distBetnGeneration, lastGenY, paint);
				cv.drawText(tempSpouse, childPx-distBetnGeneration+paint.measureText(temp), lastGenY, paintSpouse);
				familyYLocation = lastGenY;
				cv.drawRect(childPx-distBetnGeneration-1, lastGenY-textSize, childPx - distBetnGeneration+paint.measureText(temp)+paintSpouse.measureText(tempSpouse)+1, lastGenY+textSize/4, paintRect);
				lastNodeY = lastGenY;
				lastGenY+=textSize*1.2;
			}

			return childCount;
		}

		//Widest label width per generation
		protected int[] getGenTextSize(ArrayList<EntContact> ctList) {
			// Rebuilds each contact's horizontal label, with the male partner's surname after the
			// pair, and keeps the widest rounded width per generation. Contacts with null
			// relations count as generation 0. textSizeArrayLength only ever grows, to the largest
			// index seen.
			int[] genSizeArray = new int[100];
			for (EntContact cn : ctList) {
				String temp = cn.getName();
				int i = 0;
				//Appending spouse name
				if(cn.getSpouseId() != 0){
					for (EntContact sp : ctList) {
						if(cn.getSpouseId() == sp.getID()){
							temp = temp.concat(" - ");
							temp = temp.concat(sp.getName());
							if (sp.getIsMale() == UtiUtility.MALE){
								temp = temp.concat(" ");
								temp = temp.concat(sp.getSurname());
							}
							break;
						}
					}					
				}
				//Appending own surname
				if((cn.getSpouseId() == 0)||(cn.getIsMale() == UtiUtility.MALE)){
					temp = temp.concat(" ");
					temp = temp.concat(cn.getSurname());
				}
				String rel = cn.getRelations();
				if(rel!=null)i = rel.charAt(0);
				textSizeArrayLength = (i > textSizeArrayLength) ? i : textSizeArrayLength;
				// Example: labels of 150.4 and 162.6 px in one generation leave 163.
				if (genSizeArray[i] < paint.measureText(temp))
					genSizeArray[i] = Math.round(paint.measureText(temp));

			}
			return genSizeArray;
		}
		
		/**
		 * Renders the current layout into an off-screen bitmap and shares it. The vertical size
		 * uses px and totalTextHeightV; the horizontal size uses 50 × totalTextWidth and py, with
		 * px and py grown by the last traversal. Bitmap.createBitmap needs both sizes above zero.
		 */
		private Intent getDefaultShareIntent(){
			printCanvasWidth = totalTextWidth*50;
			Bitmap bitmap;
			if(isVerticalTree){
				bitmap = Bitmap.createBitmap(Math.round(px*.7f), totalTextHeightV, Bitmap.Config.ARGB_8888);
			}
			else{
				bitmap = Bitmap.createBitmap(printCanvasWidth, Math.round(py*.7f), Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.parseColor("#ffffff"));
			// draw() runs onDraw on the bitmap canvas, so the current zoom and pan also apply to
			// the image.
			draw(canvas);
			String imagePath = saveToExternalSorage(bitmap); 
			File f = new File(imagePath);
			// getUriForFile turns the saved file into a content Uri under this authority, so the
			// receiving app can read it.
			Uri screenshotUri =
					FileProvider.getUriForFile(ActCanvas.this, "com.calnerix.parivar.provider", f);

			// The chooser lets the user pick the target app; the intent is also returned to the
			// caller.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("image/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

			//Time to show the chooser for sharing
			startActivity(Intent.createChooser(sharingIntent, "Share image using"));

			return sharingIntent;

		}
		
		/**
		 * Writes the bitmap as a JPEG at quality 100 to photoUpload's temp file, replacing any
		 * earlier file, then asks the media scanner to index it. Exceptions while writing are
		 * caught here, so the path is returned either way.
		 */
		public String saveToExternalSorage(Bitmap b) { 
			File file = photoUpload.getTempFile();
			if(file.exists()) file.delete();
			try {
				FileOutputStream out = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.JPEG, 100, out); 
				out.flush();
				out.close();
			}
			catch(Exception e){} 
			MediaScannerConnection.scanFile(ActCanvas.this, new String[]{file.toString()},null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri)
				{
					System.out.println(path);
				}

			}); 
			return file.getAbsolutePath();

		} 
		/**
		 * Does the same preparation as onDrawFurtherH, then draws the top-down layout. Generations
		 * are rows 105 px apart, and leaves are placed left to right from x = 60.
		 */
		private void onDrawFurtherV(Canvas canvas) {
			if(contacts!=null){
				if(!contacts.isEmpty()){
				ArrayList<EntContact> cloneContacts = getCloneContactList(contacts);
				int topContactId = utility.getRootId(cloneContacts, contacts.get(0));
				EntContact first = utility.getRequiredContact(cloneContacts,topContactId);

				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				Date todayDate = calendar.getTime();

				for (EntContact cn : cloneContacts){
					if(cn.getBirthDate() == null) {
						int year = todayDate.getYear();
						int month = todayDate.getMonth();
						int date = todayDate.getDate();
						cn.setBirthDate(new Date(year, month, date));
					}
				}

				@SuppressWarnings("unchecked")
				EntContactChainedSorter chainSorter =
						new EntContactChainedSorter(new Comparator[]{new EntContactSeqSorter().getInstance(),
								new EntContactBDateSorter().getInstance(), new EntContactNameSorter().getInstance()});
				Collections.sort(cloneContacts,chainSorter);
				//Now tree can be created
				textSize = 20;
				paint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
				paint.setTextSize(textSize);
				genTextSizeArray = getGenTextSize(cloneContacts);
				paintSpouse = new Paint(Paint.FILTER_BITMAP_FLAG);
				paintSpouse.setColor(Color.BLACK);
				paintSpouse.setTextSize(textSize);
				paintLine = new Paint();
				paintLine.setColor(Color.BLACK);
				paintLine.setTextSize(10f);
				paintRect = new Paint();
				paintRect.setAlpha(0);
				// stY is the y from which generation rows are counted; the root's row is stY +
				// 105.
				stY = Math.round(displayHeight/100);
				//Provide right width for root node
				px = Math.round(textSize*2) + Math.round(textSize);
				// px restarts at 60 on each draw, then grows per child, giving the share bitmap
				// width.
				lastGenX = px;
				lastNodeX = px;
				traverseTheTreeV(cloneContacts,first,stY,canvas);
				Paint paintFamily = new Paint();
				paintFamily.setColor(Color.parseColor("#57427A"));
				paintFamily.setTextSize(textSize*2);
				bitmappp =BitmapFactory.decodeResource(getResources(), R.drawable.share);
				canvas.drawBitmap(bitmappp, stY, textSize*2, paintFamily);
				String s = displayFamilyName+" "+getString(R.string.family);
				canvas.drawText(s, display.getWidth()/2-(s.length()*15)/2, textSize*2, paintFamily);
				Bitmap bArrow =BitmapFactory.decodeResource(getResources(), R.drawable.arrows);
				canvas.drawBitmap(bArrow, display.getWidth()-bArrow.getWidth()-(5*textSize), textSize*2, paintFamily);
				Paint paintShare = new Paint();
				paintShare.setColor(Color.rgb(30,32,255));
				paintShare.setTextSize(textSize*2);
				paintShare.setUnderlineText(true);
				paint.setColor(Color.parseColor("#000000"));
				canvas.restore();
				}
			}
		}
		
		/**
		 * Top-down counterpart of traverseTheTree. py is a parameter here, shadowing the field,
		 * and i = py + 105 is et's text baseline, so children go at i + 105. It is post-order
		 * again, with lastNodeX holding the x of the node drawn last.
		 */
		private int traverseTheTreeV(ArrayList<EntContact> tree,EntContact et,int py,Canvas cv) {
			String temp = et.getName()+" "+et.getSurname();
			String tempSpouse = "";
			int spouseColor = 0;
			// Only the spouse's first name is shown, centered under et's label 4 × Y_OFFSET lower.
			if(et.getSpouseId() != 0){
				for (EntContact sp : tree) {
					if(et.getSpouseId() == sp.getID()){
						tempSpouse = tempSpouse.concat(sp.getName());
						if (sp.getIsNoMore() == 1){
							spouseColor = Color.rgb(0,100,0);
						}else if(sp.getIsMale() == UtiUtility.MALE){
							spouseColor = Color.rgb(30,32,255);
						}
						else{
							spouseColor = Color.rgb(255,20,147);
						}
						break;
					}
				}
			}
			
			int Y_OFFSET = Math.round(textSize/3);
			//This is the distance between two generations
			int distBetnGeneration = 15*Y_OFFSET;
			int i = py + distBetnGeneration;
			boolean isFirst = true;
			int firstChildX = lastNodeX;
			int lastChildX = lastNodeX;
			int childCount = 0;
			// These default to a center at lastNodeX; each child found replaces them with its own
			// label center.
			float horizontalLineStart = lastNodeX+paint.measureText(temp)/2,horizontalLineEnd = lastNodeX+paint.measureText(temp)/2,singleChildVerticalLineXCoord = lastNodeX+paint.measureText(temp)/2;
			for (EntContact cn : tree) {
				if ((cn.getFatherId() == et.getID() && cn.getMotherId() == et.getSpouseId()) 
				|| (cn.getMotherId() == et.getID() && cn.getFatherId() == et.getSpouseId())) {

					traverseTheTreeV(tree,cn, i,cv);
					childCount++;
					if (!isFirst) {
						lastChildX = lastNodeX;
						horizontalLineEnd = lastNodeX+paint.measureText(cn.getName()+" "+cn.getSurname())/2;
					}
					else {
						firstChildX = lastNodeX;
						horizontalLineStart = lastNodeX+paint.measureText(cn.getName()+" "+cn.getSurname())/2;
					}
					singleChildVerticalLineXCoord = lastNodeX+paint.measureText(cn.getName()+" "+cn.getSurname())/2;
					// Each child's drop line runs from the sibling bar at i + 52 down to i + 91,
					// 14 px above the child's baseline.
					cv.drawLine(singleChildVerticalLineXCoord, i+distBetnGeneration/2, lastNodeX + paint.measureText(cn.getName()+" "+cn.getSurname())/2,i+distBetnGeneration-Y_OFFSET*2, paintLine);
					isFirst = false;
					// Adds et's label width plus 20 for every child, growing the width that
					// getDefaultShareIntent uses.
					px+=paint.measureText(temp)+textSize;
				}
			}
			// As in the horizontal layout, the color is set after the recursive calls have
			// finished using paint.
			if (et.getIsNoMore() == 1){
				paint.setColor(Color.rgb(0,100,0));
			}else if(et.getIsMale() == UtiUtility.MALE){
				paint.setColor(Color.rgb(30,32,255));
			}
			else{
				paint.setColor(Color.rgb(255,20,147));
			}
			paintSpouse.setColor(spouseColor);
			paintSpouse.setTypeface(Typeface.create("Arial", Typeface.BOLD));
			if (childCount != 0) {
				if(childCount == 1){
					// Single child: et is placed above it, and a stem runs from below the spouse
					// line at i + 35 to the bar height i + 52.
					cv.drawLine(singleChildVerticalLineXCoord, i+5*Y_OFFSET,  singleChildVerticalLineXCoord, i+distBetnGeneration/2 , paintLine);
					cv.drawText(temp, firstChildX, i, paint);
					cv.drawText(tempSpouse, firstChildX+paintSpouse.measureText(temp)/2-paintSpouse.measureText(tempSpouse)/2, i + 4*Y_OFFSET, paintSpouse);
					familyXLocation = firstChildX;
					lastNodeX = firstChildX;
				}
				else{
					cv.drawLine(horizontalLineStart, i + distBetnGeneration/2, horizontalLineEnd, i+distBetnGeneration/2, paintLine);
					// Several children: a bar joins the first and last child centers. et is
					// centered between the first and last child x, with a stem from i + 35 down to
					// the bar.
					cv.drawLine(firstChildX+paint.measureText(temp)/2+(lastChildX-firstChildX)/2, i + 5*Y_OFFSET, firstChildX+paint.measureText(temp)/2+(lastChildX-firstChildX)/2, i+distBetnGeneration/2, paintLine);
					cv.drawText(temp, (lastChildX - firstChildX) / 2+firstChildX, i, paint);
					cv.drawText(tempSpouse, (lastChildX - firstChildX) / 2+firstChildX+paintSpouse.measureText(temp)/2-paintSpouse.measureText(tempSpouse)/2, i + 4*Y_OFFSET, paintSpouse);
					familyXLocation = (lastChildX - firstChildX) / 2+firstChildX;
					lastNodeX = (lastChildX - firstChildX) / 2+firstChildX;
				}
			}
			else {
				// Leaf: drawn at the next free x, which then moves right by the label width plus
				// 60.
				cv.drawText(temp, lastGenX, i, paint);
				cv.drawText(tempSpouse, lastGenX+paintSpouse.measureText(temp)/2-paintSpouse.measureText(tempSpouse)/2, i + 4*Y_OFFSET  , paintSpouse);
				familyXLocation = lastGenX;
				lastNodeX = lastGenX;
				lastGenX+=paint.measureText(temp)+3*textSize;
			}

			return childCount;
		}
		/**
		 * Sums, per generation, each member's "name surname" width plus 3 × textSize, which is
		 * that row's width in the vertical layout. The constructor takes the largest sum as
		 * totalTextWidthV. Indexing follows getGenTextSize.
		 */
		protected int[] getGenTextSizeV(ArrayList<EntContact> ctList) {
			int[] genSizeArrayV = new int[100];
			for(int j=0;j<100;j++){
				genSizeArrayV[j]= 0;
			}
			for (EntContact cn : ctList) {
				String temp = cn.getName()+" "+cn.getSurname();
				int i = 0;
				String rel = cn.getRelations();
				if(rel!=null)i = rel.charAt(0);
				textSizeArrayLengthV = (i > textSizeArrayLengthV) ? i : textSizeArrayLengthV;
				genSizeArrayV[i] += Math.round((paint.measureText(temp)+3*textSize));
			}
			return genSizeArrayV;
		}
		}
	
	/**
	 * Reads the comma-separated FAMILY_SUMMARY preference. An empty value shows an alert, a single
	 * entry is loaded at once, and several entries open a chooser whose answer comes back through
	 * onPositiveClick.
	 */
	protected void getFamilyTree() {
	      String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY","");
	      if(!familyNameListTemp.equals("")){
	      if(!familyNameListTemp.contains(",")){
	      	//If there is only one family, do not display alert, display the family directly.
	      	isFamily = true;
	      	// Entry fields are separated by underscores: "12_a_b" gives family id "12" and display
	      	// name "b". An entry with fewer than three fields throws here.
	      	String [] separated= familyNameListTemp.split("_");
	      	familyId = separated[0];
	      	displayFamilyName = separated[2];
	      	try {
		    	   // The database is closed whether or not loading works. On SQLException contacts
		    	   // keeps its earlier value and the view is still built, drawing nothing while
		    	   // contacts is null.
		    	   contacts = db.getAllContacts(Integer.parseInt(familyId));
		       } catch (SQLException e) {
		    	   db.close();
		       } finally{
		    	   db.close();
		       }
	      	//Process the data
	      	processTheData();
	      }
	      //If there is more than one family, display the families in an alert.
	      else{
	      	// Marks the open chooser as the family selection, so onPositiveClick acts on it.
	      	radioButtonSelection = TREE_BUTTON;
	      	FragmentManager manager = getFragmentManager();
	  		utility.getFamilyParams(manager,familyNameListTemp);
	      }
	      }
		  else{
			 isFamily = false;
		     showAlertMessage(getString(R.string.alert_message));
		  }
	}
	
	//Create and show an alert message
	public void showAlertMessage(String message) {
		// OK moves the hosting TabActivity to tab index 3, so this activity must run inside a
		// TabActivity for the cast to work.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_NEUTRAL:
		            TabActivity tabs = (TabActivity) getParent();
		            tabs.getTabHost().setCurrentTab(3);
		            break;
		        }
		    }
		};

		builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		    .setNeutralButton(getString(R.string.ok), dialogClickListener)
		    .show();
	}

	/**
	 * position indexes EntRadioKeyValue.key, and that entry must parse as an integer family id.
	 * The matching summary entry is split as in getFamilyTree, and its contacts are loaded before
	 * the view is rebuilt.
	 */
	@Override
	public void onPositiveClick(int position) {
		if(radioButtonSelection == TREE_BUTTON) {
			int selectedFamilyId = Integer.parseInt(EntRadioKeyValue.key[position]);
	    	String familyNameListTemp = sharedPreferences.getString("FAMILY_SUMMARY","");
	    	String afterSeparation = utility.getFamilyParamsFromList(familyNameListTemp, ""+selectedFamilyId);
	    	String [] separated= afterSeparation.split("_");
	    	familyId = separated[0];
	    	displayFamilyName = separated[2];
	    	isFamily = true;
	    	try {
	    	   contacts = db.getAllContacts(selectedFamilyId);
	    	} catch (SQLException e) {
	    	   db.close();
	    	} finally{
	    		db.close();
	    	}
	    	//Process the data
	    	processTheData();
		}
	}
	
	/**
	 * Builds a list of the same size holding each element's clone(). Elements must be non-null,
	 * and an empty input gives an empty list.
	 */
	private ArrayList<EntContact> getCloneContactList(ArrayList<EntContact> originalContact) {
	    final ArrayList<EntContact> cloneContacts = new ArrayList<EntContact>(originalContact.size());
	    final Iterator<EntContact> it = originalContact.iterator();
	    while (it.hasNext()){
	          cloneContacts.add(it.next().clone());
	    }
	    return cloneContacts;
	}
	
	/**
	 * Back asks for confirmation instead of leaving at once: Yes finishes the activity, No keeps
	 * it open.
	 */
	@Override
	public void onBackPressed() {
		leaveTheApp();
	}

	private void leaveTheApp() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit))
		.setPositiveButton(getString(R.string.yes), dialogClickListener)
		.setNegativeButton(getString(R.string.no), dialogClickListener)
		.show();
	}
}
