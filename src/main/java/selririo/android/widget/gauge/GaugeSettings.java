/*
 * Represents one placed gauge: a GaugeDefinition extended with instance state made up of a random
 * id, a screen position, a view index, a size and an enabled flag. The constructor builds on the
 * definition through the superclass and then replaces its colours, warning settings and drawing
 * flags with fixed defaults for placed gauges. It is Serializable so that GaugePreferences can
 * store it as a string through ObjectSerializer.
 */
package selririo.android.widget.gauge;

import android.util.Log;

import selririo.android.C;

import java.io.Serializable;
import java.util.UUID;

public class GaugeSettings extends GaugeDefinition implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both coordinates stay at -1 until setPosition is called.
	 */
	private int posX=-1, posY=-1;
	private int viewIdx;
	private boolean enabled;
	private int size;
	private String id;
	
	
	@SuppressWarnings("unused")
	private GaugeSettings() {
		// DO NOT USE THIS!!
	}
	
	public GaugeSettings(GaugeDefinition gaugeDef, int viewIdx) {
		super(gaugeDef);

		// A fresh random id is generated for each instance, and nothing in this class changes it
		// afterwards.
		id = UUID.randomUUID().toString();
		
		size = gaugeDef.getDefaultSize();
		style=gaugeDef.getGaugeStyle();
		enabled = true;
		posX = -1;
		posY = -1;
		this.viewIdx = viewIdx;
		
		// over-ride the definition's colours with the defaults for placed gauges
		scaleColor=0xDFFFFFFF;					//scale text is mostly opaque white
		handColor=0xDDFF0000;					//hand is red and mostly opaque
		handShadowColor=0x7F000000;				//shadow is not too dark
		handScrewColor=0xFF493F3C;				//handscrew dark grey
		backgroundColor=0x7F000000;				//not too dark
		textColor=0xDFFFFFFF;					//text is mostly opaque white
		
		// The warning threshold starts very high, while the warning colour matches the red hand.
		warningDataValue = 999999999;
		warningColor=0xDDFF0000;
		
		drawRim = true;
		drawScale = true;
		drawScaleText = true;
		
		drawShortNeedle = true;
		drawTitle = true;
	
	}

	public String getId() {
		return id;
	}
	
	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	/**
	 * Coordinates are stored in landscape orientation. Any mode other than MODE_LANDSCAPE swaps
	 * them, so a portrait call with X=10 and Y=40 stores posX=40 and posY=10.
	 */
	public void setPosition(int mode, int X, int Y) {

		Log.d("EVS","SetPosition "+(mode==C.MODE_LANDSCAPE?"Landscape":"Potrait")+" X="+X+" Y="+Y);
		
		if (mode == C.MODE_LANDSCAPE) {
			posX = X;
			posY = Y;
		} else {
			posX = Y;
			posY = X;
		}
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getViewIdx() {
		return viewIdx;
	}

	public void setViewIdx(int viewIdx) {
		this.viewIdx = viewIdx;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void enable() {
		enabled = true;
	}
	
	public void disable() {
		enabled = false;
	}


	/**
	 * Lists the instance fields first and then appends the definition's own string.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Id=");b.append(id);
		b.append(", size=");b.append(size);b.append("px");
		b.append(", style=");b.append(style.name());
		b.append(", enabled=");b.append(enabled);
		b.append(", posX=");b.append(posX);
		b.append(", posY=");b.append(posY);
		b.append(", viewIdx=");b.append(viewIdx);
		b.append(super.toString());
		
		return b.toString();
	}

}
