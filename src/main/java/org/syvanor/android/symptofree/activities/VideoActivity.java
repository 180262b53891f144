package org.syvanor.android.symptofree.activities;

import org.syvanor.android.symptolib.activity.Video;

/**
 * Plays the video named by the "url" extra full screen. The symptolib player already does this
 * job, so the app's name for it only hands on to it.
 */
public class VideoActivity extends Video {
}
