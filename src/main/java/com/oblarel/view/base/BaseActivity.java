package com.oblarel.view.base;

/**
 * Base of the plain screens. It shares BaseFragmentActivity's back and home buttons, TalkingData
 * pause and resume reports and slide-out exit on back.
 */
public class BaseActivity extends BaseFragmentActivity {
}
