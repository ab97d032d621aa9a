/*
 * Checks the widget and drawing helpers from a running app under Robolectric's native graphics, so
 * text is measured and bitmaps are painted for real. One test drives an edit box through its
 * calls; the others take the start window's WidgetBase, point its m_Canvas either at a
 * Host.Recorder that logs text draws or at a Canvas over a bitmap, and read back the recorded
 * lines or the pixels. The results for text, shapes, bitmaps and rich text layouts are checked
 * through their packed or returned values and through pixel colours.
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The edit box, the clipboard, text and shapes, bitmaps and rich text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    @Test
    public void editBoxFollowsItsCalls() {
        MainActivity a = Host.Start();
        WidgetWindow w = Host.Window(a);
        // A new edit box created in the start window's container is attached and laid out by the
        // next idle.
        WidgetEditBox e = new WidgetEditBox(w.GetContainer(), 80);
        Host.Idle(0);
        assertEquals(w, e.outer_getParent());
        // The box's parent is the window, and its outer measured height matches its own height.
        assertEquals(e.outer_getMeasuredHeight(), e.getHeight());
        e.SetFont("serif", 20, true);
        // The font size is given in scaled pixels, so 20 becomes 20 times scaledDensity.
        assertEquals(20 * a.getResources().getDisplayMetrics().scaledDensity, e.getTextSize(), 0.01);
        assertTrue(e.getTypeface().isBold());
        e.SetMaxChars(3);
        e.setText("abcdef");
        // A limit of 3 cuts "abcdef" to "abc"; 0 lifts the limit for the next steps.
        assertEquals("abc", e.getText().toString());
        e.SetMaxChars(0);
        e.setText("movie.mkv");
        e.SelectFile();
        // The packed selection has 5 in the high word and 0 in the low word, covering "movie", the
        // name before the extension.
        assertEquals(5L << 32, e.GetSelection());
        e.SetSelection(4, 1);
        e.ReplaceSelection("X");
        // SetSelection(4, 1) marks characters 1 to 4, "ovi", which "X" replaces to give "mXe.mkv".
        assertEquals("mXe.mkv", e.getText().toString());
        // After the replacement both words are 2, a caret right after the inserted X.
        assertEquals((2L << 32) | 2, e.GetSelection());
        for (String s : new String[] {".profile", "archive.", "a.toolongext"}) {
            e.setText(s);
            e.SelectFile();
            // A leading dot, a trailing dot or an extension as long as "toolongext" makes
            // SelectFile select the whole text instead of the name.
            assertEquals((long) s.length() << 32, e.GetSelection());
        }
        e.SetEditable(0);
        assertFalse(e.isEnabled());
        e.SetPWMode();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, e.getInputType());
        e.outer_setVisibility(View.GONE);
        assertEquals(View.GONE, e.outer_getVisibility());
        e.Destroy();
        assertNull(e.outer_getParent());
        // Destroy detaches the box, leaving the window with its original three children.
        assertEquals(3, w.getChildCount());
    }

    @Test
    public void clipboardCarriesText() {
        Context c = Host.Start();
        WidgetBase.TextToClipboard(c, "copied");
        assertEquals("copied", WidgetBase.TextFromClipboard(c));
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // An empty clipboard reads as the empty string, not null.
        assertEquals("", WidgetBase.TextFromClipboard(c));
    }

    /**
     * Each call starts a fresh app and takes the drawing state of its start window.
     */
    static WidgetBase Base() {
        return Host.Window(Host.Start()).GetWidgetBase();
    }

    @Test
    public void textIsMeasuredAlignedEllipsizedAndShapesDrawn() {
        WidgetBase wb = Base();
        int lh = WidgetDrawing.MeasureTextHeight(wb);
        long m = WidgetDrawing.MeasureText(wb, "ab\nabcd");
        int tw = (int) WidgetDrawing.MeasureText(wb, "abcd");
        // Two lines measure as twice the line height in the high word, and the width in the low
        // word is that of the longer line, "abcd".
        assertEquals(2L * lh, m >> 32);
        assertEquals(tw, (int) m);
        long d = WidgetDrawing.MeasureTextDetails(wb);
        // The high word of the details is larger than the low word, and the low word is above
        // zero.
        assertTrue((d >> 32) > (int) d && (int) d > 0);

        Host.Recorder r = new Host.Recorder();
        wb.m_Canvas = r;
        int w = (int) (wb.GetPaint().measureText("abcd") + 0.99);
        for (int align = -1; align <= 1; ++align)
            assertEquals(w, WidgetDrawing.DrawText(wb, "abcd", 10, 0, 200, 40, 0, -1, align, false, false, true, 0, false, 0, 0, 0));
        // Left, centre and right with x 10 and width 200 place the text at 10, 10 + (200 - w) / 2
        // and 210 - w; a 40-pixel text would start at 10, 90 and 170.
        assertEquals(java.util.List.of("text abcd @10", "text abcd @" + (10 + (200 - w) / 2), "text abcd @" + (10 + 200 - w)), r.m_Drawn);
        String longText = "a line much too long for its box";
        int full = (int) (wb.GetPaint().measureText(longText) + 0.99);
        // When ellipsized the call returns the full unclipped width, negated, and the drawn text
        // ends in an ellipsis at x 0.
        assertEquals(-full, WidgetDrawing.DrawText(wb, longText, 0, 0, 60, 40, 0, -1, -1, true, false, false, 0, false, 0, 0, 0));
        assertTrue(r.m_Drawn.get(3).matches("text a.*\u2026 @0"));
        // The serif version returns a more negative number, meaning the text measures wider in
        // that font.
        assertTrue(WidgetDrawing.DrawTextWithFont(wb, longText, 0, 0, 60, 40, 0, -1, "serif", -1, -1, false, true, false, 0, false, 0, 0, 0) < -full);
        assertTrue(r.m_Drawn.get(4).matches("text a.*\u2026.* @0"));

        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wb.m_Canvas = new Canvas(bmp);
        WidgetDrawing.FillColorRect(wb, 0, 0, 10, 10, 0x00FF00);
        WidgetDrawing.FillColorRect(wb, 10, 0, 10, 10, 0x80FF0000);
        WidgetDrawing.DrawLine(wb, 0, 20, 50, 20, 2, 0xFF0000);
        WidgetDrawing.DrawPath(wb, new int[] {0, 30, 40, 30, 40, 60, 7}, 2, 0x0000FF);
        WidgetDrawing.DrawColorPointA(wb, 60, 60, 0x0000FF);
        WidgetDrawing.FrameColorRect(wb, 100, 0, 20, 20, 0x00FF00);
        WidgetDrawing.FillColorCircle(wb, 140, 0, 20, 20, 0x0000FF);
        WidgetDrawing.FrameColorCircle(wb, 170, 0, 20, 20, 1, 0xFF0000);
        // A colour with a zero top byte is filled fully opaque, while 0x80FF0000 keeps alpha 0x80.
        assertEquals(0xFF00FF00, bmp.getPixel(5, 5));
        assertEquals(0x80, Color.alpha(bmp.getPixel(15, 5)));
        assertEquals(0xFFFF0000, bmp.getPixel(25, 20));
        // (20,30) lies on the first path segment and (40,45) on the second, both blue.
        assertEquals(0xFF0000FF, bmp.getPixel(20, 30));
        assertEquals(0xFF0000FF, bmp.getPixel(40, 45));
        // The point at (60,60) leaves the pixel transparent, unlike the fills, where a zero top
        // byte still drew opaque.
        assertEquals(0, bmp.getPixel(60, 60));
        assertEquals(0x00FF00, bmp.getPixel(101, 10) & 0xFFFFFF);
        // Framing paints only the border: (101,10) is green and the centre (110,10) stays empty;
        // the circles at 150 and 180 behave the same way.
        assertEquals(0, bmp.getPixel(110, 10));
        assertEquals(0xFF0000FF, bmp.getPixel(150, 10));
        assertEquals(0, bmp.getPixel(180, 10));

        // -3 fits the digits to the box: their ink starts at the box top and stays inside it.
        Bitmap digits = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        wb.m_Canvas = new Canvas(digits);
        // The box starts at y 40 and is 24 high, so the ink must fall between rows 40 and 63.
        WidgetDrawing.DrawTextWithFont(wb, "2024", 0, 40, 100, 24, 0, -1, "sans-serif", -3, -1, false, false, false, 0, false, 0, 0, 0);
        int top = -1, bottom = -1;
        for (int y = 0; y < 100; ++y)
            for (int x = 0; x < 100; ++x)
                if (Color.alpha(digits.getPixel(x, y)) != 0) {
                    if (top < 0)
                        top = y;
                    bottom = y;
                }
        assertEquals(40, top);
        assertTrue(bottom < 64);
    }

    @Test
    public void bitmapsAreBuiltResizedAndDrawnPlainOrDisabled() {
        WidgetBase wb = Base();
        // The bitmap has no density, so it is drawn at its pixel size.
        Bitmap b = WidgetDrawing.BuildBitmap(new int[] {0xFFFF0000, 0xFF0000FF}, 2, 1);
        assertEquals(Bitmap.DENSITY_NONE, b.getDensity());
        Bitmap big = WidgetDrawing.ResizeBitmap(b, 4, 2);
        assertEquals(4, big.getWidth());
        // Scaling the red and blue pair to 4x2 keeps blue on the right, at (3,1).
        assertEquals(0xFF0000FF, big.getPixel(3, 1));
        Bitmap out = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        wb.m_Canvas = new Canvas(out);
        WidgetDrawing.DrawBitmap(wb, big, 0, 0);
        WidgetDrawing.DrawDisabledBitmap(wb, big, 0, 5);
        assertEquals(0xFFFF0000, out.getPixel(0, 0));
        int grey = out.getPixel(0, 5);
        // The disabled copy is drawn about 153 of 255 opaque and still reddish: red above green,
        // and green above zero.
        assertEquals(153, Color.alpha(grey), 2);
        assertTrue(Color.red(grey) > Color.green(grey) && Color.green(grey) > 0);
    }

    @Test
    public void richTextSpansSelectionsAndLayouts() {
        WidgetBase wb = Base();
        Spannable sp = WidgetDrawing.BuildSpannable("hello world", new int[] {2, 0x0000FF, 0, 5, 3, -1, 6, 11, 4, 0, 0, 5, 4, 1, 6, 11, 5, 1, 0, 2});
        // The assertions check the outcome only: a red foreground on 0 to 5, a zero background on
        // 6 to 11, one bold span starting at 6 and one underline.
        assertEquals(0xFFFF0000, sp.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0, sp.getSpans(6, 11, BackgroundColorSpan.class)[0].getBackgroundColor());
        StyleSpan[] bold = sp.getSpans(0, 11, StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(6, sp.getSpanStart(bold[0]));
        assertEquals(1, sp.getSpans(0, 11, UnderlineSpan.class).length);

        // With -1 and 4 the foreground span runs from 4 to the end of the text at 10, and no
        // background span is added.
        Spannable sel = WidgetDrawing.SelectInSpannable(new SpannableString("0123456789"), -1, 4, 0x0000FF, -1);
        ForegroundColorSpan[] fg = sel.getSpans(0, 10, ForegroundColorSpan.class);
        assertEquals(4, sel.getSpanStart(fg[0]));
        assertEquals(10, sel.getSpanEnd(fg[0]));
        assertEquals(0, sel.getSpans(0, 10, BackgroundColorSpan.class).length);
        // Equal bounds select nothing, and no span of any kind is added.
        assertEquals(0, WidgetDrawing.SelectInSpannable(new SpannableString("0123"), 2, 2, 0, 0).getSpans(0, 4, Object.class).length);

        Layout lt = WidgetDrawing.BuildLayout(wb, sp, 40, false, false, -1);
        // A 40-pixel width wraps "hello world" onto more than one line.
        assertTrue(lt.getLineCount() > 1);
        Layout one = WidgetDrawing.BuildLayout(wb, sp, -1, false, false, 0);
        // Passing -1 as the width leaves the text on one line.
        assertEquals(1, one.getLineCount());
        Bitmap out = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wb.m_Canvas = new Canvas(out);
        WidgetDrawing.DrawLayout(wb, lt, 0, 0, 40, 100, true, 0, 0, -1);
        // The point (0, 0) maps to offset 0.
        assertEquals(0, WidgetDrawing.GetLayoutOffset(lt, 0, 0));
        int second = lt.getLineStart(1);
        // One pixel below the second line's top maps to the first offset of that line.
        assertEquals(second, WidgetDrawing.GetLayoutOffset(lt, 0, WidgetDrawing.GetLayoutCharTop(lt, second) + 1));
        // Lines stack without a gap: the first line's bottom equals the second line's top.
        assertEquals(WidgetDrawing.GetLayoutCharBottom(lt, 0), WidgetDrawing.GetLayoutCharTop(lt, second));
        assertTrue(WidgetDrawing.GetLayoutCharHoriz(lt, 2) > WidgetDrawing.GetLayoutCharHoriz(lt, 1));
        // Character 1 starts at x 0 and ends at 2, so these calls measure in character offsets
        // rather than pixels.
        assertEquals(2, WidgetDrawing.GetLayoutCharRight(lt, 1));
        assertEquals(0, WidgetDrawing.GetLayoutCharLeft(lt, 1));
    }
}
