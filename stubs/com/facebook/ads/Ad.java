/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service that can't be had here:
 * no served version matches the calls of this app. Any ad the listeners are told about.
 */
package com.facebook.ads;

public interface Ad {
}
