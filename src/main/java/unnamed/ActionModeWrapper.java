/*
 * Implements an appcompat ActionMode that forwards title, subtitle and custom-view changes to an
 * ActionBarContextView and sends its menu events to an ActionMode.Callback. The constructor builds
 * a MenuBuilder on the bar view's context and registers this object as its callback. Item
 * selections therefore reach onActionItemClicked, and menu mode changes re-run onPrepareActionMode
 * before the overflow is shown. finish calls the destroy callback once, guarded by the finished
 * flag.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeWrapper extends ActionMode implements MenuBuilder.Callback {

    public Context context;
    public ActionBarContextView actionBarView;
    public ActionMode.Callback callback;
    public MenuBuilder menu;
    public WeakReference<View> customViewRef;
    public boolean finished;

    public ActionModeWrapper(Context context, ActionBarContextView actionBarContextView, ActionMode.Callback callback, boolean isFloating) {
        this.context = context;
        this.actionBarView = actionBarContextView;
        this.callback = callback;
        // Items default to showing in the bar when there is room and fall back to the overflow
        // otherwise.
        this.menu = new MenuBuilder(actionBarContextView.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu.setCallback(this);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        actionBarView.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        // The string is resolved with the mode's own context, while the menu and inflater use the
        // bar view's context.
        setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        actionBarView.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    @Override
    public void setTitleOptionalHint(boolean optional) {
        // The hint is kept in the base class state as well as pushed to the bar view.
        super.setTitleOptionalHint(optional);
        actionBarView.setTitleOptional(optional);
    }

    @Override
    public View getCustomView() {
        // Returns null when no view was set, when it was cleared, or after the view has been
        // garbage collected.
        return this.customViewRef != null ? this.customViewRef.get() : null;
    }

    @Override
    public void setCustomView(View view) {
        actionBarView.setCustomView(view);
        // The weak reference keeps this wrapper from holding the view alive, and a null view
        // clears the reference.
        this.customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void finish() {
        // Because the flag is set first, repeated calls do nothing and onDestroyActionMode runs at
        // most once.
        if (!this.finished) {
            this.finished = true;
            this.actionBarView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            this.callback.onDestroyActionMode(this);
        }
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Each call returns a new inflater tied to the bar view's context.
        return new SupportMenuInflater(this.actionBarView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.actionBarView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.actionBarView.getTitle();
    }

    @Override
    public void invalidate() {
        // Re-runs onPrepareActionMode against the existing menu instance.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.actionBarView.isTitleOptional();
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // The menu is prepared again before the bar view shows its overflow menu.
        invalidate();
        this.actionBarView.showOverflowMenu();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        // The callback's boolean tells the menu whether the selection was handled.
        return this.callback.onActionItemClicked(this, menuItem);
    }
}
