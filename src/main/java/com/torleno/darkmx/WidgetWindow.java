/*
 * Hosts a natively driven widget in a ViewGroup, which always sits inside a TwoDScrollView; when a
 * popup parent is given, that scroll view is wrapped in a MainLayout shown by a PopupWindow.
 * Measuring, layout and background colour are delegated to native methods keyed by the widget
 * handle, and drawing goes to WidgetBase before child views. Popups chain through
 * m_objPopupParent: a touch outside a popup is forwarded to the nearest ancestor popup that
 * contains it, otherwise the widget is closed. The geometry helpers read the enclosing scroll
 * view, so they only work while attached; Destroy detaches everything and clears the popup, layout
 * and scroll view.
 */
package com.torleno.darkmx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class WidgetWindow extends ViewGroup
{
		public native long DoMeasureProc(long iWidget, int cx, int cy);
		public native void DoAllocProc(long iWidget, int l, int t, int cx, int cy);
		public native int	OnGetBGColor(long iWidget);

		View			m_objPopupParent;
		PopupWindow		m_Popup;
		MainLayout		m_Layout;
		WidgetBase		m_Widget;
		TwoDScrollView	m_sv;
		WidgetContainer	m_Cont;
		
		/**
		 * A non-popup window returns itself; a popup climbs through WidgetWindow parents and
		 * returns the first non-popup window or non-WidgetWindow view it reaches, which serves as
		 * the anchor for showAtLocation.
		 */
		View GetOutermostPopupParent()
		{
			if (m_Popup == null)
				return this;
			View parent = m_objPopupParent;
			if (parent instanceof WidgetWindow)
				parent=((WidgetWindow)parent).GetOutermostPopupParent();
			return parent;
		}
		boolean IsPopup()
		{
			return m_Popup != null;
		}
		public WidgetWindow(WidgetContainer cont,long iWidget, View objPopupParent)
			{
			super(cont.GetContext());
			setLayoutTransition(null);

			m_sv = new TwoDScrollView(cont.GetContext());
			m_sv.setMeasureMode(1);
			m_sv.addView(this);
			m_objPopupParent = objPopupParent;
			// Only a non-popup widget is handed the scroll view; a popup passes null.
			m_Widget = new WidgetBase(this,iWidget,cont,objPopupParent == null ? m_sv : null);
			m_Widget.m_Paint = new TextPaint();
			m_Cont = new WidgetContainer(this,iWidget,cont);
			if (objPopupParent != null)
				{
				m_Popup = new PopupWindow(cont.GetContext());
				m_Layout = new MainLayout(cont.GetMainActivity());

				m_Popup.setContentView(m_Layout);
				
				m_Layout.addView(m_sv);
				m_Popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				m_Popup.setOutsideTouchable(true);
				m_Popup.setFocusable(true);
				m_Popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
				// Lets a dismissal by the PopupWindow reach the widget; Destroy removes this
				// listener first, so its own dismiss call does not trigger it.
				m_Popup.setOnDismissListener(new PopupWindow.OnDismissListener()
					{
					@Override
					public void onDismiss() {
						m_Widget.OnOuterClose();
						}
					});
				
				m_Popup.setTouchInterceptor(new OnTouchListener()
					{
					@Override
					public boolean onTouch(View v, MotionEvent event)
						{
						float x = event.getX();
						float y = event.getY();
						// Coordinates are relative to the popup, so a touch inside returns false
						// and is dispatched normally.
						if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight())
							return false;			// are still within window
						
						// we are outside... need to find window we're actually on...
						int loc[] = new int[2];
						m_Layout.getLocationOnScreen(loc);
						// Converts to screen coordinates, e.g. a touch at (-10, 5) with the layout
						// at (100, 200) becomes (90, 205).
						x += loc[0];
						y += loc[1];
						WidgetWindow ww = WidgetWindow.this;		// start off with ourselves
						for ( ; ww.m_objPopupParent != null && ww.m_objPopupParent instanceof WidgetWindow; )
							{
							// iterate to next popup parent if it is a popup
							ww = (WidgetWindow)ww.m_objPopupParent;
							// Stops at the first ancestor that is not a popup, so touches over the
							// main window are not forwarded and close this popup instead.
							if (!ww.IsPopup())
								break;
	
							// x,y are screen coords here; convert to the parent popup's local coords
							int[] xy = new int[2];
							ww.m_Layout.getLocationOnScreen(xy);
							
							float xx = x - xy[0];
							float yy = y - xy[1];
							
							if (xx >= 0 && xx < ww.getWidth() && yy >=0 && yy < ww.getHeight())
								{
								// Rewrites the event into the ancestor's local coordinates and
								// hands it straight to that window, consuming it here.
								event.setLocation(xx,yy);
								ww.dispatchTouchEvent(event);
								return true;
								}
							}
						
						// touch was outside every popup in the chain
						m_Widget.OnOuterClose();
						return true;
					}
				});
			}
		}
		/**
		 * Order matters: the dismiss listener is removed before dismiss(), and this view leaves
		 * the scroll view before the scroll view leaves its own parent. Afterwards m_sv is null,
		 * so the methods that delegate to it must not be called.
		 */
		public void Destroy() {
			m_Widget.Destroy();
			if (m_Popup != null)
				m_Popup.setOnDismissListener(null);
			((ViewGroup)getParent()).removeView(this);
			if (m_sv != null)
				((ViewGroup)m_sv.getParent()).removeView(m_sv);
			if (m_Popup != null)
				m_Popup.dismiss();			
			m_Popup = null;
			m_Layout = null;
			m_sv = null;
		}
		/**
		 * These helpers cast the parent to TwoDScrollView and are only valid while attached.
		 */
		int GetWindowScrollX() {return ((TwoDScrollView)getParent()).getScrollX(); }
		int GetWindowScrollY() {return ((TwoDScrollView)getParent()).getScrollY(); }
		int GetWindowW() {return ((TwoDScrollView)getParent()).getWidth(); }
		int GetWindowH() {return ((TwoDScrollView)getParent()).getHeight(); }
		int GetWindowX() {int[] loc = new int[2]; ((TwoDScrollView)getParent()).getLocationOnScreen(loc); return loc[0]; }
		int GetWindowY() {int[] loc = new int[2]; ((TwoDScrollView)getParent()).getLocationOnScreen(loc); return loc[1]; }
		/**
		 * Outer sizes come from the root view of the hierarchy that holds the scroll view, which
		 * is the popup's own window for a popup.
		 */
		int GetOuterWindowW() {return ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getWidth(); }
		int GetOuterWindowH() {return ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getHeight(); }
		int GetOuterWindowX() {int[] loc = new int[2]; ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getLocationOnScreen(loc); return loc[0]; }
		int GetOuterWindowY() {int[] loc = new int[2]; ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getLocationOnScreen(loc); return loc[1]; }
		public void SetVEdgeFade(int h) {((TwoDScrollView)getParent()).SetVEdgeFade(h);}

		@Override
		public int getSolidColor() {
			// The framework uses this colour for fading edges; here it is supplied natively for
			// this widget.
			return OnGetBGColor(GetWidgetBase().GetIWidget());		
			}
		
		void Activate() {
			if (m_sv != null) {
				m_sv.bringToFront();
				m_sv.invalidate();
				}
			else {
				this.bringToFront();
				invalidate();
				}
			}
		void Popup(int x, int y, int w, int h, boolean bDropDown) {
			int loc[] = new int[2];
			((View)getParent()).getLocationOnScreen(loc);
			// A width or height of zero or less keeps the popup's current size.
			if (w > 0)
				m_Popup.setWidth(w);
			if (h > 0)
				m_Popup.setHeight(h);

			m_Popup.showAtLocation(GetOutermostPopupParent(), Gravity.LEFT|Gravity.TOP, x, y);
			// A simulated DPAD_DOWN press is sent to the popup's layout.
			if (bDropDown)
				m_Layout.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_DOWN));
			}
		void BlockDrag(boolean bBlock)
			{
			m_sv.BlockDrag(bBlock);
			}
		public void EnsureChildRectVisible(View v, int l, int t, int r, int b, boolean dis)
			{
			m_sv.EnsureChildRectVisible(v,l,t,r,b,dis);
			}
		public void EnsureChildVisible(View v, boolean dis)
			{
			m_sv.EnsureChildVisible(v,dis);
			}
		int GetClickSerial() {
			return m_sv.GetClickSerial();
		}
		long ScrollContent(int dx, int dy) {
			return m_sv.ScrollContent(dx,dy);
		}
		long GetScrollContentMax(int dx, int dy) {
			return m_sv.GetScrollContentMax(dx,dy);
		}
		int IsButtonDown() {
			return m_sv.IsButtonDown() ? 1 : 0;
		}
		WidgetContainer GetContainer() {
			return m_Cont;
		}
		public WidgetBase GetWidgetBase() {
			return m_Widget;
			}
		/**
		 * Measures a 62-character sample string for width and uses bottom minus top for height.
		 * Both are packed with the width in the low 32 bits, e.g. w=500, h=30 gives 500 |
		 * (30<<32). Size 12 at scaledDensity 2 becomes 24 px. The widget's shared paint is left
		 * with this typeface and size.
		 */
		public long GetMetrics() {
			TextPaint p = m_Widget.GetPaint();
			p.setStyle(Paint.Style.FILL);
			p.setTypeface(Typeface.create(m_Widget.GetFontName(), m_Widget.GetFontBold() ? Typeface.BOLD: Typeface.NORMAL));
			p.setTextSize(m_Widget.GetFontSize()*getResources().getDisplayMetrics().scaledDensity);
			long w = Math.round(p.measureText("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"));
			Paint.FontMetrics fm = m_Widget.GetPaint().getFontMetrics();
			long h =  Math.round(fm.bottom - fm.top);
			return w | (h << 32);
		}
		/**
		 * Like GetMetrics but for an arbitrary font; the widget's paint keeps the font set here
		 * afterwards.
		 */
		public long GetMetricsForFont(String font, int sz, boolean bold) {
			TextPaint p = m_Widget.GetPaint();
			p.setStyle(Paint.Style.FILL);
			p.setTypeface(Typeface.create(font, bold ? Typeface.BOLD: Typeface.NORMAL));
			p.setTextSize(sz*getResources().getDisplayMetrics().scaledDensity);
			long w = Math.round(p.measureText("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"));
			Paint.FontMetrics fm = m_Widget.GetPaint().getFontMetrics();
			long h =  Math.round(fm.bottom - fm.top);
			return w | (h << 32);
		}
		public void SetFont(String font, int sz, boolean bold) {

			m_Widget.SetFont(font,sz,bold);
		}
		@Override
		protected void onMeasure(int wms, int hms)
		{
			// Only the spec sizes are passed; modes are ignored. The native result packs the width
			// low and the height high, so (int)hl keeps the low 32 bits.
			if (m_Popup == null) {		// main window: measure against the given size
				long hl = DoMeasureProc(GetWidgetBase().GetIWidget(),MeasureSpec.getSize(wms),MeasureSpec.getSize(hms));
				this.setMeasuredDimension((int)hl, (int)(hl >> 32));
			}
			else {

				// A popup passes a fixed 20x20 and takes whatever size the native code returns.
				long hl = DoMeasureProc(GetWidgetBase().GetIWidget(),20,20);
				this.setMeasuredDimension((int) hl, (int) (hl >> 32));
				}
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// The bounds reach the native code unchanged, in parent coordinates.
			DoAllocProc(GetWidgetBase().GetIWidget(),l,t,r,b);
		}
		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			// The widget paints first, so child views draw on top of it.
			m_Widget.OnDraw(canvas);
			super.dispatchDraw(canvas);
		}
}
