/*
 * Application subclass that starts DataSourceManager when the process is created, stops every
 * source on terminate, and keeps the dashboard views so that later calls to initializeDashBoardUI
 * reuse them. The dashboard is a ViewFlipperFxt with three AbsoluteLayout pages, left, centre and
 * right, and the centre page is shown first. A floating RelativeLayout on the centre page carries
 * the logo image and, when ads are enabled, the banner and its hide label. getLayout turns a page
 * index into its layout, and currentPageIdx picks which one getCurrentLayout returns.
 */
package selririo.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selririo.android.widget.AbsoluteLayout;
import selririo.android.widget.AbsoluteLayout.LayoutParams;
import selririo.android.widget.ViewFlipperFxt;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import diagnostics.DiagnosticsView;

public class CoreApplication extends Application {
    protected static final boolean ENABLED = true ;
    protected static final boolean DISABLED = false ;


    /**
     * Set by the constructor, so getInstance returns null, and fails when loading prefs, until
     * Android has created the application.
     */
    private static CoreApplication instance ;
    /**
     * Loaded lazily by getInstance; code that reads it directly, such as GaugeManager.deleteGauge,
     * relies on getInstance having run first.
     */
    public static SharedPreferences GaugePrefs = null ; 
    
    public CoreApplication() {
	instance = this;
    }
    
    public static CoreApplication getInstance() {

	if ( GaugePrefs == null ) { 
	    // "G" is the same name as C.GAUGE_PREFS_KEY.
	    GaugePrefs = instance.getSharedPreferences("G", MODE_PRIVATE) ;
	}
		return instance;
    }
    
    /** Global view objects */

    public static boolean showAd = true;

    ImageView selririoLabel;
    AdView adView;
    TextView adLabel;
    ViewFlipperFxt	dashboardView; // View inside actiity
    /**
     * 0 is the left page, 1 the centre and 2 the right, matching getLayout and the order the pages
     * are added to the flipper.
     */
    int currentPageIdx;
    
    AbsoluteLayout  layout; // center
    AbsoluteLayout  layoutL; // left
    AbsoluteLayout layoutR; // right

    RelativeLayout floatingLayout;
    
    ImageView dot0,dot2,dot3; 
    DiagnosticsView diagnosticsView;
    
    TextView textLabel; // status label
    
    ImageView loggingImg;
	
    @Override
    public void onCreate() {
	super.onCreate();
	// Subclasses set the C flags before calling this, so they are in place before the watchdog
	// thread starts.
	DataSourceManager.getInstance().initialise();
    }
    
    @Override
    public void onTerminate() {
	// stopAll pauses the watchdog before stopping each source.
	DataSourceManager.getInstance().stopAll(); 
	super.onTerminate();
    }
    /**
     * @return true if UI has been reinitialised, false if exists
     */
    public boolean initializeDashBoardUI() {
	// On later calls only the existing views are redrawn and false is returned; floatingLayout,
	// dot0 and dot3 are always set when dashboardView is, because the first call builds them all.
	if (dashboardView != null) {
	    dashboardView.invalidate() ;
	    getCurrentLayout().invalidate();
	    floatingLayout.invalidate();
	    dot0.invalidate();
	    dot3.invalidate();
	    return false ;
	}

	dashboardView = new ViewFlipperFxt(this);
	layout = new AbsoluteLayout(this);
	layoutL = new AbsoluteLayout(this);
	layoutR = new AbsoluteLayout(this);
	
	layout.setKeepScreenOn(true);
	layoutL.setKeepScreenOn(true);
	layoutR.setKeepScreenOn(true);
	
	// Read from the default shared preferences and black when unset; all three pages share it.
	int bgcolor = PreferenceManager.getDefaultSharedPreferences(this).getInt("bgcolor", Color.BLACK);	

	layout.setBackgroundColor(bgcolor); 
	layoutL.setBackgroundColor(bgcolor); 
	layoutR.setBackgroundColor(bgcolor); 
	// new view layer
	floatingLayout = new RelativeLayout(this); 
	LayoutParams floatingLayoutParams = new LayoutParams(
		LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
	layout.addView(floatingLayout, floatingLayoutParams);
	
	selririoLabel = new ImageView(this);
	// Views get explicit ids because RelativeLayout rules refer to siblings by id, as the ad label
	// does with the banner.
	selririoLabel.setId(DashDisplay.getNextUID());
	RelativeLayout.LayoutParams selririoLabelLayout = new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.WRAP_CONTENT,
		RelativeLayout.LayoutParams.WRAP_CONTENT);
	selririoLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT );
	selririoLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

	selririoLabel.setImageResource(R.drawable.radoutline);

	floatingLayout.addView(selririoLabel, selririoLabelLayout);

	// add adview to float
	//TODO move this check to startup
	SharedPreferences gPrefs = getSharedPreferences("EV_SPEEDO", 0);

	// PAID wins, then a stored "code" key in the "EV_SPEEDO" prefs; ads are shown only when
	// neither is present, and this is decided once, on the first build.
	if (C.PAID) {
	    showAd = false;
	} else if (gPrefs.contains("code")) {
	    showAd = false ;
	} else {
	    showAd = true;
	}

	if (showAd) {

	    // The banner is built with DashDisplay.CONTEXT rather than this application.
	    adView = new AdView(DashDisplay.CONTEXT, AdSize.BANNER,
		    C.ADMOB_PUBLISHER_ID);
	    adView.setId(DashDisplay.getNextUID()); 

	
	    adView.loadAd(new AdRequest());
	    adView.setAdListener(new AdListener() {
		public void onDismissScreen(Ad ad) {
		}

		public void onFailedToReceiveAd(Ad ad,
			AdRequest.ErrorCode errorCode) {
		    // A failed load hides both the banner and its label.
		    if (adView != null) {
			adView.setVisibility(View.GONE);
			adLabel.setVisibility(View.GONE);
		    }
		}

		public void onLeaveApplication(Ad ad) {
		}

		public void onPresentScreen(Ad ad) {
		    // Visibility comes back only while showAd is true, so once the banner is clicked away,
		    // a later ad does not bring it back.
		    if (CoreApplication.showAd) {
			adView.setVisibility(View.VISIBLE);
			adLabel.setVisibility(View.VISIBLE);
		    }
		}

		public void onReceiveAd(Ad ad) {
		    if (CoreApplication.showAd) {
			adView.setVisibility(View.VISIBLE);
			adLabel.setVisibility(View.VISIBLE);
		    }
		}
	    });

	    // on click, hide the banner for the rest of the session
	    adView.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		    adView.setVisibility(View.GONE);
		    adLabel.setVisibility(View.GONE);
		    CoreApplication.showAd = false;
		}
	    });

	    RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
	    adLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    adLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    floatingLayout.addView(adView, adLayout);

	    adLabel = new TextView(this);
	    adLabel.setId(DashDisplay.getNextUID()); 

	    adLabel.setText(R.string.HIDE_BANNER);
	    adLabel.setTextSize(10);
	    RelativeLayout.LayoutParams adLabelLayout = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // The label sits just above the banner, left-aligned with it, which needs the id given to
	    // adView earlier.
	    adLabelLayout.addRule(RelativeLayout.ALIGN_LEFT, adView.getId());
	    adLabelLayout.addRule(RelativeLayout.ABOVE, adView.getId());
	    floatingLayout.addView(adLabel, adLabelLayout);
	}


	dashboardView.setClickable(true);

	dot0 = new ImageView(this);
	// Positions are in pixels scaled by DashDisplay.SCALE: with a window width of 480 and SCALE
	// 1.33, 26 * 1.33 = 34.58 is cut to 34, so x is 446.
	LayoutParams dot0LayoutParams = new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
		DashDisplay.windowWidth - (int) (26 * DashDisplay.SCALE), 0);
	dot0.setLayoutParams(dot0LayoutParams);
	dot0.setImageDrawable(getResources().getDrawable(
		R.drawable.dot));
	layoutL.addView(dot0);

	ImageView dot1 = new ImageView(this);
	LayoutParams dot1LayoutParams = new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
		DashDisplay.windowWidth - (int) (42 * DashDisplay.SCALE), 0);
	dot1.setLayoutParams(dot1LayoutParams);
	dot1.setImageDrawable(getResources().getDrawable(
		R.drawable.dot));
	layoutL.addView(dot1);

	dot2 = new ImageView(this);
	dot2.setId(DashDisplay.getNextUID());
	LayoutParams dot2LayoutParams = new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	dot2.setLayoutParams(dot2LayoutParams);
	dot2.setImageDrawable(getResources().getDrawable(
		R.drawable.dot));
	layout.addView(dot2);

	dot3 = new ImageView(this);

	// dot3 shares dot0's parameters, so it sits at the same right-edge spot on the centre page;
	// dot4 likewise reuses dot2's left-edge spot on the right page.
	dot3.setLayoutParams(dot0LayoutParams);
	dot3.setImageDrawable(getResources().getDrawable(
		R.drawable.dot));
	layout.addView(dot3);

	ImageView dot4 = new ImageView(this);
	dot4.setLayoutParams(dot2LayoutParams);
	dot4.setImageDrawable(getResources().getDrawable(
		R.drawable.dot));
	layoutR.addView(dot4);

	ImageView dot5 = new ImageView(this);
	LayoutParams dot5LayoutParams = new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
		(int) (16 * DashDisplay.SCALE), 0);

	dot5.setLayoutParams(dot5LayoutParams);
	dot5.setImageDrawable(getResources().getDrawable(
		R.drawable.dot));
	layoutR.addView(dot5);

	dashboardView.setBackgroundColor(Color.WHITE); // view flip colour
	
	// setup the display behind the gauges
	dashboardView.addView(layoutL); // left

	// The order of addView sets the child indexes: left is 0, centre 1 and right 2.
	dashboardView.addView(layout);
	dashboardView.addView(layoutR);

	currentPageIdx = 1;
	// The flipper opens on the centre page, which is the only page holding the floating layer.
	dashboardView.setDisplayedChild(currentPageIdx);

	return true;

    }

    public DiagnosticsView getDiagnosticsView() {
        return diagnosticsView;
    }

    public void setDiagnosticsView(DiagnosticsView diagnosticsView) {
        this.diagnosticsView = diagnosticsView;
    }

    public ViewFlipperFxt getDashboardView() {
        return dashboardView;
    }

    public void setDashboardView(ViewFlipperFxt dashboardView) {
        this.dashboardView = dashboardView;
    }

    public int getCurrentPageIdx() {
        return currentPageIdx;
    }

    /**
     * Only records the index; the flipper's shown child is not changed here, yet getCurrentLayout
     * follows this value.
     */
    public void setCurrentPageIdx(int currentPageIdx) {
        this.currentPageIdx = currentPageIdx;
    }

    public RelativeLayout getFloatingLayout() {
        return floatingLayout;
    }

    public void setFloatingLayout(RelativeLayout floatingLayout) {
        this.floatingLayout = floatingLayout;
    }

    public AbsoluteLayout getCurrentLayout() {

	return getLayout(currentPageIdx) ;
	
    }
    /**
     * Any index other than 0 or 2 gives the centre layout; all three are null until
     * initializeDashBoardUI has run.
     */
    public AbsoluteLayout  getLayout(int layoutIdx) {
	switch (layoutIdx) {
	case 0 : return layoutL ;
	case 2 : return layoutR ;
	}
	return layout ;
    }
    public ImageView getSelririoLabel() {
        return selririoLabel;
    }

    public void setSelririoLabel(ImageView selririoLabel) {
        this.selririoLabel = selririoLabel;
    }

    public AdView getAdView() {
        return adView;
    }

    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    public TextView getAdLabel() {
        return adLabel;
    }

    public void setAdLabel(TextView adLabel) {
        this.adLabel = adLabel;
    }


}
