/*
 * A single callback for showing a loading layout.
 */
package com.oblarel.view;

/**
 * load layout接口
 */

public interface ILoadLayoutController {
    void showLoadLayout();
}
