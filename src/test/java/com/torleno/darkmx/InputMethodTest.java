/*
 * Tests the InputConnection a WidgetButton hands the input method once its widget base asks for a
 * keyboard. Connect launches the app, adds a button to the window's container, turns on the
 * keyboard in the given number and password modes, checks that the button takes focus and the soft
 * keyboard shows, and returns the connection while m_Info is filled in. The tests then edit
 * through the connection and through key events and read the text back; the second also follows
 * the composing region through deletions, batch-edit nesting, surrogate pairs and use after
 * Destroy.
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text from the input method into a natively drawn widget. */
@RunWith(RobolectricTestRunner.class)
public class InputMethodTest {
    WidgetButton m_Button;
    /**
     * Filled by onCreateInputConnection in Connect and read by the tests; a test that reconnects
     * overwrites it.
     */
    EditorInfo m_Info = new EditorInfo();

    InputConnection Connect(int num, int pw) {
        MainActivity a = Host.Start();
        m_Button = new WidgetButton(Host.Window(a).GetContainer(), 70);
        // The last two arguments set m_Info.inputType: (0, 0) yields TYPE_CLASS_TEXT, while (2, 1)
        // yields the number class with the decimal flag and password variation.
        m_Button.GetWidgetBase().SetNeedKB(true, true, num, pw);
        // Lets work queued by SetNeedKB run before focus and the keyboard are checked.
        Host.Idle(0);
        assertTrue(m_Button.onCheckIsTextEditor());
        assertTrue(m_Button.requestFocus());
        assertTrue(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        return m_Button.onCreateInputConnection(m_Info);
    }

    @Test
    public void inputMethodCommitsComposesDeletesAndReadsBack() {
        InputConnection ic = Connect(0, 0);
        assertEquals(0, m_Info.initialSelStart);
        assertEquals(InputType.TYPE_CLASS_TEXT, m_Info.inputType);
        assertTrue(ic.commitText("hello ", 1));
        assertTrue(ic.setComposingText("wor", 1));
        assertTrue(ic.setComposingText("world", 1));
        assertTrue(ic.finishComposingText());
        // "hello " committed plus "world" composed and then finished gives "hello world" with the
        // cursor at its end.
        assertEquals("hello world", ic.getTextBeforeCursor(50, 0).toString());
        // Deleting 6 characters before the cursor removes " world".
        assertTrue(ic.deleteSurroundingText(6, 0));
        assertEquals("hello", ic.getTextBeforeCursor(50, 0).toString());
        assertTrue(ic.setSelection(1, 3));
        assertEquals("el", ic.getSelectedText(0).toString());
        // With "el" selected in "hello", text after the cursor starts at the selection end 3,
        // giving "lo".
        assertEquals("lo", ic.getTextAfterCursor(50, 0).toString());
        // Keys edit the same text: a character replaces the selection, DEL deletes before.
        m_Button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        // Typing x over the selection gives "hxlo" with the cursor at 2; moving right puts it at
        // 3, so DEL then removes the 'l' at index 2.
        m_Button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        m_Button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("hxo", ic.getTextBeforeCursor(50, 0).toString() + ic.getTextAfterCursor(50, 0));
        // The exact report string must appear among the native logs after these edits.
        assertTrue(Host.Log().contains("IMMLog us,2,2"));
    }

    @Test
    public void composingRegionBatchesDestroyAndSurrogatesFollowTheirRules() {
        InputConnection ic = Connect(2, 1);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD, m_Info.inputType);
        WidgetBase wb = m_Button.GetWidgetBase();
        // Trace: on "0123456789" with the cursor at 4, deleting 2 before and 1 after removes
        // indices 2 to 4, leaving "0156789"; the region 7..9 lies wholly after the span and shifts
        // down by 3 to 4..6.
        ic.commitText("0123456789", 1);
        ic.setComposingRegion(7, 9);
        ic.setSelection(4, 4);
        ic.deleteSurroundingText(2, 1);
        assertEquals(4, wb.m_nCompRgnS);
        assertEquals(6, wb.m_nCompRgnE);
        // A region start inside the deleted span moves to the span's start.
        ic.setComposingRegion(2, 8);
        // With the cursor at 2, the span removed is indices 1 and 2; the end 8 shifts down by the
        // 2 deleted chars to 6, and the text is "06789".
        ic.deleteSurroundingText(1, 1);
        assertEquals(1, wb.m_nCompRgnS);
        assertEquals(6, wb.m_nCompRgnE);

        assertTrue(ic.beginBatchEdit());
        assertTrue(ic.beginBatchEdit());
        // Two begins give depth 2; the first end leaves one open and returns true, and ends at
        // depth 0 return false.
        assertTrue(ic.endBatchEdit());
        assertFalse(ic.endBatchEdit());
        assertFalse(ic.endBatchEdit());
        wb.ResetIMM();
        // After ResetIMM a new batch can't be begun on this connection.
        assertFalse(ic.beginBatchEdit());

        ic.setSelection(5, 5);
        ic.finishComposingText();
        ic.commitText("a\uD83D\uDE00", 1);
        // The committed text ends with a surrogate pair, one code point in two chars; deleting one
        // code point removes both chars, leaving "06789a".
        assertTrue(ic.deleteSurroundingTextInCodePoints(1, 0));
        assertEquals("06789a", ic.getTextBeforeCursor(50, 0).toString());

        // Taken before Destroy, so the connection outlives its widget; reads then return null and
        // edits return false, while finishComposingText still returns true.
        ic = m_Button.onCreateInputConnection(m_Info);
        m_Button.Destroy();
        assertNull(ic.getTextBeforeCursor(5, 0));
        assertFalse(ic.commitText("x", 1));
        assertFalse(ic.deleteSurroundingText(1, 1));
        assertTrue(ic.finishComposingText());
        assertFalse(ic.beginBatchEdit());
        assertFalse(ic.setSelection(0, 1));
        assertNull(ic.getSelectedText(0));
    }
}
