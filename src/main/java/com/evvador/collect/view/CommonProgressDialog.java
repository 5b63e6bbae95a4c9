/*
 * A ProgressDialog subclass that adds nothing but the context constructor, so it behaves as the
 * platform dialog.
 */
package com.evvador.collect.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载进度框
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
    }
}
