/* Stand-in for the ad service (com.google.ads): a request for an ad; it asks no server. */
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
    }
}
