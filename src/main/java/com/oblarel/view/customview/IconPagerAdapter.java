/*
 * Maps an index to the resource id of its icon.
 */
package com.oblarel.view.customview;

public interface IconPagerAdapter {

  int getIconResId(int index);
}
