/*
 * Stand-in for support-v4's DrawerLayout (not in support-v4 r7, and no registry these machines
 * reach serves a later one). Its first child is the content; its second child is a drawer over
 * the content, hidden until opened. No swipe gestures: the drawer opens and closes by call.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    private DrawerListener drawerListener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getDrawer().setVisibility(View.GONE);
    }

    public void setDrawerListener(DrawerListener listener) {
        drawerListener = listener;
    }

    public boolean isDrawerOpen(int gravity) {
        return getDrawer().getVisibility() == View.VISIBLE;
    }

    public void openDrawer(int gravity) {
        getDrawer().setVisibility(View.VISIBLE);
        if (drawerListener != null) {
            drawerListener.onDrawerOpened(getDrawer());
        }
    }

    public void closeDrawer(int gravity) {
        getDrawer().setVisibility(View.GONE);
        if (drawerListener != null) {
            drawerListener.onDrawerClosed(getDrawer());
        }
    }

    /**
     * Second child by position, for any gravity; the real DrawerLayout picks drawers by
     * layout_gravity.
     */
    private View getDrawer() {
        return getChildAt(1);
    }

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }
}
