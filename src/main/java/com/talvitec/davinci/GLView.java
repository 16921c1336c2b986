/*
 * Hosts the engine's OpenGL ES 2.0 surface and serves as its own renderer: the GL thread's
 * surface-created, size-changed and per-frame callbacks go straight to static native methods, and
 * the render listener's onPreRender runs just before each native draw. It also acts as a text
 * editor for the soft keyboard, turning committed text, key events and deletions into keyboard
 * listener calls. The multiline flag chooses the keyboard's input type when a connection is made,
 * and it also decides whether committed line breaks get through.
 */
package com.talvitec.davinci;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    private final VirtualKeyboardListener keyboardListener;
    private final GLRenderListener renderListener;
    /**
     * Written on the GL thread in onSurfaceCreated; volatile so that a read on another thread
     * through RendererInitComplete sees that write.
     */
    private volatile boolean rendererInitComplete = false;
    /**
     * Read when an input connection is created and again on each commitText, so a change affects
     * line-break filtering at once but changes the keyboard type only on the next connection.
     */
    private boolean multilineTextfieldMode = false;

    public GLView(Context context, VirtualKeyboardListener keyboardListener, GLRenderListener renderListener)
    {
        super(context);
        this.keyboardListener = keyboardListener;
        this.renderListener = renderListener;

        // Must come before setRenderer, which starts the GL thread; GLSurfaceView throws if the
        // version is set after that.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public boolean RendererInitComplete()
    {
        return rendererInitComplete;
    }

    public void setMultilineTextfieldMode(boolean multiline)
    {
        multilineTextfieldMode = multiline;
    }

    // Renderer: surface creation, size and each frame go to the engine
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        nativeOnSurfaceCreated();
        // Set only after the native call returns, so true means the engine's surface setup has
        // finished.
        rendererInitComplete = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (renderListener != null) {
            // Runs on the GL thread before the native draw, so listener work lands in the same
            // frame and GL context.
            renderListener.onPreRender();
        }
        nativeOnDrawFrame();
    }

    // Soft keyboard input
    @Override
    public boolean onCheckIsTextEditor()
    {
        // Returning true lets the input method treat this view as a text field and show the soft
        // keyboard for it.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (multilineTextfieldMode) {
            outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            // With no enter action, the keyboard's enter key inserts a newline instead of offering
            // a done action.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        } else {
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        }

        // With fullEditor false the base class keeps only a scratch buffer, so text reaches the
        // engine only through the overrides below.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition)
            {
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    // For example, committing "a\nb" in single-line mode sends 'a' and 'b' only.
                    if (ch == '\n' && !multilineTextfieldMode) {
                        continue; // a single line keeps no line breaks
                    }
                    keyboardListener.onChar(ch);
                }
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Every other action, ACTION_MULTIPLE included, is reported as a key up.
                    return keyboardListener.onKeyDown(event.getKeyCode(), event);
                }
                return keyboardListener.onKeyUp(event.getKeyCode(), event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength)
            {
                for (int i = 0; i < beforeLength; i++) {
                    // Each call goes through the overridden sendKeyEvent above, so the listener
                    // sees DEL down then up for each character; beforeLength 3 gives three pairs,
                    // and afterLength is not used.
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return true;
            }
        };
    }

    private static native void nativeOnSurfaceCreated();
    private static native void nativeOnSurfaceChanged(int width, int height);
    private static native void nativeOnDrawFrame();
}
