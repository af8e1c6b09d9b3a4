/*
 * Enumerates two source kinds, GPS and DATA.
 */
package selririo.android.transport;

public enum SourceType {
	GPS,
	DATA
}
