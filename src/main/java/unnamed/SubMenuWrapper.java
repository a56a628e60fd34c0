/*
 * Adapts a support-library SupportSubMenu to the framework SubMenu interface. General menu
 * behaviour comes from MenuWrapperICS, and the sub-menu calls here forward to the wrapped object.
 * The setters return this wrapper rather than the wrapped sub-menu, so chained calls stay on the
 * framework-facing object. getItem passes the header item through wrapMenuItem.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

public class SubMenuWrapper extends MenuWrapperICS implements SubMenu {
    public final Context context;
    public final SupportSubMenu wrappedSubMenu;

    public SubMenuWrapper(Context context, SupportSubMenu wrappedSubMenu) {
        super(context, wrappedSubMenu);
        this.context = context;
        this.wrappedSubMenu = wrappedSubMenu;
    }

    @Override
    public void clearHeader() {
        wrappedSubMenu.clearHeader();
    }

    @Override
    public MenuItem getItem() {
        // The sub-menu's own item is wrapped when it is a SupportMenuItem, so callers always
        // receive a framework MenuItem.
        return wrapMenuItem(wrappedSubMenu.getItem());
    }

    /**
     * A support item is handed out in a framework wrapper; any other item as it is.
     */
    public MenuItem wrapMenuItem(MenuItem item) {
        // A new wrapper is created on each call, so two calls for the same item return different
        // objects.
        return item instanceof SupportMenuItem ? new MenuItemWrapperICS(context, (SupportMenuItem) item) : item;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        // The wrapped return value is ignored; returning this keeps chains on the wrapper, and the
        // other setters below follow the same pattern.
        wrappedSubMenu.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        wrappedSubMenu.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        wrappedSubMenu.setHeaderView(view);
        return this;
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        wrappedSubMenu.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        wrappedSubMenu.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        wrappedSubMenu.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        wrappedSubMenu.setIcon(icon);
        return this;
    }
}
