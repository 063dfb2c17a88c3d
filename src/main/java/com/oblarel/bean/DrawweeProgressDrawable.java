package com.oblarel.bean;

import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Progress bar of a photo view while its image loads. Fresco reports progress as the drawable
 * level, 10000 meaning done; screens override onLevelChange to react to it.
 */
public class DrawweeProgressDrawable extends ProgressBarDrawable {
}
