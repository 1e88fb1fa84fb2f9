// Stand-in for the size of a banner in the old AdMob SDK (com.google.ads), handed to custom events.
package com.google.ads;

/**
 * Empty here; the SDK's AdSize carries a width and height.
 */
public class AdSize {
}
