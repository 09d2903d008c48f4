// Stand-in for the Google Mobile Ads SDK's VideoController: no ad video here, so it has no members.
package com.google.android.gms.ads;

/**
 * Empty, unlike the SDK's controller, which has playback methods.
 */
public class VideoController {
}
