/*
 * A view group for a native widget that can hold children. It pairs a WidgetBase for its own
 * handle with a WidgetContainer whose outer group is this view, so children added through
 * GetContainer become its child views.
 */
package com.torleno.darkmx;

import android.view.ViewGroup;

public class WidgetBox extends ViewGroup {

    WidgetBase m_Widget;
    WidgetContainer m_Cont;
    public WidgetBox(WidgetContainer c, long pIWidget) {
        super(c.GetContext());
        setLayoutTransition(null);
        m_Widget = new WidgetBase(this,pIWidget,c);
        m_Cont = new WidgetContainer(this,pIWidget,c);
    }
    @Override
    protected void onMeasure(int wMeas,int hMeas)
    {
        super.onMeasure(wMeas,hMeas);
    }
    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b)
    {

    }
    public void Destroy() {
        m_Widget.Destroy();
        ((ViewGroup)getParent()).removeView(this);
    }
    WidgetContainer GetContainer()
    {
        return m_Cont;
    }
    public WidgetBase GetWidgetBase() {return m_Widget;}
}
