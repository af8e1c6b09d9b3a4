// Stand-in for the ad service's com.google.ads.Ad (an ad that is loaded and shown).
package com.google.ads;

public interface Ad {
}
