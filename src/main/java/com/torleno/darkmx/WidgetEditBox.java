package com.torleno.darkmx;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

/**
 * EditText wrapped in a HorizontalScrollView; the scroller, not the edit text, is the container's
 * child, so sizing, visibility and parent queries go through the outer_* methods.
 */
public class WidgetEditBox extends EditText
{
  WidgetBase m_Widget;                                    // Points to base widget for this editbox
  HorizontalScrollView m_sv;                              // Parent contains scroller view to allow scrolling of edit box text

  // Pass-through accessors for outer layout to allow obscuring of extra scroller levels
  public void outer_layout(int l, int t, int r, int b) { m_sv.layout(l, t, r, b);}
  public void outer_measure(int iSpecWidth, int iSpecHeight) { m_sv.measure(iSpecWidth, iSpecHeight); }
  public int outer_getMeasuredWidth() { return m_sv.getMeasuredWidth(); }
  public int outer_getMeasuredHeight() { return m_sv.getMeasuredHeight(); }
  public void outer_setVisibility(int vv) { m_sv.setVisibility(vv); }
  public int outer_getVisibility() { return m_sv.getVisibility(); }
  public void outer_invalidate() { m_sv.invalidate(); }
  public ViewParent outer_getParent() { return m_sv.getParent(); }

  // Constructor of WidgetEditBox(parent, ID) gives us a construct-in-place WidgetEditBox object to manipulate
  public WidgetEditBox(WidgetContainer parent, long ID)
  {
    super(parent.GetContext());

    setSingleLine(true);
    setHorizontallyScrolling(true);
    setInputType(InputType.TYPE_CLASS_TEXT);

    m_sv = new HorizontalScrollView(parent.GetContext());   // Allocate scroller to handle scrolling of editbox text
    // Stretches short text to the scroller's full width.
    m_sv.setFillViewport(true);
    m_sv.addView(this);

    // The base widget gets m_sv as the view placed in the layout.
    m_Widget = new WidgetBase(this, ID, parent, m_sv);      // and construct base widget here, as far as layout parent goes, it is the scroller
    m_Widget.m_bHideKBOnLostFocus = true;
  }

  // Free this widget object
  public void Destroy()
  {
    m_Widget.Destroy();

    // Expects the edit text still inside its scroller and the scroller still in a parent; the edit
    // text is removed first, then the scroller.
    ViewGroup vg = (ViewGroup)getParent();
    ViewGroup vgOuter = (ViewGroup)vg.getParent();
    vg.removeView(this);                                    // Remove edittext from scrollview
    vgOuter.removeView(vg);                                 // Remove scrollview from native layout itself
  }

  // Set the font on the base widget and the edit text
  public void SetFont(String szFontName, int iPixelHeight, boolean bBold)
  {
    m_Widget.SetFont(szFontName, iPixelHeight, bBold);
    setTypeface(Typeface.create(szFontName, bBold ? Typeface.BOLD : Typeface.NORMAL));
    // The value is taken as scaled pixels, so the font scale applies as with scaledDensity in
    // WidgetDrawing.
    setTextSize(iPixelHeight);
  }

  // Constrain editbox to specified maximum characters
  public void SetMaxChars(int iMaxChars)
  {
    // 0 clears every input filter, giving no length limit.
    if (iMaxChars == 0)
      setFilters(new InputFilter[]{});
    else
      setFilters(new InputFilter[] { new InputFilter.LengthFilter(iMaxChars)});
  }

  // Select a range of text via edit box focus (as described by start and end character offsets)
  public void SetSelection(int iStartPos, int iEndPos)
  {
    // A negative position stands for the end of text, so (0, -1) selects everything.
    setSelection(iStartPos < 0 ? length() : iStartPos, iEndPos < 0 ? length() : iEndPos);
  }

  // Accessor for current text
  CharSequence getTextInner()
  {
    return getText().toString();
  }

  // Get current text selection range (high word = end position, low word = start position)
  public long GetSelection()
  {
    // With no selection the start is -1, which sign-extends over the end word, so the result is
    // -1.
    return ((long)getSelectionEnd() << 32) | getSelectionStart();
  }

  // Replace current selection with new text (overwrite selection/insertion)
  public void ReplaceSelection(CharSequence sSub)
  {
    int iStart = getSelectionStart();
    int iEnd = getSelectionEnd();

    if (iStart < 0 || iEnd < 0)
      return;

    // Selections can run backward; order them before replacing.
    if (iStart > iEnd)
    {
      int iT = iEnd;
      iEnd = iStart;
      iStart = iT;
    }

    Editable eb = getText();

    if (iStart > eb.length() || iEnd > eb.length())
      return;

    eb.replace(iStart, iEnd, sSub);
    // The cursor lands right after the inserted text.
    setSelection(iStart+sSub.length());
  }

  // Quick accelerator for file selection rename editbox operations (set focus on base name, preserve extension if possible)
  public void SelectFile()
  {
    Editable eb = getText();
    int iDX = eb.length();
    int i = 0;

    // Scans back over at most nine characters, so only extensions of up to eight characters count.
    // "movie.mkv" selects "movie"; "archive." or ".profile" select the whole name.
    while (iDX -- != 0 && i <= 8)
    {
      if (eb.charAt(iDX) == '.')
      {
        if (i == 0 || iDX == 0)                     // Reject a filename with a period at beginning or end of text
          break;

        SetSelection(0, iDX);                       // Otherwise let's select it

        return;
      }

      i ++;
    }

    SetSelection(0, -1);                            // If we got here no extension, just select entire string.
  }

  // Enable or disable the editbox
  public void SetEditable(int bEnabled)
  {
    setEnabled(bEnabled != 0);
  }

  // Switch the editbox to password input
  public void SetPWMode()
  {
    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  }

  // Return the base widget
  public WidgetBase GetWidgetBase()
  {
    return m_Widget;
  }
}
