/*
 * Callback contract for an on-screen keyboard: typed characters, opening in single- or multi-line
 * mode, closing, and key events.
 */
package com.talvitec.davinci;

import android.view.KeyEvent;

public interface VirtualKeyboardListener {
    void onChar(int ascii);
    void openVirtualKeyboard(boolean isMultiline);
    void closeVirtualKeyboard();
    boolean onKeyDown(int keyCode, final KeyEvent event);
    boolean onKeyUp(int keyCode, final KeyEvent event);
}
