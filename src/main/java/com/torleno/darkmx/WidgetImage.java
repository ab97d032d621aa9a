package com.torleno.darkmx;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

public class WidgetImage extends View
{
  WidgetBase m_Widget;

  @Override
  public boolean onCheckIsTextEditor()
  {
    // Tells the input method this view never takes text entry.
    return false;
  }

  // Constructor of WidgetImage(parent, ID) gives us a construct-in-place WidgetImage object to manipulate
  public WidgetImage(WidgetContainer parent, long ID)
  {
    super(parent.GetContext());

    m_Widget = new WidgetBase(this, ID, parent);
    // Gives this widget its own paint object.
    m_Widget.m_Paint = new TextPaint();
  }

  // Free this widget object
  public void Destroy()
  {
    m_Widget.Destroy();
    // The view must still have a parent here.
    ((ViewGroup)getParent()).removeView(this);
  }

  // Return the base widget
  public WidgetBase GetWidgetBase()
  {
    return m_Widget;
  }

  // Drawing is handled by the base widget
  @Override
  protected void onDraw(Canvas c)
  {
    m_Widget.OnDraw(c);
  }

  // Set the font on the base widget
  public void SetFont(String strFontName, int iPixelHeight, boolean bBold)
  {
    m_Widget.SetFont(strFontName, iPixelHeight, bBold);
  }
}
