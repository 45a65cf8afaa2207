/*
 * Fetches HTML pages for a typed search term on a background task and shows them in one of two
 * WebViews that slide in and out as the user swipes. The query carries a language code and source
 * exclusions taken from this activity's SharedPreferences. ArtikelLoader keeps an in-memory
 * history of Artikel objects, so a revisited search is redrawn from cached HTML, and each Artikel
 * parses its page with Jsoup to find the previous and next search terms that a fling follows.
 * Tapping an in-page search link only fills the search box and highlights the link, while links
 * containing one host string download a PDF to external storage and open it in an external viewer.
 * Managed dialogs show download progress, help, source settings and PDF prompts.
 */
package com.quavavia.gesetze;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GesetzeCHActivity extends Activity {

	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog builds each dialog once, and
	 * onPrepareDialog refreshes it before every showing.
	 */
	static final int PROGRESS_DIALOG = 0;
	static final int HELP_DIALOG = 1;
	static final int SETTINGS_DIALOG = 2;
	static final int PDFVIEW_DIALOG = 3;
	static final int PDFDOWNLOAD_DIALOG = 4;
	
	//Default preferences
	int prefLang = R.id.lang_DE;
	/**
	 * These flags, like prefLang above, which holds a menu item's resource id rather than a code,
	 * are only defaults until the end of onCreate overwrites them from preferences; with both
	 * flags true no source exclusion is appended to queries.
	 */
	boolean settingsSource_CH_SR = true;
	boolean settingsSource_ZH = true;
	
	/**
	 * Holds the history and the current article; searches, flings and link taps all read or change
	 * its state.
	 */
	private ArtikelLoader artikelLoader;
	private MyViewFlipper viewflipper;
	private GestureDetector gesturedetector;
	private WebViewClient webviewclient;
	
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	/**
	 * Direction of the last fling: true for a swipe to the right, which slides the old page out
	 * with slideRightOut and the new one in with slideRightIn.
	 */
	private boolean animateFromLeft = true;
	
	private String LOG_TAG = "logdata";
	
	/**
	 * Assigned only when PROGRESS_DIALOG is first created; ArtikelLoader.updateProgress writes to
	 * it, so the dialog must be shown before a task publishes progress.
	 */
	MyProgressDialog progressDialog;
	Dialog helpDialog;
	Dialog settingsDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try
    	{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);	        
	        
	        //BUTTONS
	        Button button = (Button)findViewById(R.id.ok);
	        button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText edit = (EditText) findViewById(R.id.input);
					String search = edit.getText().toString();
					// Builds the query from the typed term, e.g. "OR 41" with French selected,
					// CH_SR on and ZH off gives "OR 41&l=f&xs=zh"; with both sources off the
					// suffix is "&xs=chsrzh".
					artikelLoader.displayArtikel(search + "&l=" + getPrefLangString() + (settingsSource_CH_SR && settingsSource_ZH ? "" : "&xs=") + (settingsSource_CH_SR ? "" : "chsr") + (settingsSource_ZH ? "" : "zh"), (WebView)viewflipper.getActiveView(), true);
				}
			});
	        button = (Button)findViewById(R.id.index);
	        button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Jumps to the index of the current law by searching again with only its
					// leading token.
					if (artikelLoader.currentArtikel != null) {
						String search = artikelLoader.currentArtikel.strSearch;
						// strSearch holds the full query, so "OR 41&l=d" is cut at the space to
						// "OR", and "ZGB&l=d" is cut at the ampersand to "ZGB".
						if (search.contains(" "))
							search = search.substring(0, search.indexOf(" "));
						else if (search.contains("&"))
							search = search.substring(0, search.indexOf("&"));
						EditText edit = (EditText) findViewById(R.id.input);
						edit.setText(search);
						Button buttonOk = (Button)findViewById(R.id.ok);
						// Reuses the OK button's listener so the index search gets the same
						// language and source suffix.
						buttonOk.performClick();
					}
				}
			});
	        
	        EditText editText = (EditText)findViewById(R.id.input);
	        editText.setOnKeyListener(new OnKeyListener() {				
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					// Reacting only to ACTION_DOWN keeps one Enter press from starting two
					// searches, since the key also sends ACTION_UP.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						Button button = (Button)findViewById(R.id.ok);
						button.performClick();
						ret = true;
					}
					return ret;
				}
			});
	        
	        //FLIPPER
	        final WebView webview0 = (WebView)findViewById(R.id.webview_0);
	        final WebView webview1 = (WebView)findViewById(R.id.webview_1);
	        gesturedetector = new GestureDetector(getApplicationContext(), new MyGestureDetector());	        
	        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					gesturedetector.onTouchEvent(event);
					// Returning false lets the WebView still scroll and follow taps; the detector
					// only watches for flings.
					return false;
				}         
	        };
	        webview0.setOnTouchListener(onTouchListener);
	        webview1.setOnTouchListener(onTouchListener);
	        
	        WebView.PictureListener pictureListener = new WebView.PictureListener() {
				public void onNewPicture(WebView view, Picture picture) {
					if (artikelLoader.currentArtikel != null) {
						// Runs on every new rendering, so a redrawn page jumps back to the scroll
						// offset saved in visualizeClick, and a fresh article, whose offset is 0,
						// starts at the top.
						view.scrollTo(0, artikelLoader.currentArtikel.savedScrollY);
						Log.i(LOG_TAG, "Set ScrollY: " + artikelLoader.currentArtikel.savedScrollY);
					}
				}
	        };
	        webview0.setPictureListener(pictureListener);
	        webview1.setPictureListener(pictureListener);
	        
	        webviewclient = new MyWebViewClient();
	        webview0.setWebViewClient(webviewclient);
	        webview1.setWebViewClient(webviewclient);
	        
	        
	        //INIT ANIMATIONS
	        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slideleft_in);
	        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slideleft_out);
	        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slideright_in);
	        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slideright_out);
	        
	        AnimationListener animationListener = new AnimationListener(){
				public void onAnimationStart(Animation animation) { }
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationEnd(Animation animation) {
					// After the outgoing page finishes sliding away it is hidden, leaving only the
					// active WebView visible.
					viewflipper.getInactiveView().setVisibility(View.INVISIBLE);
				}
	        };
	        // Only the out animations hide a view; the in animations are started by
	        // Artikel.display, which also makes the new view visible.
	        slideLeftOut.setAnimationListener(animationListener);
	        slideRightOut.setAnimationListener(animationListener);
	        
	        // The first WebView starts active; flip alternates between the two from then on.
	        artikelLoader = new ArtikelLoader((TextView)findViewById(R.id.progress));        
	        viewflipper = new MyViewFlipper();
	        viewflipper.setViewPrimary(findViewById(R.id.webview_0));
	        viewflipper.setViewSecondary(findViewById(R.id.webview_1));
	        
	        //GET PREFERENCES
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        // Read last, but the listeners above read these fields at event time, so every query
	        // sees the loaded values.
	        prefLang = preferences.getInt("Lang", R.id.lang_DE);
	        settingsSource_CH_SR = preferences.getBoolean("Source_CH_SR", true);
	        settingsSource_ZH = preferences.getBoolean("Source_ZH", true);
    	}
    	catch (Exception e) { e.printStackTrace(); }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case PROGRESS_DIALOG:
        	// The dialog gets view ids rather than views because they can be looked up only after
        	// setContentView below.
        	progressDialog = new MyProgressDialog(this, R.id.progressBar, R.id.progressPercentage, R.id.progressItems);
        	progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	progressDialog.setContentView(R.layout.progressdialog);
        	dialog = progressDialog;
        	break;
        case HELP_DIALOG:
        	helpDialog = new Dialog(this);
        	helpDialog.setContentView(R.layout.helpdialog);
        	helpDialog.setTitle(R.string.help);
        	WebView webview = (WebView)helpDialog.findViewById(R.id.helpdialogWebView);
        	// The help page is fetched from the web when the dialog is first built and then stays
        	// cached with the dialog.
        	webview.loadUrl("http://www.lawdisplay.example/gdmobile/help.php");
        	
        	Button buttonOk = (Button)helpDialog.findViewById(R.id.helpdialogOk);
        	buttonOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissDialog(HELP_DIALOG);					
				}
			});
        	dialog = helpDialog;
            break;
        case SETTINGS_DIALOG:
            settingsDialog = new Dialog(this);
            settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            settingsDialog.setContentView(R.layout.settings);
            
        	settingsDialog.findViewById(R.id.DB_CH).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					CheckBox button = (CheckBox)view;
					// A CheckBox has already toggled itself when onClick runs; setting it to the
					// negated field keeps box and field in step even if they had drifted, and the
					// new value is committed at once.
					button.setChecked(!settingsSource_CH_SR);
					settingsSource_CH_SR = !settingsSource_CH_SR;
					SharedPreferences preferences = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("Source_CH_SR", settingsSource_CH_SR);
					editor.commit();					
				}
			});
        	
        	settingsDialog.findViewById(R.id.DB_ZH).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					CheckBox button = (CheckBox)view;
					button.setChecked(!settingsSource_ZH);
					settingsSource_ZH = !settingsSource_ZH;
					SharedPreferences preferences = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("Source_ZH", settingsSource_ZH);
					editor.commit();					
				}
			});	
            dialog = settingsDialog;
        	break;
        case PDFVIEW_DIALOG:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("Gesetz in externem PDF-Viewer anzeigen?")
    		       .setCancelable(false)
    		       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   // Opens the file held by the shared tempArtikel; a missing PDF viewer
    		        	   // is reported by a toast instead of an exception.
    		        	   Uri path = Uri.fromFile(artikelLoader.tempArtikel.filePDF);
    	        			Intent intent = new Intent(Intent.ACTION_VIEW);
    	        			intent.setDataAndType(path, "application/pdf");
    	        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        			try 
    	        			{
    	        				startActivity(intent);
    	        			}
    	        			catch (ActivityNotFoundException e) {
    	        				Toast.makeText(getApplicationContext(), "Keine Anwendung zur Anzeige von PDF-Dateien installiert!", Toast.LENGTH_LONG).show();
    	        			}
    		           }
    		       })
    		       .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		dialog = alert;
    		break;
        case PDFDOWNLOAD_DIALOG:
        	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
    		// Shown when the target file already exists: Ja downloads again over it, Nein opens
    		// the existing file without a download.
    		builder2.setMessage("Gesetz wurde bereits heruntergeladen. Neu downloaden?")
    		       .setCancelable(false)
    		       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   artikelLoader.tempArtikel.loadPDFFromWeb(artikelLoader.tempArtikel.strUri, artikelLoader.tempArtikel.strLocalFilename, true);
    		           }
    		       })
    		       .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   artikelLoader.tempArtikel.loadPDFFromWeb(artikelLoader.tempArtikel.strUri, artikelLoader.tempArtikel.strLocalFilename, false);
    		        	   dialog.cancel();
    		           }
    		       });
    		AlertDialog alert2 = builder2.create();
    		dialog = alert2;
    		break;
        }
        return dialog;        
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case PROGRESS_DIALOG:
        	((MyProgressDialog)dialog).setProgress(0, 0, "kB");
        	break;
        case SETTINGS_DIALOG:
        	Log.i(LOG_TAG, "SETTINGS_SOURCE: " + settingsSource_CH_SR + settingsSource_ZH);
        	((CheckBox)dialog.findViewById(R.id.DB_CH)).setChecked(settingsSource_CH_SR);
        	((CheckBox)dialog.findViewById(R.id.DB_ZH)).setChecked(settingsSource_ZH);
        	break;
        }        
    }
    
    //OPTION MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_options, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Looked up by the stored id, which may not match any item in the inflated menu, hence the
    	// null check.
    	if (menu.findItem(prefLang) !=null)
    			menu.findItem(prefLang).setChecked(true);
    	return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.lang_DE:
        case R.id.lang_FR:
        case R.id.lang_IT:
        	item.setChecked(true);
        	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        	SharedPreferences.Editor editor = preferences.edit();
        	// The menu item id itself is persisted, so getPrefLangString must map ids back to
        	// query codes.
        	int prefLang = item.getItemId(); 
        	editor.putInt("Lang", prefLang);
            // Commit these changes back to persistent storage
            editor.commit();
            this.prefLang = prefLang;
            return true;
        case R.id.options:
        	showDialog(SETTINGS_DIALOG);
            return true;
        case R.id.help:
        	showDialog(HELP_DIALOG);
        	return true;        
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    //Language code for the search query
    public String getPrefLangString() {
    	// Any id other than the French or Italian item, including an unknown stored value, yields
    	// the German code "d".
    	String ret;
    	switch (prefLang) {
    	case R.id.lang_FR:
    		ret = "f";
    		break;
    	case R.id.lang_IT:
    		ret = "i";
    		break;
    	default:
    		ret = "d";
    		break;
    	}
    	return ret;
    }
    
    //Create Gesture Listener for Flipper navigation
    class MyGestureDetector extends SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {	        	
        	boolean ret = false;
        	// Flings are ignored until the current article has loaded and parsed, because
        	// getPrevious and getNext need its document.
        	if (artikelLoader.currentArtikel != null && artikelLoader.currentArtikel.isReady && artikelLoader.currentArtikel.isValid)
        	{
	            // Horizontal travel under 50 pixels counts as no swipe, so mostly vertical scroll
	            // gestures do not change pages.
	            if (Math.abs(e2.getX()-e1.getX()) < 50)
	            	ret = false;
	        	else if (e2.getX() > e1.getX())
	        	{
	        		// A swipe to the right goes to the previous article, a swipe to the left to
	        		// the next.
	        		String search = artikelLoader.currentArtikel.getPrevious();
		    		if (search != null)
		    		{
		    			animateFromLeft = true;
		        		// Flipping first makes activeview the hidden WebView, which receives the
		        		// new page while the old one slides out.
		        		View activeview = viewflipper.flip();
		        		View inactiveview = viewflipper.getInactiveView();
		        		inactiveview.startAnimation(animateFromLeft ? slideRightOut : slideLeftOut);
		        		artikelLoader.displayArtikel(search + "&l=" + getPrefLangString() + (settingsSource_CH_SR && settingsSource_ZH ? "" : "&xs=") + (settingsSource_CH_SR ? "" : "chsr") + (settingsSource_ZH ? "" : "zh"), (WebView)activeview, animateFromLeft);
		    		}
		    		// The fling is consumed even when there is no neighbouring article, so nothing
		    		// else reacts to it.
		    		ret = true;
	        	}
	            else if (e2.getX() < e1.getX()) 
	            {
	            	String search = artikelLoader.currentArtikel.getNext();
	            	if (search != null)
	            	{
	            		animateFromLeft = false;
		        		View activeview = viewflipper.flip();
		        		View inactiveview = viewflipper.getInactiveView();
		        		inactiveview.startAnimation(animateFromLeft ? slideRightOut : slideLeftOut);
		        		artikelLoader.displayArtikel(search + "&l=" + getPrefLangString() + (settingsSource_CH_SR && settingsSource_ZH ? "" : "&xs=") + (settingsSource_CH_SR ? "" : "chsr") + (settingsSource_ZH ? "" : "zh"), (WebView)activeview, animateFromLeft);
	            	}
	            	ret = true;
	            }
        	}
        	return ret;
        }
    }

    //Create MyViewFlipper
    class MyViewFlipper {
    	/**
    	 * Two views and a pointer to the one on screen; setViewPrimary must run first because it
    	 * also sets active.
    	 */
    	public View view0 = null;
    	public View view1 = null;
    	public View active = null;
    	
    	public void setViewPrimary(View view) {
    		view0 = view;
    		active = view0;
    	}
    	public void setViewSecondary(View view) { 
    		view1 = view; 
    	}
    	
    	/**
    	 * Toggles between the two views; if only one view was set, flipping to the other yields
    	 * null.
    	 */
    	public View flip() {
    		if (active == view0)
    			active = view1;
    		else
    			active = view0;
    		return active;
    	}
    	
    	public View getActiveView(){
    		return active;
    	}    	
    	public View getInactiveView(){
    		if (active == view0)
    			return view1;
    		else
    			return view0;
    	}
    }
    
    //Create MyProgressDialog for ProgressDialog
    public class MyProgressDialog extends Dialog {
    	/**
    	 * Resource ids of the bar and two labels inside the layout set after construction.
    	 */
    	private int idProgressBar = 0;
    	private int idPercentage = 0;
    	private int idItems = 0;
    	private int iItemTotal = 0;
    	
    	
	    public MyProgressDialog(Context context) {
	        super(context);
	    }
	    
	    public MyProgressDialog(Context context, int idProgressBar, int idPercentage, int idItems) {
	        super(context);	
	        this.idProgressBar = idProgressBar;
	        this.idPercentage = idPercentage;
	        this.idItems = idItems;
	    }
	    
	    public void setItemTotal(int itemtotal) {
	    	iItemTotal = itemtotal;
	    }

	    /**
	     * E.g. setProgress(25, 50000, "bytes") with a total of 200000 shows "25%" and
	     * "50000/200000bytes".
	     */
	    public void setProgress(int progress, int itemcount, String itemtype) {
	        ProgressBar progressBar = (ProgressBar)findViewById(idProgressBar);
	        progressBar.setProgress(progress);
			TextView percentage = ((TextView)findViewById(idPercentage));
	        percentage.setText(progress + "%");
	        TextView items = ((TextView)findViewById(idItems));
			items.setText(itemcount + "/" + iItemTotal + itemtype);
	    }
	 }
    
    /**
     * Keeps every requested article in order of request and decides whether a search is served
     * from cache or the web.
     */
    class ArtikelLoader {
    	private TextView viewProgress = null;
    	private LinkedList<Artikel> history = new LinkedList<Artikel>();
    	public Artikel currentArtikel = null;
    	/**
    	 * Shared holder for PDF downloads; it is never put in the history, and its task has no
    	 * WebView to draw into.
    	 */
    	public Artikel tempArtikel = new Artikel(this);

    	ArtikelLoader(View viewprogress) {
			super();
			viewProgress = (TextView)viewprogress;
		}
    	
    	public void displayArtikel(String search, WebView view, boolean fromLeft) {
    		if (search != null)
    		{
    			int i;
    			// Exact string match on the full query, so the same term with another language or
    			// source suffix is a different entry.
    			for(i=0; i< history.size(); i++)
    			{
    				if (history.get(i).strSearch.compareTo(search) == 0)
    					break;
    			}
    	    	
    			Artikel art;
    	    	// Only a finished entry is reused; a match still loading, or absent, causes a
    	    	// fresh fetch.
    	    	if ((i<history.size()) && (history.get(i).isReady))
    	    	{
    	    		art = history.get(i);
    	    		art.display(view, fromLeft);
    	    	}
    	    	else
    	    	{
    	    		// Shown before the task starts so progressDialog exists when the first
    	    		// progress update arrives.
    	    		showDialog(PROGRESS_DIALOG);
    	    		art = new Artikel(this);
    	    		art.loadFromWeb(search, view, fromLeft);
    	    		// Appended even when a not-yet-ready entry with the same query exists; the
    	    		// search loop returns the first match.
    	    		history.add(art);
    	    	}
    	    	// Set at once, before loading ends, so flings stay blocked by isReady until the
    	    	// page is in.
    	    	currentArtikel = art;
    		}
    	}
    	
    	public void reset() {
    		history.clear();
    	}
    	
    	/**
    	 * Called on the UI thread from onProgressUpdate with the percentage, bytes read and
    	 * expected total.
    	 */
    	public void updateProgress(Integer progress, Integer items, Integer total) {
    		progressDialog.setItemTotal(total);
			progressDialog.setProgress(progress, items, "bytes");
    	}
    	
    	public void hideProgress() {
    		dismissDialog(PROGRESS_DIALOG);
    	}
	}
    
    /**
     * One fetched result: the raw HTML, its parsed Jsoup document for navigation and highlighting,
     * or a downloaded PDF file.
     */
    class Artikel {
    	Document document = null;
    	String strSearch = "";
    	String strHTML = "";
    	File filePDF = null;
    	String strUri = null;
    	String strLocalFilename = null;
    	WebView view = null;
    	boolean fromLeft = false;
    	/**
    	 * isReady turns true when a load ends, success or not; isValid only when the HTML was
    	 * parsed, which guards document use.
    	 */
    	public boolean isReady = false;
    	public boolean isValid = false;
    	private ArtikelLoader artikelLoader = null;
    	/**
    	 * Scroll offset restored by the picture listener whenever this article's HTML is redrawn.
    	 */
    	public int savedScrollY = 0;
    	
    	
    	Artikel(ArtikelLoader loader) {
    		super();
			artikelLoader = loader;
    	}
    	
    	public void loadFromWeb(String search, WebView view, boolean fromLeft) {
    		isReady =false;
    		this.view = view;
    		this.fromLeft = fromLeft;
        	// A new task per call, since an AsyncTask instance can run only once.
        	new loadFromWebTask().execute(search);
    	}
    	public void loadFromWeb(String search) {
    		loadFromWeb(search, null, false);    			
    	}
    	
    	public void loadPDFFromWeb(String uri, String localFilename)
    	{
    		String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
            	Toast.makeText(getApplicationContext(), "Kein Speichermedium verfügbar!", Toast.LENGTH_LONG).show();
            }
            else
            {
            	// Stored so the redownload dialog's buttons can repeat the request with the same
            	// address and name.
            	strUri = uri;
            	strLocalFilename = localFilename;
            	File folder = new File(Environment.getExternalStorageDirectory() + "/download/");
				folder.mkdirs();
				File filePDF = new File(Environment.getExternalStorageDirectory() + "/download/" + localFilename);
				// An existing file triggers the prompt; its answer calls the three-argument
				// overload with redownload set.
				if (filePDF.exists())
					showDialog(PDFDOWNLOAD_DIALOG);
            	else
    			{
            		showDialog(PROGRESS_DIALOG);
        			new loadFromWebTask().execute(uri, localFilename);
    			}
            }
    	}
    	
    	public void loadPDFFromWeb(String uri, String localFilename, boolean redownload)
    	{
    		String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
            	Toast.makeText(getApplicationContext(), "Kein Speichermedium verfügbar!", Toast.LENGTH_LONG).show();
            }
            else
            {
            	File folder = new File(Environment.getExternalStorageDirectory() + "/download/");
				folder.mkdirs();
            	filePDF = new File(Environment.getExternalStorageDirectory() + "/download/" + localFilename);
            	filePDF.mkdirs();
    			// Without redownload an existing file is opened directly; otherwise the task
    			// downloads it and displayPDF runs when it finishes.
    			if (!redownload && filePDF.exists())
    				displayPDF();
    			else
    			{
    				showDialog(PROGRESS_DIALOG);
    				new loadFromWebTask().execute(uri, localFilename);
    			}
            }
    	}
    	
    	public String getNext() { 
    		String ret = null;
    		if (isValid)
    		{
	    		// The navigation element's own text, excluding child elements, is used as the next
	    		// search term.
	    		Elements elements = document.select("#artNext");
		    	if (elements.size()>0)
		    		ret = elements.first().ownText();
    		}
    		return ret;
    	}
    	
    	public String getPrevious() {
    		String ret = null;
    		if (isValid)
    		{
	    		Elements elements = document.select("#artPrev");
		    	if (elements.size()>0)
		    		ret = elements.first().ownText();
    		}
    		return ret;
    	}
    	
    	public void display(WebView view, boolean fromLeft)
    	{ 
    		// The base URL lets relative links and resources in the page resolve against the
    		// server host.
    		view.loadDataWithBaseURL("http://www.lawdisplay.example", strHTML, "text/html", "utf-8", null);
    		view.startAnimation(fromLeft ? slideRightIn : slideLeftIn);
    		view.setVisibility(View.VISIBLE);		
       }
    	public void display(WebView view)
    	{ 
    		view.loadDataWithBaseURL("http://www.lawdisplay.example", strHTML, "text/html", "utf-8", null);
    		view.setVisibility(View.VISIBLE);
       }
    	
    	/**
    	 * Does nothing until a download has set filePDF.
    	 */
    	public void displayPDF(){ 
    		if (filePDF != null)
			{
    			Uri path = Uri.fromFile(artikelLoader.tempArtikel.filePDF);
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(path, "application/pdf");
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			try 
    			{
    				Toast.makeText(getApplicationContext(), "Öffne PDF in externem PDF-Viewer..", Toast.LENGTH_SHORT).show();
    				startActivity(intent);
    			}
    			catch (ActivityNotFoundException e) {
    				Toast.makeText(getApplicationContext(), "Keine Anwendung zur Anzeige von PDF-Dateien installiert!", Toast.LENGTH_LONG).show();
    			}
			}
    	}

    	public void parse() {
    		// Serialises the document, including class changes made by the click highlighting,
    		// back into strHTML for redrawing.
    		strHTML = document.toString();
    	}
    	
    	/**
    	 * Runs the network work off the UI thread; a result of 1 means success and 0 failure.
    	 */
    	private class loadFromWebTask extends AsyncTask<String, Integer, Integer> {

    		@Override
    		protected Integer doInBackground(String... strSearch) {
    			// Resets the progress readout before the transfer starts.
    			publishProgress(0, 0, 0);
    			int ret = 0;
    			// Two arguments mean a PDF download to a local file name; one argument is an HTML
    			// search.
    			if (strSearch.length > 1)
    				ret = loadPDF(strSearch[0], strSearch[1]);
    			else
    				ret = load(strSearch[0]);
    			return ret;
    		}
    		
    		@Override
    		protected void onProgressUpdate(Integer... progress) {
    			if (artikelLoader != null)
    				artikelLoader.updateProgress(progress[0], progress[1], progress[2]);
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			isReady = true;
    			// isReady is set even on failure so the loader stops waiting, while isValid stays
    			// false.
    			if (result == 1)
    				isValid = true;
    			// loadPDF sets strHTML to null, so a PDF task skips the page display; a failed
    			// HTML fetch also leaves null and, lacking filePDF or strUri, shows nothing.
    			if (strHTML != null)
    			{
    				if (view != null)
    					display(view, fromLeft);
    			}
    			else if (filePDF != null && result == 1)
    				displayPDF();
    			else if (strUri != null)
    				Toast.makeText(getApplicationContext(), "Download fehlgeschlagen!", Toast.LENGTH_LONG).show();
    			// The progress dialog is dismissed on every outcome.
    			if (artikelLoader != null)
    				artikelLoader.hideProgress();
    		}
    		
    		private int load(String search)
    		{
    			int ret = 0;
    			try {
    				Log.i(LOG_TAG, "LOAD_HTML: " + search);
    				// Spaces are encoded as %20, e.g. "OR 41&l=d" becomes "OR%2041&l=d"; other
    				// characters pass through unchanged.
    				strHTML = loadFromUri("http://www.lawdisplay.example/gdmobile/app_v3.php?g=" + search.replace(" ", "%20"));
    				document = Jsoup.parse(strHTML);
					ret = 1;
    	    		// strSearch is set only after a successful parse, so a failed entry keeps its
    	    		// initial value and no later query matches it.
    	    		strSearch = search;
    	    	} catch (Exception e) { e.printStackTrace(); }
    			return ret;
    		}
    		
    		private int loadPDF(String uri, String localFilename)
    		{
    			int ret = 0;
    			try {
    				strHTML = null;
    				document = null;
    				strSearch = uri;
    				Log.i(LOG_TAG, "LOAD_RESOURCE: " + localFilename);
    				// A non-200 status returns no stream, so toByteArray throws and the catch
    				// returns 0.
    				ByteArrayOutputStream outputstream = loadPDFFromUri(uri);
    				byte[] data = outputstream.toByteArray();
    				// The file is written only after the whole body is in memory.
    				filePDF = new File(Environment.getExternalStorageDirectory() + "/download/" + localFilename);
    				FileOutputStream fos = new FileOutputStream(filePDF);
    				try {
    					fos.write(data);
    				} finally {
    					fos.close();
    				}
    				ret = 1;
    			} catch (Exception e) { e.printStackTrace(); }
        		return ret;
    		}
    		
    		private String loadFromUri(String uri)
    		{
    			// Returns null on a non-200 status or on any exception, including an unparsable
    			// Content-Length.
    			String strReturn = null;
    			try {
    	    		HttpClient httpclient = new DefaultHttpClient();
    	    		HttpGet httpget = new HttpGet();
    	    		httpget.setURI(new URI(uri));
    	    		HttpResponse response = httpclient.execute(httpget);
    	    		int statuscode = response.getStatusLine().getStatusCode();
    	    		Log.i(LOG_TAG, "HTTP_RESPONSE: " + statuscode);
    	    		
    	    		if (statuscode == 200)
    	    		{
    		    		BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
    		    		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
    		    		
    		    		Header header = response.getFirstHeader("Content-Length");
    		    		// Without a Content-Length header 50000 bytes is assumed for the progress
    		    		// bar, and the estimate grows as data exceeds it.
    		    		int expectedlength = 50000;
    		    		if (header != null)
    		    		{
    		    			Log.i(LOG_TAG, "HTTP_RESPONSE_HEADER_LENGTH: " + response.getFirstHeader("Content-Length").getValue());
    		    			expectedlength = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
    		    		}
    		    		
    		    		byte[] temp = new byte[1024];
    		    		int len = 0;
    		    		while((len = in.read(temp)) > 0)
    		    		{
    		    			outputstream.write(temp, 0, len);
    		    			// E.g. with no header, 20000 bytes read shows 40%; at 60000 bytes the
    		    			// estimate becomes 60000, so the bar stays at 100% from then on.
    		    			if (header == null && outputstream.size() > expectedlength)
    		    				expectedlength = outputstream.size();
    		    			// Progress is capped at 100% and sent with the byte count and current
    		    			// estimate after every 1024-byte chunk at most.
    		    			publishProgress((int)(Math.min(1.0f, ((float)outputstream.size())/expectedlength)*100), outputstream.size(), expectedlength);
    		    		}
    		    		in.close();

    		    		ByteBuffer buffer = ByteBuffer.wrap(outputstream.toByteArray());
    		    		// The body is decoded as UTF-8 whatever charset the server declares.
    		    		CharBuffer charBuffer = Charset.forName("UTF-8").decode(buffer);
    		    		strReturn = charBuffer.toString();
    		    		Log.i(LOG_TAG, "LOADFROMURI: " + strReturn);
    	    		}
    	    		
    	    		// Sent after every request, whatever the status; its own try block keeps a
    	    		// failure there from changing this method's result.
    	    		executeWebCounter("http://counter.lawdisplay.example/phpcounter/hit.php?name=Gesetzesdisplay%20Mobile");
    	    	} catch (Exception e) { e.printStackTrace(); }
    			return strReturn;
    		}
    		
    		/**
    		 * Same streaming and progress logic as loadFromUri, but the raw bytes are kept and
    		 * nothing is decoded.
    		 */
    		private ByteArrayOutputStream loadPDFFromUri(String uri)
    		{
    			ByteArrayOutputStream outputstream = null;
    			try {
    	    		HttpClient httpclient = new DefaultHttpClient();
    	    		HttpGet httpget = new HttpGet();
    	    		httpget.setURI(new URI(uri));
    	    		HttpResponse response = httpclient.execute(httpget);
    	    		int statuscode = response.getStatusLine().getStatusCode();
    	    		Log.i(LOG_TAG, "HTTP_RESPONSE: " + statuscode);
    	    		
    	    		if (statuscode == 200)
    	    		{
    		    		BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
    		    		outputstream = new ByteArrayOutputStream();
    		    		
    		    		Header header = response.getFirstHeader("Content-Length");
    		    		int expectedlength = 50000;
    		    		if (header != null)
    		    		{
    		    			Log.i(LOG_TAG, "HTTP_RESPONSE_HEADER_LENGTH: " + response.getFirstHeader("Content-Length").getValue());
    		    			expectedlength = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
    		    		}
    		    		
    		    		byte[] temp = new byte[1024];
    		    		int len = 0;
    		    		while((len = in.read(temp)) > 0)
    		    		{
    		    			outputstream.write(temp, 0, len);
    		    			if (header == null && outputstream.size() > expectedlength)
    		    				expectedlength = outputstream.size();
    		    			publishProgress((int)(Math.min(1.0f, ((float)outputstream.size())/expectedlength)*100), outputstream.size(), expectedlength);
    		    		}
    		    		in.close();
    	    		}
    	    		
    	    		executeWebCounter("http://counter.lawdisplay.example/phpcounter/hit.php?name=Gesetzesdisplay%20Mobile");
    	    	} catch (Exception e) { e.printStackTrace(); }
    			return outputstream;
    		}
    		
    		//Sends a hit to the usage counter
    		private void executeWebCounter(String uri)
    		{
    			// The response is ignored and any failure is only printed.
    			try {
    	    		HttpClient httpclient = new DefaultHttpClient();
    	    		HttpGet httpget = new HttpGet();
    	    		httpget.setURI(new URI(uri));
    	    		httpclient.execute(httpget);
    	    	} catch (Exception e) { e.printStackTrace(); }
    		}
    	}
    }
    
    
    class MyWebViewClient extends WebViewClient {
    	
    	@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	}
    	
    	@Override
		public void onPageFinished(WebView view, String url) {
    	}
    	
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			String phpstr = ".php?g=";
			// Returning true below means the WebView never navigates itself; in-app search links
			// are handled here.
			if (url.contains(phpstr) && artikelLoader.currentArtikel != null)
			{
				// Takes everything after ".php?g=" and URL-decodes it, e.g. "…php?g=OR%2041" gives
				// "OR 41", which lands in the search box without a search starting.
				String search = url.substring(url.indexOf(phpstr) + phpstr.length());
	        	search = URLDecoder.decode(search);
				EditText edit = (EditText)findViewById(R.id.input);
				edit.setText(search);
	        	
	        	//Visualize Click
	        	removeClickVisualisation();
	        	// The term is re-encoded with %20 so it compares equal to the raw href text in the
	        	// stored document.
	        	visualizeClick(view, search.replace(" ", "%20"));        	
			}
			else if (url.contains("zhlex.zh.ch"))
			{
				// The last path segment becomes the local file name, e.g. ".../data/sr101.pdf"
				// saves as "sr101.pdf".
				String filename = url.substring(url.lastIndexOf("/")+1);
				artikelLoader.tempArtikel.loadPDFFromWeb(url, filename);					
			}
			return true;
		}

		private void visualizeClick(WebView view, String url) {
			// Marks the tapped link by adding a class to matching anchors in the Jsoup document,
			// then redraws the page from it.
			if (artikelLoader.currentArtikel != null && artikelLoader.currentArtikel.document != null) {
	        	Log.i(LOG_TAG, "VISUALIZE_CLICK: Search " + url);
	        	int i;
	        	String phpstr = ".php?g=";
	        	Elements elements = artikelLoader.currentArtikel.document.select("a");
	        	// Finds the first anchor whose href, reduced to the part after ".php?g=", equals
	        	// the tapped term.
	        	for(i=0; i<elements.size(); i++)
	        	{
	        		String _url = elements.get(i).attr("href");
	        		if (_url.contains(phpstr))
	        			_url = _url.substring(_url.indexOf(phpstr) + phpstr.length());
	        		Log.i(LOG_TAG, "VISUALIZE_CLICK: " + _url);
	        		if (_url.compareTo(url) == 0)
	        			break;	        			
	        	}
	        	// Marks that anchor and the run of matching anchors right after it, stopping at
	        	// the first mismatch: hrefs a, b, b, c, b with term b mark only the second and
	        	// third.
	        	for(;i<elements.size(); i++)
	        	{
	        		String _url = elements.get(i).attr("href");
	        		if (_url.contains(phpstr))
	        			_url = _url.substring(_url.indexOf(phpstr) + phpstr.length());
	        		if (_url.compareTo(url) == 0)
	        		{
	        			elements.get(i).addClass("clickedURL");
	        			Log.i(LOG_TAG, "CLICKED_URL: " + url);
	        		}
	        		else
	        			break;	        			
	        	}
	        	
	        	//Reload html
	        	artikelLoader.currentArtikel.parse();
	        	// Saved before redrawing so the picture listener scrolls the reloaded page back to
	        	// where the user tapped.
	        	artikelLoader.currentArtikel.savedScrollY = view.getScrollY();
	        	Log.i(LOG_TAG, "Save ScrollY: " + artikelLoader.currentArtikel.savedScrollY);
	        	// Redrawn without animation into the same WebView.
	        	artikelLoader.currentArtikel.display(view);
			}
		}
		
		private void removeClickVisualisation() {
			if (artikelLoader.currentArtikel != null && artikelLoader.currentArtikel.document != null) {
	        	Elements elements = artikelLoader.currentArtikel.document.select("a");
	        	for(int i=0; i<elements.size(); i++)
	        	{
	        		// Clears every earlier mark so only the latest tapped link stays highlighted.
	        		elements.get(i).removeClass("clickedURL");
	        	}
			}
		}

    }
    
}
