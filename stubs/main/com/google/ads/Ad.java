/* Stand-in for the ad service (com.google.ads): an ad, as the listener is handed it. */
package com.google.ads;

public interface Ad {
}
