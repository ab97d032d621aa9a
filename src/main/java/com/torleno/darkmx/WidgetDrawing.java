package com.torleno.darkmx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Static helpers that measure and draw through a widget's paint and canvas. Each call sets the
 * paint style, color and size it needs before use rather than relying on earlier settings.
 */
public class WidgetDrawing
{
  /**
   * Greyed-out look for disabled bitmaps: each color channel becomes half of itself plus a fifth
   * of each other channel, and alpha is scaled to 0.6. Opaque pure red (255,0,0) becomes about
   * (128,51,51) at alpha 153.
   */
  static ColorMatrixColorFilter m_DisabledColorFilter = new ColorMatrixColorFilter(new float[] { 0.5f, 0.2f, 0.2f, 0.0f, 0.0f,
                                                                                                 0.2f, 0.5f, 0.2f, 0.0f, 0.0f,
                                                                                                 0.2f, 0.2f, 0.5f, 0.0f, 0.0f,
                                                                                                 0.0f, 0.0f, 0.0f, 0.6f, 0.0f });

  // Swap the red and blue channels of a color, keeping the alpha and green channels
  public static int FlipRGB(int rgb)
  {
    // The top byte passes through unchanged. Example: 0x80112233 gives 0x80332211.
    return ((rgb & ~0xffffff) | ((rgb & 0xff) << 16) | ((rgb & 0xff0000) >> 16) | (rgb & 0xff00));
  }

  // Measure the specified canvas text (current widget font), return high word = height in pixels, low word = width in pixels
  public static long MeasureText(WidgetBase wb, String szText)
  {
    TextPaint pt = wb.GetPaint();
    pt.setStyle(Paint.Style.FILL);
    pt.setTypeface(Typeface.create(wb.GetFontName(), wb.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL));
    pt.setTextSize(wb.GetFontSize() * wb.GetOuter().getResources().getDisplayMetrics().scaledDensity);

    Paint.FontMetrics pfm = pt.getFontMetrics();

    int iMaxWidth = 0, iHeight = 0;

    // We get called for possibly multiline text. Measure width/height of multiline text.
    String[] szLines = szText.split("\\r?\\n|\\r", -1);
    // Line height is rounded up: a metric height of 18.2 gives 19.
    int iLine = (int)(pfm.bottom - pfm.top + 0.99);

    for (String line : szLines)
    {
      iHeight += iLine;
      iMaxWidth = Math.max(iMaxWidth, (int)(pt.measureText(line) + 0.9));
    }

    if (iHeight < iLine)                              // Never report less than one line height
      iHeight = iLine;

    // Width is never negative, so widening it to long sets no bits in the height word. Unpack with
    // (int)result for width and result >> 32 for height.
    return ((long)iMaxWidth | ((long)iHeight<<32));
  }

  /**
   * Implemented in native code. DrawText reads the result as two ints: the high word is the x
   * offset of a second copy of the text, the low word the x offset of the first.
   */
  public static native long CalcASEScroll(int iWidth, int iParentWidth, int iStartX);

  // Measure the specified canvas text (current widget font), return text height in pixels (note: no width calc)
  public static int MeasureTextHeight(WidgetBase wb)
  {
    TextPaint pt = wb.GetPaint();
    pt.setStyle(Paint.Style.FILL);
    pt.setTypeface(Typeface.create(wb.GetFontName(), wb.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL));
    pt.setTextSize(wb.GetFontSize() * wb.GetOuter().getResources().getDisplayMetrics().scaledDensity);

    Paint.FontMetrics pfm = pt.getFontMetrics();

    return (int)(pfm.bottom - pfm.top + 0.99);
  }

  // Measure digit glyphs in the current widget font, return high word = offset from line top to glyph bottom, low word = glyph height in pixels
  public static long MeasureTextDetails(WidgetBase wb)
  {
    TextPaint pt = wb.GetPaint();
    pt.setStyle(Paint.Style.FILL);
    pt.setTypeface(Typeface.create(wb.GetFontName(), wb.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL));
    pt.setTextSize(wb.GetFontSize() * wb.GetOuter().getResources().getDisplayMetrics().scaledDensity);

    Rect rcText = new Rect();
    // The end index 10 limits the bounds to the ten digits; the trailing letters are not measured.
    pt.getTextBounds("0123456789AZ", 0, 10, rcText);

    Paint.FontMetrics pfm = pt.getFontMetrics();
    // FontMetrics.top is negative (above the baseline), so its rounded-up size is the distance
    // from line top to baseline. rcText is baseline-relative, so adding its bottom gives the glyph
    // bottom measured from the line top.
    int iGap = (int)(Math.abs(pfm.top) + 0.99);

    int iTop = iGap + rcText.bottom;
    int iHeight = rcText.bottom - rcText.top;

    return ((long)iHeight | ((long)iTop<<32));
  }

  // Draw the specified canvas text (current widget font)
  public static int DrawText(WidgetBase wb, String szText, int iSubX, int iSubY, int iWidth, int iHeight,
                              int i32Color, int iBKColor,
                              int iAlignment, boolean bEllipsize, boolean bEllipsizeMiddle, boolean bCenterY,
                              int iFixedWidth, boolean bScroll_ASE_Effect, int iStartingPXOffset, int iLinePXGap, int iLeftSidePXGap)
  {
    TextPaint pt = wb.GetPaint();
    // Any alpha bits in i32Color are overwritten; text is always drawn opaque.
    pt.setColor(0xFF000000 | i32Color);           // Set the text color, full alpha

    // Any other value is forced opaque, so a partly transparent background cannot be requested.
    if (iBKColor == 0xffffffff)                   // Usually 0xffffffff == transparent.
      iBKColor = 0;
    else
      iBKColor |= 0xFF000000;

    pt.bgColor = iBKColor;

    pt.setStyle(Paint.Style.FILL);
    pt.setTypeface(Typeface.create(wb.GetFontName(), wb.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL));
    pt.setTextSize(wb.GetFontSize() * wb.GetOuter().getResources().getDisplayMetrics().scaledDensity);

    Paint.FontMetrics pfm = pt.getFontMetrics();

    Canvas c = wb.GetCanvas();

    int iEllipsizeWidth, iCenterY, iMaxWidth = 0;
    boolean bTruncate = false;

    String[] szLines = szText.split("\\r?\\n|\\r", -1);               // Split text on newlines (required for multi-line output)
    int iLine = (int)(pfm.bottom - pfm.top + 0.99);

    // Example: two lines of height 20 in a 50-pixel box start 5 pixels down. Text taller than the
    // box starts at the top instead.
    if (bCenterY && szLines.length*iLine < iHeight)                   // Center vertically if requested and the text fits
      iCenterY = iSubY + ((iHeight - szLines.length*iLine)/2);
    else
      iCenterY = iSubY;

    for (String sLine : szLines)
    {
      int iSubTextWidth = (int)(pt.measureText(sLine) + 0.99);        // Width in pixels of this subtext string, after setting text
      iMaxWidth = Math.max(iMaxWidth, iSubTextWidth);

      // Negative alignment leaves the line at the left, 0 centers it, positive pushes it right.
      // For a 100-pixel box and a 60-pixel line the shift is 20 or 40; iWidth shrinks by the same
      // amount so the right edge stays put.
      if (iWidth > iSubTextWidth && iAlignment >= 0)
      {
        int iAlignAdj = iWidth - iSubTextWidth;

        if (iAlignment == 0)
          iAlignAdj = iAlignAdj / 2;

        iSubX += iAlignAdj;
        iWidth -= iAlignAdj;
      }

      // A non-zero fixed width replaces the box width for ellipsizing and, from the second line
      // on, as the box width itself.
      if (iFixedWidth != 0)
        iEllipsizeWidth = iFixedWidth;
      else
        iEllipsizeWidth = iWidth;

      int iASEScrollX = 0, iScrollX = 0;

      // Without either ellipsize flag an overlong line is kept whole and clipped by the else
      // branch below.
      if (iEllipsizeWidth < iSubTextWidth && (bEllipsize || bEllipsizeMiddle))    // Ellipsize string as required
      {
        bTruncate = true;

        if (bScroll_ASE_Effect)                                                   // Scroll effect
        {
          // Scrolled text is drawn whole and shifted rather than shortened.
          long lScrollBack = CalcASEScroll(iEllipsizeWidth, iHeight, iSubTextWidth);

          iASEScrollX = (int)((lScrollBack >> 32) & 0xffffffffL);                 // Get right side text scroll X
          iScrollX = (int)lScrollBack;                                            // Get left side text scroll X
        }
        else
          sLine = (String)TextUtils.ellipsize(sLine, pt, iEllipsizeWidth, bEllipsizeMiddle ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
      }

      // The unclipped path needs a full line height, no fixed width differing from the box width,
      // no scroll-truncated line, and a line that either fits or was ellipsized.
      if (iHeight >= iLine && iWidth == iEllipsizeWidth && ((!bScroll_ASE_Effect) || (bScroll_ASE_Effect && (!bTruncate))) && (iEllipsizeWidth >= iSubTextWidth || bEllipsize || bEllipsizeMiddle))
      {
        // The y argument is the baseline; subtracting the negative top puts the line's top at
        // iCenterY.
        c.drawText(sLine, iSubX, iCenterY - pfm.top, pt);           // Draw text without special border...
      }
      else
      {
        Rect rcClip = new Rect(iSubX, iCenterY, iSubX + iWidth, iCenterY + iHeight);   // Otherwise, clip text writing to ensure we don't overflow the allocated space...

        // save/restore keeps this clip from limiting later drawing on the canvas.
        c.save();
        c.clipRect(rcClip);
        c.drawText(sLine, iScrollX + iSubX, iCenterY - pfm.top, pt);

        // The second copy is drawn only when its offset is non-zero.
        if (iASEScrollX != 0)
          c.drawText(sLine, iASEScrollX + iSubX, iCenterY - pfm.top, pt);

        c.restore();
      }

      iCenterY += iLine;                                            // Multi-line support. Go to next line here (if any)
      iWidth = iEllipsizeWidth;
    }

    // A negative result tells the caller at least one line was shortened or scrolled; its
    // magnitude is the widest line measured before shortening.
    if (bTruncate)
      return -iMaxWidth;
    else
      return iMaxWidth;
  }

  // Draw the specified canvas text (custom font/font size)
  public static int DrawTextWithFont(WidgetBase wb, String szText, int iSubX, int iSubY, int iWidth, int iHeight,
                                    int i32Color, int iBKColor,
                                    String strFontName, int iFontSize,
                                    int iAlignment, boolean bEllipsize, boolean bEllipsizeMiddle, boolean bCenterY,
                                    int iFixedWidth, boolean bScroll_ASE_Effect, int iStartingPXOffset, int iLinePXGap, int iLeftSidePXGap)
  {
    // Same line handling as DrawText, with a caller-given font and size mode: iFontSize of 0 or
    // more is a scaled text size, -1 or -2 fits the line box to iHeight, anything lower fits the
    // digit glyphs to iHeight.
    TextPaint pt = wb.GetPaint();                       // Get paint style specifier to define text style and color
    pt.setColor(0xFF000000 | i32Color);                   // Set the text color, full alpha

    if (iBKColor == 0xffffffff)                         // Usually 0xffffffff == transparent. Imagine that.
      iBKColor = 0;
    else
      iBKColor |= 0xFF000000;

    pt.bgColor = iBKColor;

    pt.setStyle(Paint.Style.FILL);
    pt.setTypeface(Typeface.create(strFontName, Typeface.NORMAL));

    float useSize;
    boolean bCalcedFontSize = false;
    Paint.FontMetrics pfm;

    float densityMultiplier = wb.m_Outer.getContext().getResources().getDisplayMetrics().density;

    if (iFontSize>=0)
    {
      pt.setTextSize(iFontSize * wb.GetOuter().getResources().getDisplayMetrics().scaledDensity);
      useSize = 0;
    }
    else if (iFontSize >= -2)
    {
      // Example: for iHeight 20, a top of -18.5 and bottom of 4.7 give a 23.2 line, so the
      // baseline lands 16.9 below iSubY and the line box is centered on the 20-pixel band.
      useSize = iHeight;                                  // and set auto size
      pt.setTextSize(useSize);

      bCalcedFontSize = true;
      pfm = pt.getFontMetrics();
      float realHeight = pfm.bottom - pfm.top;

      useSize = (float)(-pfm.top - ((realHeight-iHeight)/2.0));
    }
    else
    {
      // Size starts at the box height and is scaled by how far the digit height falls short: a
      // 20-pixel box with 14-pixel digits gives 20*20/14 = 28 in integer math.
      pt.setTextSize(iHeight);
      bCalcedFontSize = true;

      Rect rcText = new Rect();
      pt.getTextBounds("0123456789AZ", 0, 10, rcText);
      int iWrongHeight = rcText.bottom-rcText.top;

      if (iWrongHeight < iHeight)
      {
        pt.setTextSize(iHeight * iHeight / iWrongHeight);                 // Expand font height to match target rectangle height (auto size)
        pt.getTextBounds("0123456789AZ", 0, 10, rcText);
      }

      // The baseline sits one digit-top below iSubY, so digit tops align with the box top.
      useSize = -rcText.top;
    }

    // Metrics are read again because the text size may have changed above.
    pfm = pt.getFontMetrics();

    Canvas c = wb.GetCanvas();

    String[] szLines = szText.split("\\r?\\n|\\r", -1);               // Split text on newlines (required for multi-line output)
    int iLine = (int)(pfm.bottom - pfm.top + 0.99);

    if (bCenterY && szLines.length*iLine < iHeight)                   // Center vertically if requested and the text fits
      iSubY += ((iHeight - szLines.length*iLine)/2);

    // With an explicit size the line top sits at iSubY, as in DrawText.
    if (!bCalcedFontSize)
      useSize = -pfm.top;

    int iMaxWidth = 0, iEllipsizeWidth, iSubTextWidth;
    boolean bTruncate = false;

    for (String sLine : szLines)
    {
      iSubTextWidth = (int)(pt.measureText(sLine) + 0.99);   // Width in pixels of this subtext string, after setting text
      iMaxWidth = Math.max(iMaxWidth, iSubTextWidth);        // Accumulate the longest width of any of our subtext lines

      if (iWidth > iSubTextWidth && iAlignment >= 0)
      {
        int iAlignAdj = iWidth - iSubTextWidth;

        if (iAlignment == 0)
          iAlignAdj = iAlignAdj / 2;

        iSubX += iAlignAdj;
        iWidth -= iAlignAdj;
      }

      if (iFixedWidth != 0)
        iEllipsizeWidth = iFixedWidth;
      else
        iEllipsizeWidth = iWidth;

      int iASEScrollX = 0, iScrollX = 0;

      if (iEllipsizeWidth < iSubTextWidth && (bEllipsize || bEllipsizeMiddle))    // Check if text does not fit the box (firm up width and ellipsize) and is allowed to be...
      {
        bTruncate = true;

        if (bScroll_ASE_Effect)             // Scroll Effect
        {
          long lScrollBack = CalcASEScroll(iEllipsizeWidth, iHeight, iSubTextWidth);

          iASEScrollX = (int)((lScrollBack >> 32) & 0xffffffffL);                 // Get right side text scroll X
          iScrollX = (int)lScrollBack;                                            // Get left side text scroll X
        }
        else
          sLine = (String)TextUtils.ellipsize(sLine, pt, iEllipsizeWidth, bEllipsizeMiddle ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
      }

      if (iHeight >= iLine && iWidth == iEllipsizeWidth && ((!bScroll_ASE_Effect) || (bScroll_ASE_Effect && (!bTruncate))) && (iEllipsizeWidth >= iSubTextWidth || bEllipsize || bEllipsizeMiddle))
      {
        c.drawText(sLine, iSubX, iSubY + useSize, pt);                              // Draw text without special border...
      }
      else
      {
        Rect rcClip = new Rect(iSubX, iSubY, iSubX + iWidth, iSubY + iHeight);      // Otherwise, clip text writing to ensure we don't overflow the allocated space...

        c.save();
        c.clipRect(rcClip);
        c.drawText(sLine, iScrollX + iSubX, iSubY + useSize, pt);

        if (iASEScrollX != 0)
          c.drawText(sLine, iASEScrollX + iSubX, iSubY + useSize, pt);

        c.restore();
      }

      iSubY += iLine;                                            // Multi-line support. Go to next line here (if any)
      iWidth = iEllipsizeWidth;
    }

    if (bTruncate)
      return -iMaxWidth;
    else
      return iMaxWidth;
  }

  // Fill color rectangle
  public static void FillColorRect(WidgetBase wb, int iX, int iY, int iWidth, int iHeight, int iColor)
  {
    TextPaint pt = wb.GetPaint();
    // Values 0 to 0xFFFFFF are plain RGB and made opaque, so 0 gives opaque black. Values with
    // alpha bits are used as ARGB; 0x80FF0000 stays half-transparent red.
    pt.setColor(iColor < 0x1000000 && iColor >= 0 ? (0xff000000 | iColor) : iColor);           // Set full alpha if we have simple RGB color
    pt.setStyle(Paint.Style.FILL);
    pt.setStrokeWidth(0);

    Canvas c = wb.GetCanvas();
    c.drawRect(iX, iY, iX + iWidth, iY + iHeight, pt);
  }

  // Draw line at specified colors & weight
  public static void DrawLine(WidgetBase wb, int iStartX, int iStartY, int iStopX, int iStopY, double dWidth, int iColor)
  {
    TextPaint pt = wb.GetPaint();
    pt.setColor(0xff000000 | iColor);
    pt.setStyle(Paint.Style.STROKE);
    pt.setStrokeWidth((float)dWidth);

    Canvas c = wb.GetCanvas();
    c.drawLine(iStartX, iStartY, iStopX, iStopY, pt);
  }

  // Draw multiple line connected path with specified vertex set, weight, and color
  public static void DrawPath(WidgetBase wb, int[] vertices, double dWidth, int iColor)
  {
    TextPaint pt = wb.GetPaint();
    // Any alpha in iColor is discarded.
    pt.setColor(0xff000000 | iColor);
    pt.setStyle(Paint.Style.STROKE);
    pt.setStrokeWidth((float)dWidth);

    Canvas c = wb.GetCanvas();

    Path p = new Path();

    int iVC = 0;

    // vertices holds x,y pairs; iVC advances twice per pass, once in the test and once in the
    // body. An odd trailing value is ignored and fewer than two values draw nothing.
    while (iVC++ + 1 < vertices.length)
    {
      if (p.isEmpty())
        p.moveTo(vertices[iVC-1], vertices[iVC++]);
      else
        p.lineTo(vertices[iVC-1], vertices[iVC++]);
    }

    c.drawPath(p, pt);
  }

  // Draw 1 point at specified colors
  public static void DrawColorPointA(WidgetBase wb, int iX, int iY, int iColor)
  {
    TextPaint pt = wb.GetPaint();
    // A plain 0x00RRGGBB value therefore draws fully transparent; callers must supply the alpha.
    pt.setColor(iColor);            // N.B. alpha channel not set!
    pt.setStyle(Paint.Style.FILL);
    pt.setStrokeWidth(1);

    Canvas c = wb.GetCanvas();
    c.drawPoint(iX, iY, pt);
  }

  // Frame colored rectangle
  public static void FrameColorRect(WidgetBase wb, int iX, int iY, int iWidth, int iHeight, int iBorderColor)
  {
    TextPaint pt = wb.GetPaint();
    pt.setColor(0xff000000 | iBorderColor);
    pt.setStyle(Paint.Style.STROKE);
    pt.setStrokeWidth(0);

    Canvas c = wb.GetCanvas();
    // The outline is inset one pixel on each side: x 0 with width 10 strokes from 1 to 9. Stroke
    // width 0 draws a one-pixel hairline.
    c.drawRect(iX+1, iY+1, iX + iWidth-1, iY + iHeight-1, pt);
  }

  // Frame colored circle
  public static void FrameColorCircle(WidgetBase wb, int iX, int iY, int iWidth, int iHeight, int iLineW, int iHBGColor)
  {
    TextPaint pt = wb.GetPaint();
    pt.setColor(0xff000000 | iHBGColor);
    pt.setStyle(Paint.Style.STROKE);
    // A width of 1 maps to the hairline stroke.
    pt.setStrokeWidth(iLineW == 1 ? 0 : iLineW);

    Canvas c = wb.GetCanvas();
    // The radius comes from iWidth only; a non-square box still gives a circle of diameter iWidth,
    // centered in the box.
    c.drawCircle(iX+iWidth/2.0f, iY+iHeight/2.0f, iWidth/2.0f, pt);
  }

  // Fill colored circle
  public static void FillColorCircle(WidgetBase wb, int iX, int iY, int iWidth, int iHeight, int iBGColor)
  {
    TextPaint pt = wb.GetPaint();
    pt.setColor(0xff000000 | iBGColor);
    pt.setStyle(Paint.Style.FILL);
    pt.setStrokeWidth(0);

    Canvas c = wb.GetCanvas();
    c.drawCircle(iX+iWidth/2.0f, iY+iHeight/2.0f, iWidth/2.0f, pt);
  }

  // Build a bitmap from raw pixel data, returning bitmap object
  public static Bitmap BuildBitmap(int[] pixels, int iWidth, int iHeight)
  {
    // pixels must hold at least iWidth*iHeight ARGB values in row order; createBitmap throws
    // otherwise.
    Bitmap bmp = Bitmap.createBitmap(pixels, iWidth, iHeight, Bitmap.Config.ARGB_8888);
    // DENSITY_NONE keeps the canvas from rescaling the bitmap for screen density.
    bmp.setDensity(Bitmap.DENSITY_NONE);

    return bmp;
  }

  // Resize previously generated bitmap to new size
  public static Bitmap ResizeBitmap(Bitmap bmpIn, int iWidth, int iHeight)
  {
    // filter false scales by nearest neighbour. When the size is unchanged createScaledBitmap can
    // return bmpIn itself, which then also gets its density changed.
    Bitmap bmp = Bitmap.createScaledBitmap(bmpIn, iWidth, iHeight, false);
    bmp.setDensity(Bitmap.DENSITY_NONE);

    return bmp;
  }

  // Draw previously generated bitmap at upper left coord
  public static void DrawBitmap(WidgetBase wb, Bitmap bmp, int iX, int iY)
  {
    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setFilterBitmap(true);
    p.setDither(true);

    Canvas c = wb.GetCanvas();
    c.drawBitmap(bmp, iX, iY, p);
  }

  // Draw previously generated bitmap as a disabled bitmap (colorfilter)
  public static void DrawDisabledBitmap(WidgetBase wb, Bitmap bmp, int iX, int iY)
  {
    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setFilterBitmap(true);
    p.setDither(true);
    p.setColorFilter(m_DisabledColorFilter);

    Canvas c = wb.GetCanvas();
    c.drawBitmap(bmp, iX, iY, p);
  }

  // Return SpannableString object with color/style span formatting and attached to the specified block of text
  public static Spannable BuildSpannable(CharSequence szText, int[] dwSpanSet)
  {
    SpannableString ss = new SpannableString(szText);

    int iSC = 0;

    while (iSC < dwSpanSet.length)
    {
      // dwSpanSet is a flat list of 4-int records; a length not a multiple of 4 throws
      // ArrayIndexOutOfBoundsException. Attributes other than 2 to 5 are read and skipped.
      int iAttrib = dwSpanSet[iSC++];                         // Each span entry: attribute, value, start position, end position
      int iValue = dwSpanSet[iSC++];
      int iPosS = dwSpanSet[iSC++];
      int iPosE = dwSpanSet[iSC++];

      // FlipRGB moves the low byte into red: a value of 0x0000FF colors text red. Alpha is always
      // forced opaque.
      if (iAttrib == 2)                                       // Color appearing in format '0x00RRGGBB'
        ss.setSpan(new ForegroundColorSpan(FlipRGB(iValue) | 0xFF000000), iPosS, iPosE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (iAttrib == 3)                                       // BK color also appearing as '0x00RRGGBB'
      {                                                       // However, we wildcard colorspan special indicator '0xffffffff' to indicate transparent
        if (iValue == 0xffffffff)
          iValue = 0;
        else
          iValue = FlipRGB(iValue) | 0xFF000000;

        ss.setSpan(new BackgroundColorSpan(iValue), iPosS, iPosE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      if (iAttrib == 4)
      {
        // A zero value adds no span; it cannot switch off bold set by an earlier record.
        if (iValue != 0)                                      // Turn on bold text support
          ss.setSpan(new StyleSpan(Typeface.BOLD), iPosS, iPosE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      if (iAttrib == 5)
      {
        if (iValue != 0)                                      // Turn on underline text support
          ss.setSpan(new UnderlineSpan(), iPosS, iPosE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    return ss;
  }

  // Return SpannableString object that contains the specified text range, and the specified color / background span formatting around it
  public static Spannable SelectInSpannable(SpannableString ss, int iStartPos, int iEndPos, int iColor, int iBColor)
  {
    // The result is a new copy; ss itself is not changed.
    Spannable ssNew = new SpannableString(ss);

    int iLength = ssNew.length();

    // Out-of-range positions clamp to the end, not the start: with length 10, start -1 and end 4
    // give start 10, and after the swap the span covers 4 to 10.
    if (iStartPos > iLength || iStartPos < 0)
      iStartPos = iLength;

    if (iEndPos > iLength || iEndPos < 0)
      iEndPos = iLength;

    if (iStartPos != iEndPos)
    {
      if (iStartPos > iEndPos)
      {
        int iOld = iStartPos;
        iStartPos = iEndPos;
        iEndPos = iOld;
      }

      // -1 means no color; since 0xffffffff equals -1, that value also skips the span.
      if (iColor != -1)                                       // If color supplied for span, use it here
        ssNew.setSpan(new ForegroundColorSpan(FlipRGB(iColor) | 0xFF000000), iStartPos, iEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (iBColor != -1)                                      // Same for highlight bkgnd...
        ssNew.setSpan(new BackgroundColorSpan(FlipRGB(iBColor) | 0xFF000000), iStartPos, iEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    return ssNew;
  }

  // Return StaticLayout object generated from incoming spannable (formatted/styled string)
  public static StaticLayout BuildLayout(WidgetBase wb, Spannable sp, int iWidth, boolean bScrollBehavior, boolean bCenterText,
                                        int iAlignment)
  {
    TextPaint pt = wb.GetPaint();
    pt.setStyle(Paint.Style.FILL);                      // Set startup paint style specifiers for rendering text
    pt.setTypeface(Typeface.create(wb.GetFontName(), wb.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL));
    pt.setTextSize(wb.GetFontSize() * wb.GetOuter().getResources().getDisplayMetrics().scaledDensity);

    StaticLayout.Builder lb;

    // A negative width means unbounded: a 100000-pixel line limit, one line, left-to-right
    // direction.
    lb = StaticLayout.Builder.obtain(sp, 0, sp.length(), pt, iWidth < 0 ? 100000 : iWidth);

    // Either flag limits the layout to one line with an ellipsis, in the middle when bCenterText
    // is set, otherwise at the end.
    if (bScrollBehavior || bCenterText)
    {
      lb.setEllipsize(bCenterText ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
      lb.setMaxLines(1);
    }

    // Negative alignment keeps the builder default; 0 centers, 1 or more aligns opposite.
    if (iAlignment >= 0)
      lb.setAlignment(iAlignment >= 1 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER);

    if (iWidth < 0)
    {
      lb.setMaxLines(1);
      lb.setTextDirection(TextDirectionHeuristics.LTR);
    }

    return lb.build();
  }

  // Output a previously generated StaticLayout using the supplied extra layout info for rect sizes, vertical clipping, etc
  public static void DrawLayout(WidgetBase wb, Layout lt, int iX, int iY, int iWidth, int iHeight, boolean bHideVerticalOverflow, int iHOffsetDelta,
                                 int iColor, int iBKColor)
  {
    TextPaint pt = wb.GetPaint();                               // Get paint style specifier to define text style and color
    pt.setColor(0xFF000000 | iColor);                           // Set the text color, full alpha

    if (iBKColor == 0xffffffff)                                 // Usually 0xffffffff == transparent. Imagine that.
      iBKColor = 0;
    else
      iBKColor |= 0xFF000000;

    pt.bgColor = iBKColor;

    pt.setStyle(Paint.Style.FILL);
    pt.setTypeface(Typeface.create(wb.GetFontName(), wb.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL));
    pt.setTextSize(wb.GetFontSize() * wb.GetOuter().getResources().getDisplayMetrics().scaledDensity);

    Canvas c = wb.GetCanvas();

    // save/restore limits translation and clip to this call.
    c.save();

    if (bHideVerticalOverflow)
    {
      // Both branches translate alike; only the clip differs. The clip is shifted back by
      // iHOffsetDelta, so on screen it stays at iX..iX+iWidth while the text moves underneath.
      c.translate(iHOffsetDelta + iX, iY);
      Rect rcClip = new Rect(-iHOffsetDelta, 0, iWidth-iHOffsetDelta, iHeight);

      c.clipRect(rcClip);
    }
    else
      c.translate(iHOffsetDelta + iX, iY);

    lt.draw(c);
    c.restore();
  }

  // Return offset into text for specified x/y screen coordinate
  public static int GetLayoutOffset(Layout lt, int iX, int iY)
  {
    // Coordinates are in layout space, without the translation DrawLayout applies.
    int iLine = lt.getLineForVertical(iY);
    return lt.getOffsetForHorizontal(iLine, iX);
  }

  // Return top y screen coordinate of a specified offset (into managed text section)
  public static int GetLayoutCharTop(Layout lt, int iOffset)
  {
    return lt.getLineTop(lt.getLineForOffset(iOffset));
  }

  // Return bottom y screen coordinate of a specified offset (into managed text section)
  public static int GetLayoutCharBottom(Layout lt, int iOffset)
  {
    return lt.getLineBottom(lt.getLineForOffset(iOffset));
  }

  // Return x screen coordinate of a specified offset (into managed text section). This should be placement of the cursor
  public static int GetLayoutCharHoriz(Layout lt, int iOffset)
  {
    return (int)lt.getPrimaryHorizontal(iOffset);
  }

  // Return the text offset one character to the left of the specified offset
  public static int GetLayoutCharLeft(Layout lt, int iOffset)
  {
    // Left and right are visual, so in right-to-left text the left neighbour has a higher offset.
    return lt.getOffsetToLeftOf(iOffset);
  }

  // Return the text offset one character to the right of the specified offset
  public static int GetLayoutCharRight(Layout lt, int iOffset)
  {
    return lt.getOffsetToRightOf(iOffset);
  }
}
