/*
 * Draws a small per-data-source bitmap on a transparent surface and overlays coloured dots for the
 * channel's state and traffic. The surface callbacks gate drawing: surfaceCreated scales the
 * bitmap to the view height and sets surfaceReady, surfaceDestroyed clears it, and updateStatus
 * draws only while it is set. The data source reference is dropped when the surface is destroyed
 * and looked up again by its stored id when the surface returns. A click shows a toast with the
 * state name, the reference count and the channel's data counts.
 */
package selririo.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import selririo.android.DashDisplay;
import selririo.android.DataSourceManager;
import selririo.android.R;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.transport.Channel;

/*
 * Connected - green 
 * 
 * Shows recv (cyan) and send (blue) .
 * 
 * No connection - red 
 * Disconnect - yellow
 * Connecting - white
 * 
 */
public class StatusIcon extends SurfaceView implements SurfaceHolder.Callback {
	GaugeDataSource datasource;
	/**
	 * Kept separately so the data source can be fetched again from DataSourceManager after
	 * surfaceDestroyed nulls the reference.
	 */
	String datasourceId;

	boolean surfaceReady;

	Bitmap bitmap;
	Matrix matrix;
	Paint paint;

	int i = 0;

	public StatusIcon(Context ctx, GaugeDataSource datasource) {
		super(ctx);
		getHolder().addCallback(this);
		this.datasource = datasource;

		this.datasourceId = datasource.getDataSourceId();
		matrix = new Matrix();
		paint = new Paint();
		paint.setStrokeWidth(2);
		bitmap = BitmapFactory.decodeResource(ctx.getResources(),
				getResourceIdForDatasourceId(datasource.getDataSourceId()));

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (bitmap != null) {
			// Scales by height so the bitmap fills the view height and keeps its aspect ratio,
			// e.g. a 64x48 bitmap in a 32-pixel-high view gives scale 2 and a 32x24 result.
			float scale = (float) bitmap.getHeight() / (float) getHeight();
			int newWidth = Math.round(bitmap.getWidth() / scale);
			int newHeight = Math.round(bitmap.getHeight() / scale);
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}
		if (this.datasource == null)
			this.datasource = DataSourceManager.getInstance().getDataSource(
					datasourceId);
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		datasource = null;
		surfaceReady = false;
	}

	public void init() {
		this.setZOrderOnTop(true);
		// The transparent format and top z-order let the icon overlay other views, which matches
		// the CLEAR fill in onDraw.
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
	
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder message = new StringBuilder();
				message.append(datasource.getDisplayName()).append(" is ")
						.append(getStateName()).append(".\n");
				message.append("Used by ")
						.append(datasource.getReferenceCount())
						.append(" gauge(s).");

				if (datasource.getChannel() != null)
					message.append("\nData count received: ")
							.append(datasource.getChannel()
									.getDataReceivedCount()).append(" sent:")
							.append(datasource.getChannel().getDataSentCount());

				Toast.makeText(DashDisplay.CONTEXT, message.toString(),
						Toast.LENGTH_SHORT).show();

			}
		});
	}

	protected String getStateName() {
		Channel ch = datasource.getChannel();
		// The checks run in the same order as the colours in onDraw, so a channel reporting both
		// disconnected and connected counts as disconnected.
		return ch == null ? "UNABLE TO START" : ch.isDisconnected() ? "DISCONNECTED" : ch
				.isConnected() ? "CONNECTED" : ch.isConnecting() ? "CONNECTING"
				: "in UNKNOWN state";
	}

	public void updateStatus() {
		Canvas c = null;
		try {
			if (!surfaceReady)
				return;
			// Passing null locks the whole surface; the finally block posts the canvas on every
			// path where it was locked, including the early return inside the synchronized block.
			c = getHolder().lockCanvas(null);
			synchronized (this) {
				if (c == null || bitmap == null)
					return;

				// draw(Canvas) runs the view's drawing pass, which reaches onDraw below.
				draw(c);
			}
		} finally {
			if (c != null)
				getHolder().unlockCanvasAndPost(c);
		}
	}

	@Override
	public void onDraw(Canvas c) {
		if (bitmap != null) {
			// CLEAR wipes the previous frame to transparent so stale dots do not remain.
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			c.drawBitmap(bitmap, matrix, null);
        	if(datasource != null){
        		Channel ch = datasource.getChannel();
	        	if(ch== null){ // data source could not be started
	        		paint.setColor(Color.RED);
	        	} else if(ch.isDisconnected()){
	        		paint.setColor(Color.YELLOW);
	        	} else if (ch.isConnected()) {
	        		paint.setColor(Color.GREEN);
	        	} else if (ch.isConnected()) {
	        		paint.setColor(Color.BLUE);
	        	} else if(ch.isConnecting()){
	        		paint.setColor(Color.WHITE);
	        	} else {
	        		// In this case the paint keeps its previous colour for the state dot below.
	        		Log.e("EVS", "Unknown state for status icon");
	        	}
	        	
	        	// The state dot sits top-left; the activity dots sit below it at y 20, receive at
	        	// x 5 and send at x 12.
	        	c.drawCircle(5, 5, 3, paint);
	        	
	        	// A missing or disconnected channel shows only the state dot, with no activity
	        	// dots.
	        	if(ch== null || ch.isDisconnected()){
	        		return;
	        	}
	        	if((ch.isReceiving())){
	        		paint.setColor(Color.CYAN);
	        		c.drawCircle(5, 20, 3, paint);
	        	} 
	        	
	        	if(ch.isSending()){
	        		paint.setColor(Color.BLUE);
	        		c.drawCircle(12, 20, 3, paint);
	        	}
        	}
		}
	}

	private int getResourceIdForDatasourceId(String dataSourceId) {
		// Ids other than these three give 0, which is not a drawable id.
		if (dataSourceId.equals("@gps"))
			return R.drawable.status_icon_satellite;
		else if (dataSourceId.equals("@sol"))
			return R.drawable.status_icon_brinevio;
		else if (dataSourceId.equals("@zil"))
			return R.drawable.status_icon_zilla;
		else
			return 0;
	}
}
