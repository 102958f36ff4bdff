package com.dalsaria.flames.ui.base;

import android.app.Activity;

/**
 * 界面库页面的基类
 */
public class BaseActivity extends Activity {
}
