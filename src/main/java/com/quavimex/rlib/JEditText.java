/*
 * Text input view bound to an activity and a GL view that routes editing and navigation keys to
 * native code through JEngine, with modifier flags taken from RUtilities.getModifiers. Before the
 * IME sees a key, onKeyPreIme forwards every key down and up, and it swallows navigation, delete,
 * enter and Alt or Ctrl chords; a Back press calls the activity's onBackPressed instead. onKeyDown
 * and onKeyUp forward the same navigation set plus delete and leave other keys to EditText, so
 * ordinary characters still edit the text. The Done action is reported only when the input type
 * lacks the multi-line flag.
 */
package com.quavimex.rlib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

class JEditText extends EditText {

    private static String TAG = "JEditText";

    /**
     * Receives onBackPressed when Back goes down inside this editor.
     */
    private Activity mainActivity;
    private GLSurfaceView mainView;

    public JEditText(Context context, Activity _mainActivity, GLSurfaceView _mainView) {
        super(context);
        mainActivity = _mainActivity;
        mainView = _mainView;
        init();
    }

    public JEditText(Context context, AttributeSet attrs, Activity _mainActivity, GLSurfaceView _mainView) {
        super(context, attrs);
        mainActivity = _mainActivity;
        mainView = _mainView;
        init();
    }

    public JEditText(Context context, AttributeSet attrs, int defStyleAttr, Activity _mainActivity, GLSurfaceView _mainView) {
        super(context, attrs, defStyleAttr);
        mainActivity = _mainActivity;
        mainView = _mainView;
        init();
    }
    
    /**
     * Every constructor ends here, so each instance gets the same input type and editor action
     * listener.
     */
    private void init()
    {
        int flags = 0;
        flags |= InputType.TYPE_CLASS_TEXT;
        flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        // While this flag is set, the Done check below never fires unless the input type is later
        // changed to drop it.
        flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        setInputType(flags);
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) && ((getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)) {
                // ping the native app
                JEngine.onDoneButton();
            }
            // Returning false leaves the action to default handling even after native code has
            // been told.
            return false; 
        }
    });
}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Delete is handled natively so that EditText never removes characters itself; onKeyUp
        // also returns true for it.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Tracking the press lets the system call onKeyLongPress for delete, which is then
            // declined below.
            event.startTracking();
            JEngine.onKeyDown(event.getAction(),
                    RUtilities.getModifiers(event),
                    keyCode);
            return true; // return & ignore the automatic handling
        }

        // keys handled by the native app; the rest falls back to EditText
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
            case KeyEvent.KEYCODE_ENTER:
                consumed = true;
                break;
        }

        if (consumed) {
            JEngine.onKeyDown(event.getAction(),
                    RUtilities.getModifiers(event),
                    keyCode);
            return true;
        } else {
            // Keys outside the set above go to EditText so they edit its text.
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;

        if (keyCode == KeyEvent.KEYCODE_DEL) {
            JEngine.onKeyUp(event.getAction(),
                    RUtilities.getModifiers(event),
                    keyCode);
            return true;
        }

        // keys handled by the native app; the rest falls back to EditText
        switch (event.getKeyCode()) {
            // up, down, left ,right
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
            case KeyEvent.KEYCODE_ENTER:
                consumed = true;
                break;
        }

        if (consumed) {
            JEngine.onKeyUp(event.getAction(),
                    RUtilities.getModifiers(event),
                    keyCode);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Log.w(TAG, String.format("onKeyPreIme keyCode:%d", keyCode));

        // we do not want the default.. default is back a single batch or IME. signal exit.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the down event becomes onBackPressed. The matching up event falls through and
            // is forwarded to native code as a key up that is not consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mainActivity.onBackPressed();
                return true;
            }
        }

        // as usual we must decide if we are to consume it or not
        boolean consumed = false;

        // Alt and Ctrl chords are kept from the IME so shortcuts reach only native code.
        if (event.isAltPressed() || event.isCtrlPressed())
            consumed = true;

        switch (event.getKeyCode()) {
            // up, down, left ,right
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
            case KeyEvent.KEYCODE_ENTER:
                consumed = true;
                break;
        }

        // Native code gets every down and up here whatever the value of consumed. consumed only
        // decides whether dispatch stops (true) or goes on to the IME and the view (false).
        // Example: a plain letter is sent to native code and, with false returned, is still
        // handled by EditText.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            JEngine.onKeyDown(event.getAction(),
                    RUtilities.getModifiers(event),
                    keyCode);

            return consumed;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            JEngine.onKeyUp(event.getAction(),
                    RUtilities.getModifiers(event),
                    keyCode);

            return consumed;
        }

        // Actions other than down and up take the normal dispatch path without reaching native
        // code.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // let's not replicate delete in long mode
            // it creates a need to cancel but cancel may be too early by the system.
            return false;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }
}
