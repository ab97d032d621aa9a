/*
 * Links widget views into a tree. The root container, made by MainLayout, holds the activity and
 * layout directly, while each nested container points to its owner and resolves context, activity
 * and layout by walking up to the root. AddChild adds a view to the container's outer group.
 */
package com.torleno.darkmx;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class WidgetContainer {
    WidgetContainer m_objOwner;
    MainActivity m_objActivity;
    MainLayout m_objLayout;
    ViewGroup m_Outer;
    long m_pIWidget;
    public WidgetContainer(MainLayout l,MainActivity a)// mainwidget case
    {
        m_pIWidget = 0;
        m_objActivity = a;
        m_objLayout = l;
        m_Outer = m_objLayout;
    }
    public WidgetContainer(ViewGroup g, long pIWidget, WidgetContainer cont)
    {
        // Activity and layout stay null here, so the getters below must follow m_objOwner up to
        // the root.
        m_objOwner = cont;
        m_Outer = g;
        m_pIWidget = pIWidget;
    }
    public Context GetContext()
    {
        // boxwidget
        if(null != m_objOwner) return m_objOwner.GetContext();
        // mainwidget
        return m_objActivity;
    }
    public MainActivity GetMainActivity()
    {
        // boxwidget
        if(null != m_objOwner) return m_objOwner.GetMainActivity();
        // mainwidget
        return m_objActivity;
    }
    public MainLayout GetMainLayout() {
        // boxwidget
        if(null != m_objOwner) return m_objOwner.GetMainLayout();
        // mainwidget
        return m_objLayout;
    }
    public void AddChild(WidgetBase b,View v) {
        m_Outer.addView(v);
    }
}
