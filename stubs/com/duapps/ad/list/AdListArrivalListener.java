/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Told when a list of ads has arrived.
 */
package com.duapps.ad.list;

public interface AdListArrivalListener {
}
