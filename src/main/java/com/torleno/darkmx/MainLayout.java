/*
 * A view group that shows only its most recently added child. Measuring hides every earlier child,
 * measures the last one with the incoming specs and takes its size, and layout stretches that
 * child over the full bounds.
 */
package com.torleno.darkmx;

import android.view.View;
import android.view.ViewGroup;

public class MainLayout extends ViewGroup {
    MainActivity m_objMainActivity;
    WidgetContainer m_Cont;
    public MainLayout(MainActivity p) {
        super(p);
        m_objMainActivity = p;
        m_Cont = new WidgetContainer(this,m_objMainActivity);
        setLayoutTransition(null);
    }
    WidgetContainer GetContainer() { return m_Cont;}

    @Override
    public void addView(View child)
    {
        super.addView(child);
    }
    @Override
    public void removeView(View child)
    {
        super.removeView(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stops one short of the last index. With three children, indices 0 and 1 become GONE and
        // index 2 is kept for measuring.
        for(int i=0;i+1<getChildCount();++i) getChildAt(i).setVisibility(View.GONE);
        if(getChildCount()>0)
        {
            int i = getChildCount()-1;
            getChildAt(i).setVisibility(View.VISIBLE);
            getChildAt(i).measure(widthMeasureSpec,heightMeasureSpec);
            setMeasuredDimension(getChildAt(i).getMeasuredWidth(),getChildAt(i).getMeasuredHeight());
        }
        else
        {
            // With no children, the layout still reports a 1 by 1 size.
            setMeasuredDimension(1,1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(getChildCount()!=0) {
            int i = getChildCount() - 1;
            // Only the last child is laid out, and it fills this layout.
            getChildAt(i).layout(0,0,r-l,b-t);
        }
    }
}
