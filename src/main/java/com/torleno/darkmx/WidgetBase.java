/*
 * Connects an Android View to a native widget identified by a long handle, which is passed to
 * every native call. Listeners attached at construction forward focus, key and touch events to
 * native code, and OnDraw lends the canvas to native drawing only while that call runs.
 * GetInputConnection returns an InputConnection through which a soft keyboard reads and edits
 * native text. It keeps the composing region and batch-edit depth in fields that the connection,
 * ResetIMM and Destroy all read and reset. Font fields feed GetPaintWithFont, and the two static
 * methods move plain text to and from the system clipboard.
 */
package com.torleno.darkmx;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

public class WidgetBase {
    /**
     * Stores the owner, view and handle before attaching listeners, so the first event already
     * carries a valid handle. The widget is registered with its owner under the outer view itself.
     */
    public WidgetBase(View outer, long pIWidget, WidgetContainer objOwner)
    {
        m_objOwner = objOwner;
        m_Outer = outer;
        m_pIWidget = pIWidget;
        objOwner.AddChild(this, outer);
        AttachListeners();
    }

    /**
     * Registers with the owner under innerChild instead of the outer view, and skips registration
     * entirely when innerChild is null. Listeners still go on the outer view in both cases.
     */
    public WidgetBase(View outer, long pIWidget, WidgetContainer objOwner, View innerChild)
    {
        m_objOwner = objOwner;
        m_Outer = outer;
        m_pIWidget = pIWidget;
        if (innerChild != null) {
            objOwner.AddChild(this, innerChild);
        }
        AttachListeners();
    }

    /**
     * Replaces any focus, key, hover and touch listeners already set on the outer view. Each
     * callback reads the fields at event time, so later changes to the keyboard flags or the
     * multitouch flag take effect without re-attaching.
     */
    void AttachListeners()
    {
        m_Outer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean has_focus) {
                // Native code hears about the focus change before the keyboard is shown or hidden.
                if (has_focus) {
                    OnFocusIn(m_pIWidget);
                } else {
                    OnFocusOut(m_pIWidget);
                }
                // Showing is checked only on gaining focus and hiding only on losing it, so one
                // event never does both. With both flags false, the keyboard is left alone.
                if (m_bShowKBOnFocus && has_focus) {
                    ShowKB();
                } else if (m_bHideKBOnLostFocus && (!has_focus)) {
                    HideKB();
                }
            }
        });
        m_Outer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The native result decides whether the key is consumed. Returning false lets the
                // view's default key handling run.
                return HandleKeyEvent(event);
            }
        });
        m_Outer.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Hover events are never consumed and never reach native code.
                return false;
            }
        });
        m_Outer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The flag is read on each touch, so SetIsMultiTouch takes effect on the next
                // event.
                if (m_bMultiTouchEvents) {
                    return ProcessTouchEvent(event);
                } else {
                    return ProcessSimpleTouchEvent(event);
                }
            }
        });
    }

    /**
     * Zeroing the handle first makes the InputConnection calls that check it return early and
     * silences IMMLog; m_nBatch -1 makes batch edits refuse. After this the listeners no longer
     * reach native code.
     */
    void Destroy()
    {
        m_pIWidget = 0;
        m_nBatch = -1;
        m_bHideKBOnLostFocus = false;
        m_Outer.setOnFocusChangeListener(null);
        m_Outer.setOnKeyListener(null);
        m_Outer.setOnHoverListener(null);
        m_Outer.setOnTouchListener(null);
        m_Outer.setOnGenericMotionListener(null);
    }

    /**
     * Shared by the hardware key listener and the input connection's sendKeyEvent, so keyboard
     * keys and synthesized keys reach native code the same way.
     */
    boolean HandleKeyEvent(KeyEvent e)
    {
        String chars = new String();
        // getUnicodeChar returns 0 for keys with no character, such as arrows. For those the text
        // sent is the empty string.
        int chv = e.getUnicodeChar();
        if (chv != 0) {
            int chs[] = new int[1];
            chs[0] = chv;
            // Building from an int code point keeps characters outside the basic plane as a
            // two-unit surrogate pair.
            chars = new String(chs, 0, 1);
        }
        // Only ACTION_DOWN counts as a press; both ACTION_UP and ACTION_MULTIPLE are sent as
        // releases. A repeat count above zero marks an auto-repeat.
        return OnKeyEvent(m_pIWidget, e.getAction() == KeyEvent.ACTION_DOWN, e.getKeyCode(),
                          chars, e.isShiftPressed(), e.isCtrlPressed(), e.isAltPressed(), e.getRepeatCount() > 0);
    }

    public long GetIWidget()
    {
        return m_pIWidget;
    }

    public View GetOuter()
    {
        return m_Outer;
    }

    public TextPaint GetPaint()
    {
        return m_Paint;
    }

    /**
     * Returns null, with nothing set, when no paint has been assigned. Otherwise it changes the
     * shared m_Paint in place, so anyone holding the paint sees the new typeface and size.
     */
    public TextPaint GetPaintWithFont()
    {
        if (m_Paint != null) {
            Typeface tf = Typeface.create(GetFontName(),
                                          GetFontBold() ? Typeface.BOLD : Typeface.NORMAL);
            m_Paint.setTypeface(tf);
            // scaledDensity includes the user's font scale. A font size of 14 with a scaledDensity
            // of 2.5 gives a text size of 35 pixels.
            float scale = GetOuter().getResources().getDisplayMetrics().scaledDensity;
            float size = GetFontSize() * scale;
            m_Paint.setTextSize(size);
        }
        return m_Paint;
    }

    public Canvas GetCanvas()
    {
        return m_Canvas;
    }

    public void OnOuterClose()
    {
        OnClose(m_pIWidget);
    }

    /**
     * Invalidates the view and then recurses depth-first through every descendant, so child views
     * also redraw, not just the container.
     */
    static void Invalidate_Inner(View rView)
    {
        rView.invalidate();

        if (!(rView instanceof ViewGroup))
            return;

        ViewGroup vg = (ViewGroup) rView;

        int cc = vg.getChildCount();
        for (int li = 0; li < cc; li++) {
            Invalidate_Inner(vg.getChildAt(li));
        }
    }

    public void Invalidate()
    {
        Invalidate_Inner(m_Outer);
    }


    /**
     * m_Canvas is set only for the span of DoDraw. GetCanvas returns null outside a draw, and
     * native code must not keep the canvas.
     */
    public void OnDraw(Canvas canvas)
    {
        m_Canvas = canvas;
        DoDraw(m_pIWidget);
        m_Canvas = null;
    }

    public int GetFontSize()
    {
        return m_nFontSize;
    }

    public String GetFontName()
    {
        return m_strFontName;
    }

    public boolean GetFontBold()
    {
        return m_bFontBold;
    }

    public void SetFont(String font_name, int font_size, boolean font_bold)
    {
        m_strFontName = font_name;
        m_nFontSize = font_size;
        m_bFontBold = font_bold;
    }

    public void SetWantDetailedMouseMoves(boolean b)
    {
        m_bSplitMoveEvents = b;
    }

    /**
     * Packs x into the high 32 bits and y into the low 32. The mask stops a negative y from
     * sign-extending over x; x = 10, y = -5 gives 0x0000000AFFFFFFFB.
     */
    public long GetOnScreenLocation()
    {
        int a[] = new int[2];
        m_Outer.getLocationOnScreen(a);
        return (((long) a[0]) << 32) | (((long) a[1]) & 0xFFFFFFFFL);
    }

    public long GetOnScreenSize()
    {
        // Uses the same packing as GetOnScreenLocation, with width high and height low.
        return (((long) m_Outer.getWidth()) << 32) | (((long) m_Outer.getHeight()) & 0xFFFFFFFFL);
    }

    public boolean IsFocus()
    {
        // Focus is read from the drawable state array rather than from a focus query on the view.
        for (int s : m_Outer.getDrawableState()) {
            if (s == android.R.attr.state_focused) {
                return true;
            }
        }
        return false;
    }



    public void ShowKB()
    {
        InputMethodManager kb = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to show even though the request did not come from an
        // explicit user action.
        kb.showSoftInput(m_Outer, InputMethodManager.SHOW_FORCED);
        Log.d("wb", "ShowKB " + m_Outer.getWindowToken());
    }

    public void HideKB()
    {
        InputMethodManager kb = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        kb.hideSoftInputFromWindow(m_Outer.getWindowToken(), 0);
        Log.d("wb", "HideKB " + m_Outer.getWindowToken());
    }

    /**
     * The number and password modes are only read by GetInputFlags. They reach the keyboard on the
     * next GetInputConnection, not at once.
     */
    public void SetNeedKB(boolean hide_on_lost_focus, boolean show_on_focus, int num, int pw_mode)
    {
        m_bHideKBOnLostFocus = hide_on_lost_focus;
        m_bShowKBOnFocus = show_on_focus;
        m_nNumMode = num;
        m_nPWMode = pw_mode;
    }

    public void SetIsMultiTouch()
    {
        m_bMultiTouchEvents = true;
    }

    /**
     * Clears the composing region and sets the batch depth to -1 before restarting input. Any
     * older connection object then refuses batch edits and starts composing afresh at the cursor.
     */
    public void ResetIMM()
    {
        InputMethodManager kb = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        m_nCompRgnS = -1;
        m_nCompRgnE = -1;
        m_nBatch = -1;
        IMMLog("rst");
        kb.restartInput(m_Outer);
    }

    public void UpdateIMMSelection(int selection_start, int selection_end)
    {
        IMMLog("us," + selection_start + "," + selection_end);
        InputMethodManager kb = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The tracked composing region is passed as the candidate span. -1 for both means there is
        // no composing text.
        kb.updateSelection(m_Outer, selection_start, selection_end, m_nCompRgnS, m_nCompRgnE);
    }

    /**
     * Skips logging once the handle is zero, so no logging reaches native code after Destroy.
     */
    void IMMLog(String s)
    {
        if (m_pIWidget != 0) {
            IMMLog(m_pIWidget, s);
        }
    }

    public int GetInputFlags()
    {
        // Any nonzero number mode picks the number class; only modes of 2 or more add the decimal
        // flag. Number mode 2 with password mode 1 gives TYPE_CLASS_NUMBER |
        // TYPE_NUMBER_FLAG_DECIMAL | TYPE_NUMBER_VARIATION_PASSWORD.
        int inputType = m_nNumMode != 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        if (m_nNumMode >= 2) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (m_nPWMode != 0) {
            // The password variation must match the class, because the number and text variation
            // constants belong to different classes.
            if (m_nNumMode != 0) {
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            } else {
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        }
        return inputType;
    }

    /**
     * Sets up a new editing session. The composing region becomes empty, and a batch depth of 0 is
     * what lets beginBatchEdit accept calls.
     */
    public InputConnection GetInputConnection(EditorInfo etxinfo)
    {
        m_nCompRgnS = -1;
        m_nCompRgnE = -1;
        m_nBatch = 0;
        // These flags ask for no fullscreen extract view and no Enter action button, which fits
        // getExtractedText returning null.
        etxinfo.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        // selection comes packed as end in the high 32 bits, start in the low 32 bits
        long selrec = IMMGetSelection(m_pIWidget);
        // The mask stops a negative start in the low half from changing the end.
        etxinfo.initialSelEnd = (int) ((selrec >> 32) & 0xFFFFFFFFL);
        etxinfo.initialSelStart = (int) (selrec & 0xFFFFFFFFL);
        IMMStartSelectionUpdates(m_pIWidget, false);
        etxinfo.inputType = GetInputFlags();
        IMMLog("gic," + etxinfo.initialSelStart + "," + etxinfo.initialSelEnd);

        // The returned object keeps no state of its own. It reads and writes this widget's fields,
        // so it shares composing and batch state with ResetIMM, Destroy and any other connection
        // made from this widget.
        return new InputConnection() {
            // Only a text field's flags are caps modes; a number field's flags would read as them.
            @Override
            public int getCursorCapsMode(int reqModes)
            {
                int flags = GetInputFlags();
                return (flags & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT ? flags & reqModes : 0;
            }

            @Override
            public CharSequence getTextBeforeCursor(int maxLen, int flags)
            {
                // A zero handle means the widget was destroyed. Returning null tells the input
                // method the text is unavailable.
                if (m_pIWidget == 0) {
                    IMMLog("gtbc," + maxLen + "," + flags + ":n");
                    return null;
                }
                String s = IMMGetTextBeforeCursor(m_pIWidget, maxLen);
                IMMLog("gtbc" + maxLen + "," + flags + ":" + s);
                return s;
            }

            @Override
            public CharSequence getTextAfterCursor(int maxLen, int flags)
            {
                if (m_pIWidget == 0) {
                    IMMLog("gtac," + maxLen + "," + flags + ":n");
                    return null;
                }
                String s = IMMGetTextAfterCursor(m_pIWidget, maxLen);
                IMMLog("gtac" + maxLen + "," + flags + ":" + s);
                return s;
            }

            @Override
            public boolean deleteSurroundingText(int bc, int ac)
            {
                IMMLog("dst," + bc + "," + ac);
                if (m_pIWidget == 0)
                    return false;
                // Adjusts the composing region before the native delete, using the cursor position
                // read before the text changes. With cursor 10, bc 3 and ac 2, the deleted range
                // is 7..12: a region edge at 13 moves to 8, an edge at 9 snaps to 7, and an edge
                // at 5 stays.
                int cp = IMMGetCursorPos(m_pIWidget);
                int bstart = cp - bc;
                int aend = cp + ac;
                // A region edge at -1 is never at or past bstart when bstart is 0 or more, so "no
                // region" survives the delete.
                if (m_nCompRgnS >= bstart) {
                    if (m_nCompRgnS >= aend) {
                        m_nCompRgnS -= (aend - bstart);
                    } else {
                        m_nCompRgnS = bstart;
                    }
                }
                if (m_nCompRgnE >= bstart) {
                    if (m_nCompRgnE >= aend) {
                        m_nCompRgnE -= (aend - bstart);
                    } else {
                        m_nCompRgnE = bstart;
                    }
                }
                IMMLog("dst+," + bc + "," + ac + "," + m_nCompRgnS + "," + m_nCompRgnE + "," + cp);
                IMMDeleteSurroundingText(m_pIWidget, bc, ac);
                return true;
            }

            @Override
            public boolean deleteSurroundingTextInCodePoints(int cbc, int cac)
            {
                IMMLog("dstc," + cbc + "," + cac);
                if (m_pIWidget == 0)
                    return false;
                // Code-point counts are turned into UTF-16 counts around the cursor by native
                // code, then passed to deleteSurroundingText. The region adjustment and native
                // delete therefore happen in one place.
                int cp = IMMGetCursorPos(m_pIWidget);
                int bc = IMMCalcCodePointBeforePos(m_pIWidget, cp, cbc);
                int ac = IMMCalcCodePointAfterPos(m_pIWidget, cp, cac);
                return deleteSurroundingText(bc, ac);
            }

            @Override
            public boolean setComposingRegion(int start, int end)
            {
                // Stored as given, with no check against the text and no reordering when start is
                // greater than end. The native text is not touched.
                m_nCompRgnS = start;
                m_nCompRgnE = end;
                IMMLog("scr," + m_nCompRgnS + "," + m_nCompRgnE);
                return true;
            }

            @Override
            public boolean setComposingText(CharSequence cs, int newCursorPos)
            {
                IMMLog("sct," + newCursorPos + ",>" + cs + "<");
                if (m_pIWidget == 0)
                    return false;
                // With no region, composing starts as an empty region at the cursor, so the first
                // text is inserted rather than replacing anything.
                if (m_nCompRgnS < 0) {
                    m_nCompRgnS = IMMGetCursorPos(m_pIWidget);
                    m_nCompRgnE = m_nCompRgnS;
                }
                // The replace covers the old region, and the new end is the start plus the new
                // length in UTF-16 units. Region 4..6 with "abc" replaces 4..6 and leaves region
                // 4..7.
                int old_re = m_nCompRgnE;
                m_nCompRgnE = m_nCompRgnS + cs.length();
                IMMLog("sct+," + m_nCompRgnS + "," + m_nCompRgnE + "," + old_re);
                IMMReplaceText(m_pIWidget, cs.toString(), m_nCompRgnS, old_re, newCursorPos);
                return true;
            }

            @Override
            public boolean commitText(CharSequence cs, int newCursorPos)
            {
                IMMLog("ct," + newCursorPos + ",>" + cs + "<");
                if (m_pIWidget == 0)
                    return false;
                if (m_nCompRgnS < 0) {
                    m_nCompRgnS = IMMGetCursorPos(m_pIWidget);
                    m_nCompRgnE = m_nCompRgnS;
                }
                // Replaces the current composing text, or inserts at the cursor when there is
                // none.
                int old_re = m_nCompRgnE;
                m_nCompRgnE = m_nCompRgnS + cs.length();
                IMMLog("ct+," + m_nCompRgnS + "," + m_nCompRgnE + "," + old_re);
                IMMReplaceText(m_pIWidget, cs.toString(), m_nCompRgnS, old_re, newCursorPos);
                // The region collapses to an empty one at the end of the committed text, not to
                // -1. Committing "abc" at 4 leaves start and end both at 7, so the next composing
                // text is inserted after it.
                m_nCompRgnS = m_nCompRgnE;
                return true;
            }

            @Override
            public boolean finishComposingText()
            {
                IMMLog("fct");
                if (m_pIWidget == 0)
                    return true;
                // Also collapses to the cursor instead of -1, so composing after this begins at
                // the cursor. The call reports success even when the handle is zero.
                m_nCompRgnS = IMMGetCursorPos(m_pIWidget);
                m_nCompRgnE = m_nCompRgnS;
                IMMLog("fct," + m_nCompRgnS + "," + m_nCompRgnE);
                return true;
            }

            @Override
            public boolean performEditorAction(int editorAction)
            {
                IMMLog("pea," + editorAction);
                if (m_pIWidget == 0)
                    return true;
                // The requested action is ignored; every editor action becomes an Enter press and
                // release through sendKeyEvent. Native code sees it like a keyboard Enter, and
                // both events share down time s.
                long s = SystemClock.uptimeMillis();

                sendKeyEvent(new KeyEvent(s, s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
                sendKeyEvent(new KeyEvent(s, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
                return true;
            }


            @Override
            public boolean sendKeyEvent(KeyEvent keyEvent)
            {
                IMMLog("ske");
                // Goes through the same path as the view's key listener, so the native result
                // decides the return value.
                return HandleKeyEvent(keyEvent);
            }

            @Override
            public boolean setSelection(int start, int end)
            {
                IMMLog("ss," + start + "," + end);
                if (m_pIWidget == 0)
                    return false;
                // Only the selection changes; the composing region is not touched.
                IMMSetSelection(m_pIWidget, start, end);
                return true;
            }

            @Override
            public CharSequence getSelectedText(int flags)
            {
                if (m_pIWidget == 0)
                    return null;
                String st = IMMGetSelectionText(m_pIWidget);
                IMMLog("gst," + flags + ",>" + st + "<");
                return st;
            }

            @Override
            public void closeConnection()
            {
                IMMLog("cc");
                // A batch depth of -1 makes later batch calls on this object refuse until a new
                // connection is made. Selection updates are stopped only while the handle is still
                // live.
                m_nCompRgnS = -1;
                m_nCompRgnE = -1;
                m_nBatch = -1;
                if (m_pIWidget != 0) {
                    IMMStopSelectionUpdates(m_pIWidget);
                }
            }

            @Override
            public boolean beginBatchEdit()
            {
                IMMLog("bbe," + m_nBatch);
                // A negative depth means there is no active session. Selection updates stop only
                // on the outermost begin, and nested begins just deepen the count.
                if (m_nBatch < 0)
                    return false;
                if (m_nBatch == 0) {
                    IMMStopSelectionUpdates(m_pIWidget);
                }
                ++m_nBatch;
                return true;
            }

            @Override
            public boolean endBatchEdit()
            {
                IMMLog("ebe," + m_nBatch);
                // While nested, returns true to say a batch is still open. The outermost end
                // restarts selection updates and returns false, which by the InputConnection
                // contract means the batch is over.
                if (m_nBatch <= 0)
                    return false;
                --m_nBatch;
                if (m_nBatch > 0)
                    return true;
                IMMStartSelectionUpdates(m_pIWidget, true);
                return false;
            }

            // Rich content, corrections and cursor-update requests are all declined with false.
            @Override
            public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
                return false;
            }

            @Override
            public boolean commitCorrection(CorrectionInfo correctionInfo) {
                IMMLog("ctc," + correctionInfo.toString());
                return false;
            }

            @Override
            public boolean requestCursorUpdates(int cursorUpdateMode) {
                IMMLog("rcu," + cursorUpdateMode);
                return false;
            }

            @Override
            public boolean reportFullscreenMode(boolean enabled)
            {
                // This and the calls below up to performContextMenuAction report success but
                // change nothing.
                return true;
            }

            @Override
            public boolean performPrivateCommand(String action, Bundle data)
            {
                return true;
            }

            @Override
            public boolean clearMetaKeyStates(int states)
            {
                return true;
            }

            @Override
            public boolean commitCompletion(CompletionInfo text)
            {
                return true;
            }


            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                IMMLog("get," + flags + "," + request.toString());
                // Extracted text is never offered, which matches the no-extract-UI flag set when
                // the connection was made.
                return null;
            }

            @Override
            public Handler getHandler()
            {
                // Returning null leaves the connection on the default handler rather than a custom
                // thread.
                return null;
            }

            @Override
            public boolean performContextMenuAction(int id)
            {
                return true;
            }

        };
    }

    /**
     * The raw offset is screen position minus view position for the event's primary pointer, and
     * native code can add it to any view coordinate. Up to five pointers are packed, with zeros
     * for absent slots; pc still carries the real count, and pointers past the fifth are dropped.
     */
    private boolean DoPointerEvent(MotionEvent event, int actionCode, int flags)
    {
        int pc = event.getPointerCount();
        float rawxo = event.getRawX() - event.getX();
        float rawyo = event.getRawY() - event.getY();

        return OnPointerEvent(m_pIWidget, event.getEventTime(), event.getActionIndex(),
                (int) rawxo, (int) rawyo,
                (int) event.getX(0), (int) event.getY(0), event.getPointerId(0),
                pc < 2 ? 0 : (int) event.getX(1), pc < 2 ? 0 : (int) event.getY(1), pc < 2 ? 0 : event.getPointerId(1),
                pc < 3 ? 0 : (int) event.getX(2), pc < 3 ? 0 : (int) event.getY(2), pc < 3 ? 0 : event.getPointerId(2),
                pc < 4 ? 0 : (int) event.getX(3), pc < 4 ? 0 : (int) event.getY(3), pc < 4 ? 0 : event.getPointerId(3),
                pc < 5 ? 0 : (int) event.getX(4), pc < 5 ? 0 : (int) event.getY(4), pc < 5 ? 0 : event.getPointerId(4),
                pc, actionCode, flags);
    }

    /**
     * Action codes sent to native code are -1 down, 0 move, 1 up, 2 cancel, 11 second pointer down
     * and 12 second pointer up. Code 3 is sent for each intermediate sample when split move events
     * are on.
     */
    private boolean ProcessTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        int pc = event.getPointerCount();
        if (m_bSplitMoveEvents && (action == MotionEvent.ACTION_MOVE)) {
            float rawxo = event.getRawX() - event.getX();
            float rawyo = event.getRawY() - event.getY();
            // Each historical sample is sent as code 3 with its own time and coordinates. The
            // pointer ids, count and raw offset come from the current event.
            for (int ll = 0; ll < event.getHistorySize(); ++ll) {
                OnPointerEvent(m_pIWidget, event.getHistoricalEventTime(ll), event.getActionIndex(),
                        (int) rawxo, (int) rawyo,
                        (int) event.getHistoricalX(0, ll), (int) event.getHistoricalY(0, ll), event.getPointerId(0),
                        pc < 2 ? 0 : (int) event.getHistoricalX(1, ll), pc < 2 ? 0 : (int) event.getHistoricalY(1, ll), pc < 2 ? 0 : event.getPointerId(1),
                        pc < 3 ? 0 : (int) event.getHistoricalX(2, ll), pc < 3 ? 0 : (int) event.getHistoricalY(2, ll), pc < 3 ? 0 : event.getPointerId(2),
                        pc < 4 ? 0 : (int) event.getHistoricalX(3, ll), pc < 4 ? 0 : (int) event.getHistoricalY(3, ll), pc < 4 ? 0 : event.getPointerId(3),
                        pc < 5 ? 0 : (int) event.getHistoricalX(4, ll), pc < 5 ? 0 : (int) event.getHistoricalY(4, ll), pc < 5 ? 0 : event.getPointerId(4),
                        pc, 3, 0);
            }
            // The current position goes out once as code 3 and then as the final move, code 0.
            // Only the last call's result decides whether the event is consumed.
            DoPointerEvent(event, 3, 0);
            return DoPointerEvent(event, 0, 0);
        }

        if (m_bSplitMoveEvents && (action == MotionEvent.ACTION_UP)) {
            // With split move events on, the release position is sent first as code 3 and then as
            // the up, code 1.
            DoPointerEvent(event, 3, 0);
            return DoPointerEvent(event, 1, 0);
        }

        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_MOVE) || (action == MotionEvent.ACTION_CANCEL)
          || (action == MotionEvent.ACTION_POINTER_DOWN) || (action == MotionEvent.ACTION_POINTER_UP)) {
            int ci = 0;
            // The actions are mutually exclusive, so at most one assignment changes ci and the
            // order of these lines does not matter.
            ci = (action == MotionEvent.ACTION_POINTER_DOWN) ? 11 : ci;
            ci = (action == MotionEvent.ACTION_POINTER_UP) ? 12 : ci;
            ci = (action == MotionEvent.ACTION_DOWN) ? -1 : ci;
            ci = (action == MotionEvent.ACTION_CANCEL) ? 2 : ci;
            ci = (action == MotionEvent.ACTION_UP) ? 1 : ci;
            return DoPointerEvent(event, ci, 0);
        }
        // Other actions, such as hover or outside touches, are left unconsumed.
        return false;
    }

    /**
     * Follows ProcessTouchEvent but sends only the primary pointer, with both view and screen
     * positions. Second-pointer down and up are not handled and return false.
     */
    private boolean ProcessSimpleTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        if (m_bSplitMoveEvents && (action == MotionEvent.ACTION_MOVE)) {
            // Historical samples carry no raw coordinates, so screen positions are rebuilt by
            // adding the current event's offset to each sample.
            float rawxo = event.getRawX() - event.getX();
            float rawyo = event.getRawY() - event.getY();
            for (int ll = 0; ll < event.getHistorySize(); ++ll) {
                OnSimplePointerEvent(m_pIWidget, event.getHistoricalEventTime(ll),
                                     (int) event.getHistoricalX(ll), (int) event.getHistoricalY(ll),
                                     (int) (event.getHistoricalX(ll) + rawxo), (int) (event.getHistoricalY(ll) + rawyo),
                                     3, 0);
            }
            OnSimplePointerEvent(m_pIWidget, event.getEventTime(),
                                 (int) event.getX(), (int) event.getY(),
                                 (int) event.getRawX(), (int) event.getRawY(),
                                 3, 0);
            return OnSimplePointerEvent(m_pIWidget, event.getEventTime(),
                                        (int) event.getX(), (int) event.getY(),
                                        (int) event.getRawX(), (int) event.getRawY(),
                                        0, 0);
        }

        if (m_bSplitMoveEvents && (action == MotionEvent.ACTION_UP)) {
            OnSimplePointerEvent(m_pIWidget, event.getEventTime(),
                                 (int) event.getX(), (int) event.getY(),
                                 (int) event.getRawX(), (int) event.getRawY(),
                                 3, 0);
            return OnSimplePointerEvent(m_pIWidget, event.getEventTime(),
                                        (int) event.getX(), (int) event.getY(),
                                        (int) event.getRawX(), (int) event.getRawY(),
                                        1, 0);
        }

        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_MOVE) || (action == MotionEvent.ACTION_CANCEL)) {
            int ci = 0;
            ci = (action == MotionEvent.ACTION_DOWN) ? -1 : ci;
            ci = (action == MotionEvent.ACTION_CANCEL) ? 2 : ci;
            ci = (action == MotionEvent.ACTION_UP) ? 1 : ci;
            return OnSimplePointerEvent(m_pIWidget, event.getEventTime(),
                                      (int) event.getX(), (int) event.getY(),
                                      (int) event.getRawX(), (int) event.getRawY(),
                                      ci, 0);
        }
        return false;
    }

    public static void TextToClipboard(Context ctx, String txt) {
        ClipboardManager cbm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the text is silently dropped.
        if (cbm == null)
            return;
        ClipData clip = ClipData.newPlainText("text", txt);
        cbm.setPrimaryClip(clip);
    }

    /**
     * Returns an empty string, not null, when there is no clipboard service, no clip or no first
     * item. Only the first item is read, and coerceToText turns a non-text item into text.
     */
    public static String TextFromClipboard(Context ctx)
    {
        ClipboardManager cbm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cbm == null)
            return "";
        ClipData cd = cbm.getPrimaryClip();
        if (cd == null)
            return "";
        ClipData.Item ci = cd.getItemAt(0);
        if (ci == null)
            return "";
        return ci.coerceToText(ctx).toString();
    }


    /**
     * Every native method takes the widget handle first; after Destroy the Java paths above hold
     * back most calls that would pass a zero handle.
     */
    public native void OnClicked(long pIWidget);
    public native boolean OnKeyEvent(long pIWidget, boolean is_down, int key_code, String sas, boolean is_shift, boolean is_ctrl, boolean is_alt, boolean is_repeat);
    public native void OnFocusIn(long pIWidget);
    public native void OnFocusOut(long pIWidget);
    public native boolean OnPointerEvent(long pIWidget, long event_time, int action_index,
                                         int raw_x_offset, int raw_y_offset,
                                         int x0, int y0, int id0,
                                         int x1, int y1, int id1,
                                         int x2, int y2, int id2,
                                         int x3, int y3, int id3,
                                         int x4, int y4, int id4,
                                         int pc, int action_code, int flags);
    public native void OnClose(long pIWidget);
    public native void DoDraw(long pIWidget);
    public native boolean OnSimplePointerEvent(long pIWidget, long event_time, int xpos, int ypos, int xrpos, int yrpos, int action_code, int flags);
    public native String IMMGetTextBeforeCursor(long pIWidget, int length);
    public native String IMMGetTextAfterCursor(long pIWidget, int length);
    public native void IMMReplaceText(long pIWidget, String nt, int start, int end, int mcp);
    public native int IMMGetCursorPos(long pIWidget);
    public native int IMMCalcCodePointBeforePos(long pIWidget, int cp, int cpoffs);
    public native int IMMCalcCodePointAfterPos(long pIWidget, int cp, int cpoffs);
    public native void IMMDeleteSurroundingText(long pIWidget, int bc, int ac);
    public native long IMMGetSelection(long pIWidget);
    public native String IMMGetSelectionText(long pIWidget);
    public native void IMMSetSelection(long pIWidget, int start, int end);
    public native void IMMStartSelectionUpdates(long pIWidget, boolean call_us);
    public native void IMMStopSelectionUpdates(long pIWidget);
    public native void IMMLog(long pIWidget, String s);

    /**
     * Read in the focus listener on each focus gain.
     */
    public boolean m_bShowKBOnFocus = false;
    public boolean m_bHideKBOnLostFocus = false;        // kb only shows/hide when edit control gets/loses focus
    int m_nNumMode = 0; // 0 is not numeric, 1 int, 2 float
    int m_nPWMode = 0; // 0 is not pw, 1 is pw
    /**
     * Set through SetWantDetailedMouseMoves; when true, moves also send intermediate samples and
     * an up is preceded by a code 3 event.
     */
    boolean m_bSplitMoveEvents = false;
    private boolean m_bMultiTouchEvents = false;
    protected int m_nFontSize = 14;
    protected String m_strFontName = "sans-serif";
    protected boolean m_bFontBold = false;
    /**
     * Zero after Destroy, which the input connection methods check before calling native code.
     */
    long m_pIWidget;
    View m_Outer;
    WidgetContainer m_objOwner;
    protected TextPaint m_Paint;
    protected Canvas m_Canvas;
    /**
     * The composing region in UTF-16 offsets into the native text, with -1 for no region.
     */
    int m_nCompRgnS = -1;
    int m_nCompRgnE = -1;
    /**
     * -1 means no active input session, 0 means connected with no batch open, and a positive value
     * is the batch nesting depth.
     */
    int m_nBatch = -1;
}
