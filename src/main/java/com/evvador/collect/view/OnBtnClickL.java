/*
 * Callback interface whose single no-argument method implementers run when notified of a button
 * click.
 */
package com.evvador.collect.view;

public interface OnBtnClickL {
    /**
     * 按钮被点击了
     */
    void onBtnClick();
}
