/*
 * A touch-driven row of menu entries that share the bar's width equally and owns one PopupMenu for
 * their options. The x position of a press picks the entry through getMenuIndexAt, and
 * mPressedIndex remembers it until the release, so a tap counts only when it starts and ends on
 * the same entry. setMenus, close and hiding reset both the popup and the pressed entry.
 */
package com.velrerio.media;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A bar of menu entries laid out side by side across its width. Pressing an entry runs its
 * onSelect and opens its options in a popup above it; releasing on it runs its onSingleTapUp.
 */
public final class MenuBar extends Layer {
    public static final int MENU_TITLE_STYLE_TEXT = 1;

    public static final class Menu {
        public final String title;
        /**
         * icon and options stay writable after build, unlike the other fields.
         */
        public int icon;
        public PopupMenu.Option[] options;
        public final Runnable onSelect;
        public final Runnable onSingleTapUp;
        public final int config;

        private Menu(Builder builder) {
            title = builder.mTitle;
            icon = builder.mIcon;
            options = builder.mOptions;
            onSelect = builder.mOnSelect;
            onSingleTapUp = builder.mOnSingleTapUp;
            config = builder.mConfig;
        }

        /**
         * Only the title is required; unset parts stay 0 or null, and each build copies the
         * builder's current values into a new Menu.
         */
        public static final class Builder {
            private final String mTitle;
            private int mIcon = 0;
            private PopupMenu.Option[] mOptions = null;
            private Runnable mOnSelect = null;
            private Runnable mOnSingleTapUp = null;
            private int mConfig = 0;

            public Builder(String title) {
                mTitle = title;
            }

            public Builder icon(int icon) {
                mIcon = icon;
                return this;
            }

            public Builder options(PopupMenu.Option[] options) {
                mOptions = options;
                return this;
            }

            public Builder onSelect(Runnable onSelect) {
                mOnSelect = onSelect;
                return this;
            }

            public Builder onSingleTapUp(Runnable onSingleTapUp) {
                mOnSingleTapUp = onSingleTapUp;
                return this;
            }

            public Builder config(int config) {
                mConfig = config;
                return this;
            }

            public Menu build() {
                return new Menu(this);
            }
        }
    }

    private final PopupMenu mPopup = new PopupMenu();
    private Menu[] mMenus = new Menu[0];
    private int mPressedIndex = -1;

    public MenuBar(Context context) {
    }

    public Menu[] getMenus() {
        return mMenus;
    }

    public void setMenus(Menu[] menus) {
        // Closes first, so a pressed index or an open popup from the old menus cannot outlive
        // them.
        close();
        mMenus = menus;
    }

    public void updateMenu(Menu menu, int index) {
        // index must lie within the current array, whose length this never changes.
        mMenus[index] = menu;
    }

    public PopupMenu getPopup() {
        return mPopup;
    }

    public void close() {
        mPopup.close();
        mPressedIndex = -1;
    }

    /**
     * The entry under x, or -1.
     */
    public int getMenuIndexAt(float x) {
        final int count = mMenus.length;
        if (count == 0 || x < mX || x >= mX + mWidth) {
            return -1;
        }
        // Example: a bar at x 0 with width 300 and 3 entries; x 250 gives 250 * 3 / 300 = 2.5,
        // truncated to entry 2. The min guards against float rounding at the right edge.
        return Math.min((int) ((x - mX) * count / mWidth), count - 1);
    }

    @Override
    public void setHidden(boolean hidden) {
        if (hidden) {
            close();
        }
        super.setHidden(hidden);
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        lists.blendedList.add(this);
        lists.hitTestList.add(this);
        // The popup is generated after the bar, so it follows the bar in both lists.
        mPopup.generate(view, lists);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            // A new press drops any popup left open by the previous one.
            mPopup.close();
            final int index = getMenuIndexAt(x);
            mPressedIndex = index;
            if (index != -1) {
                final Menu menu = mMenus[index];
                if (menu.onSelect != null) {
                    menu.onSelect.run();
                }
                if (menu.options != null && menu.options.length > 0) {
                    // The popup opens at the pressed entry's left edge and the bar's top, limited
                    // by the bar's right edge: with width 300, 3 entries and index 1, it starts at
                    // mX + 100.
                    final float entryWidth = mWidth / mMenus.length;
                    mPopup.show(menu.options, mX + index * entryWidth, mY, mX + mWidth);
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            // Otherwise onSingleTapUp runs only when the release lands on the bar over the entry
            // the press began on. Moves are not tracked, so dragging away and back still counts.
            if (mPopup.isOpen() && mPopup.containsPoint(x, y)) {
                // A press dragged onto an option chooses it.
                mPopup.onTouchEvent(event);
            } else if (mPressedIndex != -1 && containsPoint(x, y) && getMenuIndexAt(x) == mPressedIndex) {
                final Menu menu = mMenus[mPressedIndex];
                if (menu.onSingleTapUp != null) {
                    menu.onSingleTapUp.run();
                }
            }
            mPressedIndex = -1;
            break;
        }
        // Cancel clears the pressed entry but leaves an open popup showing.
        case MotionEvent.ACTION_CANCEL:
            mPressedIndex = -1;
            break;
        }
        return true;
    }
}
