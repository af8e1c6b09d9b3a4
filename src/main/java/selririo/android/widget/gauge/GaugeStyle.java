/*
 * Kinds of gauge; GaugeSettings copies one from its definition.
 */
package selririo.android.widget.gauge;

public enum GaugeStyle {
	DIAL, TEXT, MAP
}
