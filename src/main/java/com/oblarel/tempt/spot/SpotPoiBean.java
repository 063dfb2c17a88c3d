package com.oblarel.tempt.spot;

import com.oblarel.net.bean.NetPoi;

/**
 * The POI a spot is placed at.
 */
public class SpotPoiBean extends NetPoi {
}
