/*
 * A focusable view whose drawing, font and text input are all handled by its WidgetBase. onDraw
 * forwards the canvas, and because the view reports itself as a text editor, the input method
 * connects through the WidgetBase's input connection.
 */
package com.torleno.darkmx;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class WidgetButton extends View {

    WidgetBase m_Widget;
    public WidgetButton(WidgetContainer c, long pIWidget) {
        super(c.GetContext());
        m_Widget = new WidgetBase(this,pIWidget,c);
        m_Widget.m_Paint = new TextPaint();
        // Focusable in touch mode as well, so touching the view can give it focus, which text
        // input needs.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
    public void Destroy() {
        m_Widget.Destroy();
        ((ViewGroup)getParent()).removeView(this);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        m_Widget.OnDraw(canvas);
    }
    public void SetFont(String sFontName, int fs, boolean bBold) {
        m_Widget.SetFont(sFontName,fs,bBold);
    }
    @Override
    public boolean onCheckIsTextEditor() {
        // The native core draws the text that the input method edits here.
        return true;
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return m_Widget.GetInputConnection(outAttrs);
    }
    public WidgetBase GetWidgetBase() {return m_Widget;}
}
