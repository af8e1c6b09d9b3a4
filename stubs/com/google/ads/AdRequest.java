// Stand-in for the ad service's com.google.ads.AdRequest (a request for one ad).
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
