/*
 * Holds the configuration of one gauge: the data source and data types that feed it, the value
 * range and warning threshold, the dial geometry, image names, which parts to draw, colors and
 * tick spacing. There are three public constructors. The copy constructor duplicates an existing
 * definition. The full one also turns on every draw flag and derives tick spacing from the range
 * and label count. The short one sets only source, style, size and data types and leaves the rest
 * at Java defaults.
 */
package selririo.android.widget.gauge;

import selririo.android.sensor.DataType;

import java.io.Serializable;

public class GaugeDefinition implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old id fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	protected String imageNameBackground;
	protected String imageNameNeedle;
	protected String dataSourceId;
	protected GaugeStyle style;
	/**
	 * The full constructor derives valuePerNick from these two once, so changing them later
	 * through the setters does not recompute the tick spacing.
	 */
	protected int minDataValue;
	protected int maxDataValue;
	protected int defaultSize;
	protected DataType[] dataTypes;
	protected boolean rotateClockwise;
	/**
	 * Only the copy constructor sets this and warningColor, so they stay 0 unless
	 * setWarningDataValue and setWarningColor are called.
	 */
	protected int warningDataValue;
	protected int warningColor;

	protected int centerAngle;
	protected int needleSweepAngle;

	protected String title;
	protected String label;

	protected boolean drawShortNeedle;
	protected boolean drawRim;
	protected boolean drawScale;
	protected boolean drawScaleText;
	protected boolean drawTitle;
	/**
	 * Neither the full nor the short constructor sets any color, so every color is 0 until its
	 * setter runs or the copy constructor carries it over.
	 */
	protected int backgroundColor;
	protected int rimColor;
	protected int scaleColor;
	protected int handColor;
	protected int handShadowColor;
	protected int handScrewColor;
	protected int textColor;

	/**
	 * Value covered by one tick. The full constructor computes it and the short one leaves it 0;
	 * unlike the two fields below, its getter applies no fallback.
	 */
	protected float valuePerNick;
	/**
	 * Zero means unset, and getNicksPerMajorScale then reports 10.
	 */
	protected int nicksPerMajorScale;
	protected int numberOfLabels;

	public static final String IMAGE_DEFAULT = "default@";
	public static final String IMAGE_CUSTOM = "custom@";

	/**
	 * Leaves every field at its Java default and sets no draw flag, so callers must fill the
	 * fields through the protected setters.
	 */
	protected GaugeDefinition() {

	}

	/**
	 * copy constructor
	 */
	public GaugeDefinition(GaugeDefinition gaugeDef) {
		// Most fields are read through getters, but maxDataValue and nicksPerMajorScale are read
		// directly. So a source with 0 nicksPerMajorScale copies as 0, while a source with 0
		// numberOfLabels copies as 10, because getNumberOfLabels applies its fallback.
		this.dataSourceId = gaugeDef.getDataSourceId();
		this.style = gaugeDef.getGaugeStyle();
		this.minDataValue = gaugeDef.getMinDataValue();
		this.maxDataValue = gaugeDef.maxDataValue;
		this.rotateClockwise = gaugeDef.getRotateClockwise();
		this.defaultSize = gaugeDef.getDefaultSize();
		// getDataTypes returns the field itself, so the copy and the source share one array, and
		// changing an element affects both.
		this.dataTypes = gaugeDef.getDataTypes();
		this.imageNameBackground = gaugeDef.getImageNameBackground();
		this.imageNameNeedle = gaugeDef.getImageNameNeedle();

		this.needleSweepAngle = gaugeDef.getNeedleSweepAngle();
		this.backgroundColor = gaugeDef.getBackgroundColor();
		this.centerAngle = gaugeDef.getCenterAngle();
		this.drawRim = gaugeDef.isDrawRim();
		this.drawScale = gaugeDef.isDrawScale();
		this.drawScaleText = gaugeDef.isDrawScaleText();
		this.drawShortNeedle = gaugeDef.isDrawShortNeedle();
		this.drawTitle = gaugeDef.isDrawTitle();
		this.handColor = gaugeDef.getHandColor();
		this.handScrewColor = gaugeDef.getHandScrewColor();
		this.handShadowColor = gaugeDef.getHandShadowColor();
		this.valuePerNick = gaugeDef.getValuePerNick();
		this.nicksPerMajorScale = gaugeDef.nicksPerMajorScale;
		this.numberOfLabels = gaugeDef.getNumberOfLabels();
		this.rimColor = gaugeDef.getRimColor();
		this.scaleColor = gaugeDef.getScaleColor();
		this.textColor = gaugeDef.getTextColor();
		this.warningColor = gaugeDef.getWarningColor();
		this.warningDataValue = gaugeDef.getWarningDataValue();

		this.title = gaugeDef.getTitle();
		this.label = gaugeDef.getLabel();

	}

	/**
	 * dataTypes keeps the varargs array as passed; a caller that passes its own array shares it
	 * with this definition.
	 */
	public GaugeDefinition(String dataSourceId, GaugeStyle style, String title, String label, int numberOfLabels,
			int defaultSize, int minValue, int maxValue, int centerAngle, int sweepAngle, boolean rotateClockwise,
			String imageNameBackground, String imageNameNeedle, DataType... dataTypes) {
		this.dataSourceId = dataSourceId;
		this.style = style;
		this.minDataValue = minValue;
		this.maxDataValue = maxValue;
		this.rotateClockwise = rotateClockwise;
		this.defaultSize = defaultSize;
		this.dataTypes = dataTypes;
		this.imageNameBackground = imageNameBackground;
		this.imageNameNeedle = imageNameNeedle;
		this.centerAngle = centerAngle;
		this.needleSweepAngle = sweepAngle;

		this.label = label;
		this.title = title;

		// Only this constructor enables the five draw flags; the short and no-argument
		// constructors leave them all false.
		drawRim = true;
		drawScale = true;
		drawScaleText = true;
		drawShortNeedle = true;
		drawTitle = true;

		// Float division: 0 to 250 with 6 labels gives 250 / 50 = 5, and 0 to 100 with 4 labels
		// gives 100 / 30 = 3.33. numberOfLabels must be at least 2, because 1 makes the divisor
		// zero and the value infinite. This uses the raw argument, so the getter's fallback of 10
		// does not apply here.
		this.valuePerNick = (maxValue - minValue) / ((numberOfLabels - 1) * 10f);
		// Ten ticks per major step matches the factor of 10 in the divisor above, so each labelled
		// step spans ten nicks. For 0 to 250 with 6 labels, one major step is 10 × 5 = 50.
		this.nicksPerMajorScale = 10;

		this.numberOfLabels = numberOfLabels;
	}

	/**
	 * Range, angles, draw flags, colors and tick fields stay at Java defaults. The getters then
	 * report 10 for nicksPerMajorScale and numberOfLabels, while valuePerNick stays 0.
	 */
	public GaugeDefinition(String dataSourceId, GaugeStyle style, int defaultSize, DataType... dataTypes) {
		super();
		this.dataSourceId = dataSourceId;
		this.style = style;
		this.defaultSize = defaultSize;
		this.dataTypes = dataTypes;
	}

	/**
	 * Returns the same field as the protected getStyle.
	 */
	public GaugeStyle getGaugeStyle() {
		return style;
	}

	public DataType[] getDataTypes() {
		return dataTypes;
	}

	public int getMinDataValue() {
		return minDataValue;
	}

	public int getMaxDataValue() {
		return maxDataValue;
	}

	public int getDefaultSize() {
		return defaultSize;
	}

	public boolean getRotateClockwise() {
		return rotateClockwise;
	}

	public String getImageNameBackground() {
		return imageNameBackground;
	}

	/**
	 * the id from the datasource.
	 */
	public String getDataSourceId() {
		return dataSourceId;
	}

	protected GaugeStyle getStyle() {
		return style;
	}

	protected void setStyle(GaugeStyle style) {
		this.style = style;
	}

	protected void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	protected void setDataTypes(DataType[] dataTypes) {
		this.dataTypes = dataTypes;
	}

	protected void setMinDataValue(int minDataValue) {
		this.minDataValue = minDataValue;
	}

	protected void setMaxDataValue(int maxDataValue) {
		this.maxDataValue = maxDataValue;
	}

	protected void setRotateClockwise(boolean rotateClockwise) {
		this.rotateClockwise = rotateClockwise;
	}

	protected void setDefaultSize(int defaultSize) {
		this.defaultSize = defaultSize;
	}

	protected void setImageNameBackground(String imageNameBackground) {
		this.imageNameBackground = imageNameBackground;
	}

	public String getTitle() {
		return title;
	}

	public String getLabel() {
		return label;
	}

	public int getCenterAngle() {
		return centerAngle;
	}

	public int getNeedleSweepAngle() {
		return needleSweepAngle;
	}

	public boolean isDrawShortNeedle() {
		return drawShortNeedle;
	}

	public boolean isDrawRim() {
		return drawRim;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getRimColor() {
		return rimColor;
	}

	public int getScaleColor() {
		return scaleColor;
	}

	public int getHandColor() {
		return handColor;
	}

	public int getHandShadowColor() {
		return handShadowColor;
	}

	public int getHandScrewColor() {
		return handScrewColor;
	}

	public int getTextColor() {
		return textColor;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	protected void setLabel(String label) {
		this.label = label;
	}

	protected void setCenterAngle(int centerAngle) {
		this.centerAngle = centerAngle;
	}

	protected void setNeedleSweepAngle(int needleSweepAngle) {
		this.needleSweepAngle = needleSweepAngle;
	}

	protected void setDrawShortNeedle(boolean drawShortNeedle) {
		this.drawShortNeedle = drawShortNeedle;
	}

	protected void setDrawRim(boolean drawRim) {
		this.drawRim = drawRim;
	}

	protected void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	protected void setRimColor(int rimColor) {
		this.rimColor = rimColor;
	}

	protected void setScaleColor(int scaleColor) {
		this.scaleColor = scaleColor;
	}

	protected void setHandColor(int handColor) {
		this.handColor = handColor;
	}

	protected void setHandShadowColor(int handShadowColor) {
		this.handShadowColor = handShadowColor;
	}

	protected void setHandScrewColor(int handScrewColor) {
		this.handScrewColor = handScrewColor;
	}

	protected void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getWarningDataValue() {
		return warningDataValue;
	}

	protected void setWarningDataValue(int warningDataValue) {
		this.warningDataValue = warningDataValue;
	}

	public int getWarningColor() {
		return warningColor;
	}

	protected void setWarningColor(int warningColor) {
		this.warningColor = warningColor;
	}

	public boolean isDrawScaleText() {
		return drawScaleText;
	}

	protected void setDrawScaleText(boolean drawScaleText) {
		this.drawScaleText = drawScaleText;
	}

	public boolean isDrawScale() {
		return drawScale;
	}

	protected void setDrawScale(boolean drawScale) {
		this.drawScale = drawScale;
	}

	public boolean isDrawTitle() {
		return drawTitle;
	}

	protected void setDrawTitle(boolean drawTitle) {
		this.drawTitle = drawTitle;
	}

	/**
	 * Returns 0 after the short or no-argument constructor, because no fallback is applied here.
	 */
	protected float getValuePerNick() {
		return valuePerNick;
	}

	protected void setValuePerNick(float valuePerNick) {
		this.valuePerNick = valuePerNick;
	}

	protected int getNicksPerMajorScale() {
		// fall back to 10 when unset
		return nicksPerMajorScale == 0 ? 10 : nicksPerMajorScale;
	}

	protected void setNicksPerMajorScale(int nicksPerMajorScale) {
		this.nicksPerMajorScale = nicksPerMajorScale;
	}

	public String getImageNameNeedle() {
		return imageNameNeedle;
	}

	/**
	 * Unlike the other setters, this one is public, so any caller can swap the needle image after
	 * construction.
	 */
	public void setImageNameNeedle(String imageNameNeedle) {
		this.imageNameNeedle = imageNameNeedle;
	}

	@Override
	public String toString() {
		// The result begins with ", " before the first key. style must be non-null, because name()
		// is called on it. dataTypes is appended as an Object, so it prints the array's identity
		// form rather than its elements.
		StringBuilder sb = new StringBuilder();
		sb.append(", dataSourceId=").append(dataSourceId);
		sb.append(", style=").append(style.name());
		sb.append(", minDataValue=").append(minDataValue);
		sb.append(", maxDataValue=").append(maxDataValue);
		sb.append(", rotateClockwise=").append(rotateClockwise);
		sb.append(", defaultSize=").append(defaultSize);
		sb.append(", dataTypes=").append(dataTypes);
		sb.append(", imageNameBackground=").append(imageNameBackground);
		sb.append(", warningDataValue=").append(warningDataValue);
		sb.append(", warningColor=").append(warningColor);
		sb.append(", centerAngle=").append(centerAngle);

		sb.append(", title=").append(title);
		// The hand colors are printed under pointer-prefixed keys.
		sb.append(", pointerColor=").append(handColor);
		sb.append(", pointerScrewColor=").append(handScrewColor);
		sb.append(", pointerShadowColor=").append(handShadowColor);
		sb.append(", pointerColor=").append(handColor);
		sb.append(", textColor=").append(textColor);
		sb.append(", numberOfLabels=").append(numberOfLabels);
		sb.append(", imageNameNeedle=").append(imageNameNeedle);

		return sb.toString();
	}

	/**
	 * The full constructor stores its raw argument, so this fallback only shows up for a
	 * definition whose field is still 0, for example after the short constructor.
	 */
	public int getNumberOfLabels() {
		// fall back to 10 when unset
		return numberOfLabels == 0 ? 10 : numberOfLabels;
	}

	protected void setNumberOfLabels(int numberOfLabels) {
		this.numberOfLabels = numberOfLabels;
	}

}
