/*
 * Builds a tab-bar style drop-down: a row of equal-width tabs, a 1 dp underline, and below them a
 * frame that stacks the caller's content view, a tinted mask and a container of popup views. The
 * constructor lays out the three rows and reads colours, text size and arrow drawables from
 * attributes; setup must then be called once to add tabs, content, mask and popups. Clicking a tab
 * opens its popup over the content and swaps its colour and arrow; clicking it again or tapping
 * the mask closes it. selectedIndex holds the open tab's child index in the tab row, or -1 when
 * closed.
 */
package valsalor.com.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import valsalor.com.charge.R;

import java.util.List;

public class DropDownMenu extends LinearLayout {

    private int textColor = 0xff111111;
    private int textSize = 14;
    private int maskColor = 0x88888888;

    private LinearLayout tabContainer;
    private FrameLayout popupContainer;
    private int selectedIndex = -1;
    private FrameLayout contentContainer;
    private View maskView;
    private int separatorColor = 0xffcccccc;
    private int selectedTextColor = 0xff890c85;
    private int drawableId = R.drawable.dd_arrow_down;
    private int selectedDrawableId = R.drawable.dd_arrow_up;

    public DropDownMenu(Context context) {
        this(context, null);
    }

    public DropDownMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropDownMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // Attributes are read by position in the DropDownMenu styleable: 0 underline, 1 separator,
        // 2 selected text, 3 text, 4 background, 5 mask colour, 6 text size, 7 selected arrow, 8
        // arrow; reordering the styleable shifts these.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownMenu);
        int underlineColor = a.getColor(0, 0xffcccccc);
        separatorColor = a.getColor(1, separatorColor);
        selectedTextColor = a.getColor(2, selectedTextColor);
        textColor = a.getColor(3, textColor);
        int backgroundColor = a.getColor(4, 0xffffffff);
        maskColor = a.getColor(5, maskColor);
        // Without the attribute the default is 14 px, not sp, since addTab applies it with
        // COMPLEX_UNIT_PX.
        textSize = a.getDimensionPixelSize(6, textSize);
        selectedDrawableId = a.getResourceId(7, selectedDrawableId);
        drawableId = a.getResourceId(8, drawableId);
        a.recycle();

        // init tab
        tabContainer = new LinearLayout(context);
        LayoutParams tabParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tabContainer.setOrientation(HORIZONTAL);
        tabContainer.setBackgroundColor(backgroundColor);
        tabContainer.setLayoutParams(tabParams);
        addView(tabContainer, 0);

        // init underline
        View separator = new View(getContext());
        LayoutParams separatorParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(1));
        separator.setLayoutParams(separatorParams);
        separator.setBackgroundColor(underlineColor);
        addView(separator, 1);

        // init popup
        popupContainer = new FrameLayout(context);
        popupContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(popupContainer, 2);
    }

    public void setup(
            List<String> tabTexts,
            List<View> popupViews,
            View contentView
    ) {
        // Tab i opens popup i, so both lists must be the same length.
        if (tabTexts.size() != popupViews.size()) {
            throw new IllegalArgumentException("params not match, tabTexts.size() should be equal popupViews.size()");
        }
        for (int i = 0; i < tabTexts.size(); i++) {
            addTab(tabTexts, i);
        }

        // Order inside popupContainer matters: content at the bottom, mask above it, popups on
        // top, so the mask dims the content and catches taps outside the popup.
        popupContainer.addView(contentView, 0);

        maskView = new View(getContext());
        maskView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        maskView.setBackgroundColor(maskColor);
        maskView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                closeMenu();
            }
        });
        popupContainer.addView(maskView, 1);
        maskView.setVisibility(GONE);

        contentContainer = new FrameLayout(getContext());
        contentContainer.setVisibility(GONE);
        popupContainer.addView(contentContainer, 2);

        for (int i = 0; i < popupViews.size(); i++) {
            View v = popupViews.get(i);
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            // Popups keep their list order, so popup k sits at child k of contentContainer;
            // onTabClicked reaches it as the tab's child index divided by two.
            contentContainer.addView(v, i);
        }
    }

    private void addTab(List<String> tabTexts, final int i) {
        // init tab
        final TextView tab = new TextView(getContext());
        tab.setSingleLine();
        tab.setEllipsize(TextUtils.TruncateAt.END);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Zero width with weight 1 gives every tab an equal share of the row.
        LayoutParams tabParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        tab.setLayoutParams(tabParams);

        tab.setTextColor(textColor);

        tab.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(drawableId), null);

        tab.setText(tabTexts.get(i));
        tab.setPadding(dpToPx(5), dpToPx(12), dpToPx(5), dpToPx(12));

        tab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onTabClicked(tab);
            }
        });
        tabContainer.addView(tab);

        // init separator
        if (i < tabTexts.size() - 1) {
            // A separator follows every tab but the last, so the row holds tab, separator, tab and
            // so on; tabs sit at even child indices, which setTabClickable, closeMenu and
            // onTabClicked rely on.
            View separator = new View(getContext());
            LayoutParams separatorParams = new LayoutParams(dpToPx(0.5f), LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(separatorParams);

            separator.setBackgroundColor(separatorColor);
            tabContainer.addView(separator);
        }
    }

    public void setTabText(String text) {
        // Renames only the open tab; does nothing while the menu is closed.
        if (selectedIndex != -1) {
            ((TextView) tabContainer.getChildAt(selectedIndex)).setText(text);
        }
    }

    public void setTabClickable(boolean clickable) {
        for (int i = 0; i < tabContainer.getChildCount(); i = i + 2) {
            tabContainer.getChildAt(i).setClickable(clickable);
        }
    }

    public void closeMenu() {
        // Only acts while a tab is open: restores that tab's colour and arrow, hides content and
        // mask with the out animations, and marks the menu closed.
        if (selectedIndex != -1) {

            ((TextView) tabContainer.getChildAt(selectedIndex)).setTextColor(textColor);

            ((TextView) tabContainer.getChildAt(selectedIndex)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(drawableId), null);

            contentContainer.setVisibility(GONE);
            contentContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_menu_out));
            maskView.setVisibility(GONE);
            maskView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_mask_out));
            selectedIndex = -1;
        }
    }

    public boolean isMenuOpen() {
        return selectedIndex != -1;
    }

    private void onTabClicked(View v) {
        System.out.println(selectedIndex);
        // Steps by two to visit tabs only; e.g. with three tabs the row has children 0 to 4, and
        // the third tab is child 4, whose popup is child 4 / 2 = 2.
        for (int i = 0; i < tabContainer.getChildCount(); i = i + 2) {
            if (v == tabContainer.getChildAt(i)) {
                // Clicking the open tab closes the menu.
                if (selectedIndex == i) {
                    closeMenu();
                } else {
                    // The in animations run only when opening from closed; switching between tabs
                    // just swaps which popup is visible.
                    if (selectedIndex == -1) {
                        contentContainer.setVisibility(VISIBLE);
                        contentContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_menu_in));
                        maskView.setVisibility(VISIBLE);
                        maskView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_mask_in));
                        contentContainer.getChildAt(i / 2).setVisibility(VISIBLE);
                    } else {
                        contentContainer.getChildAt(i / 2).setVisibility(VISIBLE);
                    }
                    selectedIndex = i;
                    ((TextView) tabContainer.getChildAt(i)).setTextColor(selectedTextColor);

                    ((TextView) tabContainer.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(selectedDrawableId), null);
                }
            } else {
                ((TextView) tabContainer.getChildAt(i)).setTextColor(textColor);

                ((TextView) tabContainer.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(drawableId), null);

                // Every other tab is reset and its popup hidden, so at most one popup is visible.
                contentContainer.getChildAt(i / 2).setVisibility(GONE);
            }
        }
    }

    public int dpToPx(final float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel; e.g. 0.5 dp at density 3 gives
        // 1.5 + 0.5 = 2 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics()) + 0.5);
    }

}
