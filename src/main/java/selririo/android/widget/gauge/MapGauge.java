/*
 * Shows a map gauge that follows locations pushed through onData, draws the user's fix as a
 * rotated car bitmap inside an accuracy circle, and can search nearby venues over HTTP. The
 * constructor builds a MapView inside a vertical layout. createControllerAndOverlays then sets
 * zoom 18 and stacks the location overlay and the HUD overlay at overlay indexes 0 and 1; search
 * results, when present, take index 2. In HUD mode onData captures the map's drawing cache into
 * mapImage, and HudMapOverlay draws that image flipped top to bottom, then drops it. passivate and
 * wakeup switch location updates and onData handling off and on through the passivated flag.
 */
package selririo.android.widget.gauge;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.text.InputFilter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selririo.android.DashDisplay;
import selririo.android.R;
import selririo.android.sensor.DataType;
import selririo.android.sensor.GaugeDataListener;
import selririo.android.util.Convert;
import selririo.android.util.Distance;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapGauge extends AbstractGauge implements GaugeDataListener {

	MapView mapView;
	MapController mc;
	private MyLocationOverlay myLocOverlay;
	private HudMapOverlay hudOverlay;
	List<Overlay> mapOverlays;
	/**
	 * Last SPEED_MS value; it is only read by the car tap toast, where Convert.mpsToUnit converts
	 * it to the preferred unit.
	 */
	float speed;
	/**
	 * Snapshot of the map's drawing cache taken in onData; HudMapOverlay draws it once and then
	 * sets it back to null.
	 */
	Bitmap mapImage;
	float lastData = -1;
	boolean isHudMode = false;
	long lastPointUpdate = 0L;
	/**
	 * Last location received, in microdegrees; it is used to skip repeated points, to recenter on
	 * wakeup, and as the car position for tap distance checks.
	 */
	GeoPoint lastPoint = null;
	Location lastLocation = null;
	/**
	 * Set by passivate and cleared by wakeup; while it is true, onData ignores all data.
	 */
	boolean passivated = false;
	LinearLayout baseLayout;
	MyItemizedOverlay itemizedOverlay;

	
	public MapGauge(Context context, GaugeSettings settings) {
		super(context);
		this.settings = settings;
		this.setTag(settings);
		
		baseLayout = new LinearLayout(context);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		
		this.addView(baseLayout);

		applySettings();
		
		if ( DashDisplay.CONTEXT.DEBUG_MODE )
			mapView = new MapView(DashDisplay.CONTEXT, "YOUR_DEBUG_MAPS_API_KEY");
		else
			mapView = new MapView(DashDisplay.CONTEXT, "YOUR_RELEASE_MAPS_API_KEY");
		mapView.setClickable(true);
		mapView.setLongClickable(true);
		baseLayout.addView(mapView);
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		
		// The listener reports each touch to the parent listener and to the gauge, then returns
		// false so the MapView still handles panning and taps itself.
		mapView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DashDisplay.CONTEXT.getParentOnTouchListener().onTouch(v, event);
				onGaugeMotionEvent(event);
				return false;
			}
		});
		
		// Needs mapView to exist, since both the controller and the overlay list come from it.
		createControllerAndOverlays(context);
	}
	
	public void toggleHUDMode() {
		isHudMode = !isHudMode;
		if ( isHudMode ) {
			// Enabling the cache lets onData's getDrawingCache return an image for the HUD
			// overlay; leaving HUD mode keeps the cache enabled.
			mapView.setDrawingCacheEnabled(true);
		}
	}

	public boolean isInHUDMode() {
		return isHudMode;
	}

	public void toggleSatelliteView() {
		mapView.setSatellite(!mapView.isSatellite());
	}
	
	public void createControllerAndOverlays(Context context) {
		
		this.mc = mapView.getController();
		mc.setZoom(18);
		
		myLocOverlay = new MyCustomLocationOverlay(context, mapView);
		myLocOverlay.enableMyLocation();
		hudOverlay = new HudMapOverlay(context); 
		
		mapOverlays = mapView.getOverlays();
		mapOverlays.add(myLocOverlay);
		mapOverlays.add(hudOverlay);
	}
	
	public void stop() {
		// Disable map
		mapView.setEnabled(false);
	}
	
	/**
	 * Uses myLocOverlay, so it must run after createControllerAndOverlays and not after destroy.
	 */
	public void passivate() {
		Log.d("EVS", "passivate map");
		// We're not in current mode, so disable location updates and this view
		passivated = true;
		myLocOverlay.disableMyLocation();
		mapView.setEnabled(false);
	}
	
	public void wakeup() {
		Log.d("EVS", "wakeup map");
		// OK, we're active mode, so update
		mapView.setEnabled(true);
		myLocOverlay.enableMyLocation();
		// Points that arrived while passivated were dropped by onData, so this recenters on the
		// last point seen before passivate.
		if ( lastPoint != null )
			mc.animateTo(lastPoint);
		passivated = false;
	}

	/**
	 * Leaves myLocOverlay and mc null, so passivate, wakeup and the location branch of onData must
	 * not run on this gauge afterwards.
	 */
	public void destroy() {
		settings = null;
		mapView.setDrawingCacheEnabled(false);
		mapView.removeAllViews();
		mapOverlays = null;
		myLocOverlay.disableMyLocation();
		myLocOverlay = null;
		mc = null;		
	}
	
	@Override
	public String getToastString() {
		return null;
	}

	public void resetSettings(GaugeSettings settings) {
		this.settings = settings;
	}
	@Override
	public void applySettings() {
	}

	@Override
	public void applyNewSize(int size) {
	}

	@Override
	public void calibrate() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void onData(DataType dType, long timestamp, float... vals) {
		if ( !passivated ) {
			Log.d("EVS", "Map On data");
			if (dType == DataType.SPEED_MS) {
				speed = vals[0];
			} else if (dType == DataType.LOCATION) {
				// Degrees become the integer microdegrees that GeoPoint takes, e.g. vals[0] = 52.5
				// gives 52500000; vals[0] is treated as latitude and vals[1] as longitude.
				int x = (int)(vals[0] * 1E6f);
				int y = (int)(vals[1] * 1E6f);
				// The map moves only when the microdegree position changes, so repeated identical
				// fixes trigger no animation.
				if ( lastPoint == null || 
						lastPoint.getLatitudeE6() != x || 
						lastPoint.getLongitudeE6() != y ) {
					Log.d("EVS", "Animate to GeoPoint");
					lastPoint = new GeoPoint(x, y);
					if ( mapView != null ) {
						mc.animateTo(lastPoint);
						mapView.invalidate();
						// While the drawing cache is off this normally yields null, which
						// HudMapOverlay takes as its cue to enable the cache.
						mapImage = mapView.getDrawingCache();
					}
				}
			}
		}
	}

	@Override
	protected void onGaugeMotionEvent(MotionEvent ev) {
		DashDisplay.CONTEXT.onGaugeMotionEvent(this, ev);
	}
	
	public void showSearchDialog() {
		final Dialog dialog = new Dialog(DashDisplay.CONTEXT);
		dialog.setTitle(DashDisplay.CONTEXT.getText(R.string.MENU_GAUGE_SEARCH));
		dialog.setCancelable(true);
		LinearLayout ll = new LinearLayout(DashDisplay.CONTEXT);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(DashDisplay.CONTEXT);
		text.setText(DashDisplay.CONTEXT.getText(R.string.SEARCH_KEYWORD) + ":");
		ll.addView(text);
		final EditText editName = new EditText(DashDisplay.CONTEXT);
		editName.setSingleLine();
		editName.setWidth(280);
		InputFilter[] filterArray = new InputFilter[1];
		// Keywords are cut to 25 characters.
		filterArray[0] = new InputFilter.LengthFilter(25);
		editName.setFilters(filterArray);
		ll.addView(editName);
		
		Button btnSearch = new Button(DashDisplay.CONTEXT);
		btnSearch.setText(DashDisplay.CONTEXT.getText(R.string.MENU_GAUGE_SEARCH));
		btnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The dialog closes before the request. The request runs on a thread of its own,
				// and the response is parsed back on the UI thread.
				dialog.dismiss();
				// A new client is made for each search; it is shut down in the worker's finally
				// block whether the request succeeds or fails.
				final HttpClient httpclient = new DefaultHttpClient();
				 
				// Execute HTTP GET request
				final String query = 
					String.format("%s/v1/venues.json?geolat=%s&geolong=%s&l=10&q=%s", android.preference.PreferenceManager
						.getDefaultSharedPreferences(DashDisplay.CONTEXT).getString("venue_search_url", "http://api.foursquare.com"),
						Uri.encode(Double.toString(mapView.getMapCenter().getLatitudeE6() / 1E6)),
						Uri.encode(Double.toString(mapView.getMapCenter().getLongitudeE6() / 1E6)),
						Uri.encode(editName.getText().toString()));
				new Thread(new Runnable() {
					public void run() {
						HttpGet httpget;
						try {
							httpget = new HttpGet(query);
							httpget.setHeader("User-Agent", "EvSpeedo:1.0");
							Log.d("EVS", "executing request " + httpget.getURI());
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
				            String response = httpclient.execute(httpget, responseHandler);
				            Log.d("EVS", "Foursquare: " + response);
				            // Only bodies starting with "{" are posted, since
				            // parseFourSquareResponse reads a JSON object; any other body is only
				            // logged.
				            if ( response != null && response.startsWith("{") ) {
				            	// Parsing is posted to the UI handler because it changes map
				            	// overlays and shows a toast.
				            	DashDisplay.CONTEXT.getHandler().post(new Runnable() {
				            		public void run() {
				            			parseFourSquareResponse(response);
				            		}
				            	});
				            }
						} catch (Exception e) {
							// Network errors and HTTP error statuses end here and are only logged,
							// so the user sees no message.
							Log.e("EVS", "Foursquare exception " + e.getLocalizedMessage(), e);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}	
					}
				}).start();
			}
		});
		ll.addView(btnSearch);
	
		dialog.addContentView(ll, new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		dialog.show();
	}

	private void parseFourSquareResponse(String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			Log.d("EVS", "Got JSON Response");
			// The location and HUD overlays stay; an earlier search's results are replaced.
			if ( mapOverlays.size() > 2 )
				mapOverlays.remove(2);
			MyItemizedOverlay newOverlay = new MyItemizedOverlay(
					DashDisplay.CONTEXT.getResources().getDrawable(R.drawable.markergreen));
			// Iterate groups, then venues
			JSONArray groups = jobj.getJSONArray("groups");
			for ( int i = 0; i < groups.length(); i++ ) {
				JSONArray venues = groups.getJSONObject(i).getJSONArray("venues");
				Log.d("EVS", "Got venues");
				for ( int j = 0; j < venues.length(); j++ ) {
					// Each venue has its own try, so a venue lacking geolat, geolong or address is
					// logged and skipped while the rest are kept.
					try {
						JSONObject venue = venues.getJSONObject(j);
						String name = venue.getString("name");
						if ( name != null && name.length() > 0 ) {
							Log.d("EVS", "Parsing " + name);
							// Same microdegree conversion as onData, e.g. geolat 40.75 gives
							// 40750000.
							int x = (int)(venue.getDouble("geolat") * 1E6);
							int y = (int)(venue.getDouble("geolong") * 1E6);
							GeoPoint point = new GeoPoint(x,y);
							OverlayItem overlayitem = new OverlayItem(point, name, venue.getString("address"));
							newOverlay.addOverlay(overlayitem);							
						}
					} catch ( Exception e ) {
						Log.e("EVS", e.getLocalizedMessage(), e);
					}
				}			
			}
			// populate must run after every item is added and before the overlay is drawn, since
			// ItemizedOverlay reads its items through size and createItem at that point.
			newOverlay.doPopulate();
			mapOverlays.add(newOverlay);
			mapView.invalidate();
			
			// The count covers only venues that had a non-empty name and parsed coordinates and
			// address.
			Toast.makeText(DashDisplay.CONTEXT,
					"Found " + newOverlay.size() + " items",
		            Toast.LENGTH_SHORT).show();
		} catch ( Exception e ) {
			Log.e("EVS", e.getLocalizedMessage(), e);
		}
		
	}

	/**
	 * Holds search result markers in mOverlays; addOverlay only collects them, and doPopulate
	 * exposes populate so the outer class can publish the whole list in one step.
	 */
	public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = 
			new ArrayList<OverlayItem>();
		Drawable defaultMarker;
		
		public MyItemizedOverlay(Drawable defaultMarker) {
			// boundCenterBottom sets the marker's bounds so that its bottom center sits on the
			// venue's point.
			super(boundCenterBottom(defaultMarker));
			this.defaultMarker = defaultMarker;
		}
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
		@Override
		public int size() {
			return mOverlays.size();
		}
		public void addOverlay(OverlayItem overlayitem) {
			mOverlays.add(overlayitem);
		}
		public void doPopulate() {
			populate();
		}
		@Override
		protected boolean onTap(int index) {
			OverlayItem item = mOverlays.get(index);
			Toast.makeText(DashDisplay.CONTEXT,
					item.getTitle() + "\n " + item.getSnippet(),
		            Toast.LENGTH_LONG).show();
			return true;
		}
	}

	/**
	 * Outside HUD mode it only draws what the base Overlay draws; in HUD mode it paints a mirrored
	 * copy of the map over the view.
	 */
	public class HudMapOverlay extends Overlay {
		public HudMapOverlay(Context context) {
		}
		
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);
			if ( isHudMode ) {
				// A HUD draw without an image only makes sure the cache is on; the image appears
				// after the next onData snapshot.
				if (mapImage == null) {
					if ( !mapView.isDrawingCacheEnabled() )
						mapView.setDrawingCacheEnabled(true);
				} else {
					Matrix mat = new Matrix();
					// A y scale of -1 flips rows: createBitmap applies the matrix and places the
					// result at the origin, so the top row of mapImage ends up at the bottom.
					mat.setValues(new float[] {
							1, 0, 0, 
							0, -1, 0, 
							0, 0, 1 });
					// Mirror the cached map image vertically
					Bitmap bitmap = Bitmap.createBitmap(mapImage, 0, 0, 
							mapImage.getWidth(), mapImage.getHeight(), mat, true);
					canvas.drawBitmap(bitmap, 0, 0, null);
					// The cache is dropped after every mirrored draw, so the next getDrawingCache
					// call in onData builds a fresh image. Its bitmap is recycled, so it is let go.
					mapView.destroyDrawingCache();
					mapImage = null;
				}
			}
			// Returning true asks the map to draw again, so in HUD mode the overlay keeps
			// redrawing.
			return isHudMode;
		}
		
		// The HUD only draws: a tap is left to the car and to the search results.
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			return false;
		}
	}
	
    /**
     * Replaces the standard location marker with a car bitmap turned to the fix's bearing, and
     * shows the current speed when the car is tapped.
     */
    public class MyCustomLocationOverlay extends MyLocationOverlay {

    	Bitmap arrowBitmap;
        private Point center;
        private Point left;
        private Paint accuracyPaint;
    	Location myLocation;

        public MyCustomLocationOverlay(Context context, MapView mapView) {
                super(context, mapView);
        }
        
        public void setOrientation(float f) {
        	
        }
        
    	@Override
    	public boolean onTap(GeoPoint point, MapView mapView)
    	{
    		// Nothing happens until onData has delivered a point.
    		if ( lastPoint != null ) {
    			double distance = Distance.between(lastPoint, point);
				Log.d("EVS", "Distance to tap = " + distance);
    			// A tap counts as on the car when Distance.between puts it under 50 from
    			// lastPoint; the speed is then shown in the preferred unit with its label.
    			if ( distance < 50 ) {
    				Toast.makeText(
    						DashDisplay.CONTEXT,
    						Convert.mpsToUnit(speed, DashDisplay.CONTEXT.getPreferredUnitType())
    							+ Convert.getLabel(DashDisplay.CONTEXT.getPreferredUnitType()), 
    			            Toast.LENGTH_LONG).show();					
    			}
    		}
    		// Returns false even after the toast, so other overlays can still handle the tap.
    		return false;
    	}
    	
        @Override
        protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        	// Stores the overlay's fix in the outer class's lastLocation.
        	lastLocation = lastFix;
                // The car bitmap, the paint and the point holders are built on the first draw and
                // reused on every later draw.
                if(arrowBitmap == null) {
                        arrowBitmap =
                                BitmapFactory.decodeResource(
                                		DashDisplay.CONTEXT.getResources(),
                                        R.drawable.car);
                        accuracyPaint = new Paint();
                        accuracyPaint.setAntiAlias(true);
                        accuracyPaint.setStrokeWidth(2);
                        center = new Point();
                        left = new Point();
                }

                Projection proj = mapView.getProjection();
                Point screenPts = proj.toPixels(myLocation, null);
                
                // Paint Accuracy Circle
                double latitude = lastFix.getLatitude();
                double longitude = lastFix.getLongitude();
                float accuracy = lastFix.getAccuracy();
                float[] result = new float[1];

                // Measures the metres spanned by one degree of longitude at this latitude: about
                // 111000 at the equator and fewer toward the poles.
                Location.distanceBetween(latitude, longitude, latitude,
                    longitude + 1, result);
                float longitudeLineDistance = result[0];

                // Accuracy in metres divided by that span gives degrees, e.g. 55.5 m at the
                // equator is 0.0005 degrees. The point is placed that far west, and its pixel
                // offset from the center becomes the circle radius.
                GeoPoint leftGeo = new GeoPoint((int)(latitude*1e6),
                                (int)((longitude-accuracy/longitudeLineDistance)*1e6));
                proj.toPixels(leftGeo, left);
                proj.toPixels(myLocation, center);
                int radius = center.x - left.x;

                // An opaque outline is drawn first, then a fill in the same RGB with alpha 0x18 so
                // the map shows through.
                accuracyPaint.setColor(0xff6666ff);
                accuracyPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

                accuracyPaint.setColor(0x186666ff);
                accuracyPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

                // Paint arrow
                Matrix matrix = new Matrix();
                // Rotating enlarges the bitmap's bounds, so the draw below centers on the rotated
                // size rather than the original size.
                matrix.postRotate(lastFix.getBearing());
                Bitmap rotatedBmp = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), 
                		arrowBitmap.getHeight(), matrix, true);
                
                canvas.drawBitmap(rotatedBmp,
                		screenPts.x-rotatedBmp.getWidth()/2, 
                        screenPts.y-rotatedBmp.getHeight()/2,
                        null);
        }
    };
}
