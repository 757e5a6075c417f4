// Stand-in for ViewBadger's BadgeView (com.readystatesoftware.viewbadger; no registry artifact):
// a small rounded text label pinned to a corner of a target view. The target is wrapped, in its
// parent, in a FrameLayout holding it and the badge; show() makes the badge visible.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private final GradientDrawable background = new GradientDrawable();
    private int position = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(8 * density);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(12);
        int padH = (int) (5 * density);
        setPadding(padH, 0, padH, 0);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
        if (target != null) {
            attachTo(target);
        }
    }

    public void setBadgePosition(int layoutPosition) {
        position = layoutPosition;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = gravityOf(position);
            setLayoutParams(lp);
        }
    }

    public void setBadgeBackgroundColor(int badgeColor) {
        background.setColor(badgeColor);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    private void attachTo(View target) {
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravityOf(position));
        ViewGroup group = (ViewGroup) parent;
        FrameLayout container = new FrameLayout(getContext());
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        group.removeView(target);
        group.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, badgeParams);
    }

    private static int gravityOf(int position) {
        switch (position) {
            case POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case POSITION_TOP_RIGHT:
            default:
                return Gravity.TOP | Gravity.RIGHT;
        }
    }
}
