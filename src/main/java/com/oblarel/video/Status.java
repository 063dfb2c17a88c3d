/*
 * Playback and transcoding states a video moves through.
 */
package com.oblarel.video;

public enum Status {
    INIT, PREPARING, PREPARINGINBACKGROUD, PREPARED, PLAYING, PAUSED, STOP, ERROR, TRANSCODING, FAIL
}
