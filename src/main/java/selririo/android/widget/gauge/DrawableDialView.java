package selririo.android.widget.gauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws a dial from its GaugeDefinition: the face (background image or colour, rim, nicks, labels
 * and title) is cached in a bitmap, the needle is drawn on top at every draw.
 */
public class DrawableDialView extends View {

	GaugeDefinition def;

	/**
	 * Set to rebuild the cached face on the next draw.
	 */
	public boolean refresh = true;

	float value;
	/**
	 * Degrees clockwise from 12 o'clock.
	 */
	float needleAngle;

	Bitmap face;
	Bitmap needleImage;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DrawableDialView(Context context) {
		super(context);
	}

	public void init(GaugeDefinition settings) {
		def = settings;
		refresh = true;
		needleImage = null;
		try {
			needleImage = BitmapFactory.decodeResource(getResources(),
					DefaultGaugeResource.getResourceIdForImageNamePointer(settings.getImageNameNeedle()));
		} catch (Exception e) {
			// no bundled needle image: the hand is drawn
		}
		onData(value);
	}

	/**
	 * May be called off the main thread.
	 */
	public void onData(float value) {
		this.value = Math.max(def.getMinDataValue(), Math.min(def.getMaxDataValue(), value));
		needleAngle = angleFor(this.value);
		postInvalidate();
	}

	/**
	 * The middle of the scale points at centerAngle; min and max lie half the sweep to either
	 * side, min first in the direction of rotation.
	 */
	float angleFor(float value) {
		float fraction = (value - def.getMinDataValue()) / (def.getMaxDataValue() - def.getMinDataValue());
		int sweep = def.getRotateClockwise() ? def.getNeedleSweepAngle() : -def.getNeedleSweepAngle();
		return def.getCenterAngle() + (fraction - 0.5f) * sweep;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = Math.min(getWidth(), getHeight());
		if (size <= 0)
			return;
		if (refresh || face == null || face.getWidth() != size) {
			face = drawFace(size);
			refresh = false;
		}
		canvas.save();
		canvas.translate((getWidth() - size) / 2, (getHeight() - size) / 2);
		canvas.drawBitmap(face, 0, 0, null);
		drawNeedle(canvas, size);
		canvas.restore();
	}

	private Bitmap drawFace(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		float r = size / 2f;
		int min = def.getMinDataValue();
		int max = def.getMaxDataValue();

		Bitmap background = null;
		try {
			background = BitmapFactory.decodeResource(getResources(),
					DefaultGaugeResource.getResourceIdForImageNameBackground(def.getImageNameBackground()));
		} catch (Exception e) {
			// no bundled background image: the face is drawn in backgroundColor
		}
		paint.setStyle(Paint.Style.FILL);
		if (background != null) {
			c.drawBitmap(background, null, new RectF(0, 0, size, size), paint);
		} else {
			paint.setColor(def.getBackgroundColor());
			c.drawCircle(r, r, r, paint);
		}

		if (def.isDrawRim()) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(size / 50f);
			paint.setColor(def.getRimColor());
			c.drawCircle(r, r, r - size / 100f, paint);
		}

		if (def.isDrawScale() && def.getValuePerNick() > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(def.getScaleColor());
			int nicks = (int) ((max - min) / def.getValuePerNick());
			for (int i = 0; i <= nicks; i++) {
				boolean major = i % def.getNicksPerMajorScale() == 0;
				paint.setStrokeWidth(major ? size / 100f : size / 200f);
				c.save();
				c.rotate(angleFor(min + i * def.getValuePerNick()), r, r);
				c.drawLine(r, r * 0.06f, r, r * (major ? 0.2f : 0.13f), paint);
				c.restore();
			}
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		if (def.isDrawScaleText()) {
			paint.setColor(def.getScaleColor());
			paint.setTextSize(size / 16f);
			int labels = def.getNumberOfLabels();
			for (int i = 0; i < labels; i++) {
				float v = min + i * (float) (max - min) / (labels - 1);
				double a = Math.toRadians(angleFor(v));
				float x = r + (float) Math.sin(a) * r * 0.68f;
				float y = r - (float) Math.cos(a) * r * 0.68f + paint.getTextSize() / 3;
				c.drawText(Integer.toString(Math.round(v)), x, y, paint);
			}
		}

		String title = def.getLabel() != null ? def.getLabel() : def.getTitle();
		if (def.isDrawTitle() && title != null) {
			paint.setColor(def.getTextColor());
			paint.setTextSize(size / 14f);
			c.drawText(title, r, r * 1.5f, paint);
		}
		return bitmap;
	}

	private void drawNeedle(Canvas canvas, int size) {
		float r = size / 2f;
		// above the warning value the needle, image or hand, takes the warning colour
		boolean warning = value > def.getWarningDataValue();
		if (needleImage != null) {
			canvas.save();
			canvas.rotate(needleAngle, r, r);
			// the image points up from the centre, its height the dial's radius
			float halfWidth = r * needleImage.getWidth() / needleImage.getHeight() / 2;
			paint.setColorFilter(warning
					? new PorterDuffColorFilter(def.getWarningColor(), PorterDuff.Mode.SRC_IN) : null);
			canvas.drawBitmap(needleImage, null, new RectF(r - halfWidth, 0, r + halfWidth, r), paint);
			paint.setColorFilter(null);
			canvas.restore();
			return;
		}
		float w = size / 40f;
		Path hand = new Path();
		hand.moveTo(r, r * (def.isDrawShortNeedle() ? 0.4f : 0.15f));
		hand.lineTo(r + w, r + 2 * w);
		hand.lineTo(r - w, r + 2 * w);
		hand.close();
		paint.setStyle(Paint.Style.FILL);

		canvas.save();
		canvas.translate(w / 2, w / 2);
		canvas.rotate(needleAngle, r, r);
		paint.setColor(def.getHandShadowColor());
		canvas.drawPath(hand, paint);
		canvas.restore();

		canvas.save();
		canvas.rotate(needleAngle, r, r);
		paint.setColor(warning ? def.getWarningColor() : def.getHandColor());
		canvas.drawPath(hand, paint);
		paint.setColor(def.getHandScrewColor());
		canvas.drawCircle(r, r, 1.5f * w, paint);
		canvas.restore();
	}
}
