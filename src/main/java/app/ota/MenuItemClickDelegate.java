/*
 * Adapts a menu click to one of two handlers chosen by kind. One is a reflective Method in target,
 * invoked on listener with the item. The other is an OnMenuItemClickListener that gets the item
 * after MenuItemWrapper.wrap. The no-argument constructor leaves target and listener null, so both
 * must be set before a click arrives.
 */
package app.ota;

import android.view.MenuItem;

import java.lang.reflect.Method;

public final class MenuItemClickDelegate implements MenuItem.OnMenuItemClickListener {
    /**
     * Parameter-type list for a handler method that takes a single MenuItem.
     */
    public static final Class[] MENU_ITEM_PARAMS = {MenuItem.class};
    // 0: invoke the reflective handler in target on listener; otherwise forward the wrapped item to listener.
    public final int kind;
    public Object target;
    public Object listener;

    public MenuItemClickDelegate() {
        this.kind = 0;
    }

    public MenuItemClickDelegate(MenuItemWrapper menuItemWrapper, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        this.kind = 1;
        this.target = menuItemWrapper;
        this.listener = onMenuItemClickListener;
    }

    @Override // android.view.MenuItem.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Object handled;
        if (this.kind == 0) {
            Method method = (Method) this.target;
            try {
                // A boolean-returning method reports its own result; any other return type, such
                // as void, counts as handled and yields true.
                if (method.getReturnType() == Boolean.TYPE) {
                    handled = method.invoke(this.listener, menuItem);
                } else {
                    method.invoke(this.listener, menuItem);
                    handled = Boolean.TRUE;
                }
                return ((Boolean) handled).booleanValue();
            } catch (Exception e) {
                // Checked reflection failures are rethrown unchecked, because onMenuItemClick
                // cannot declare them.
                throw new RuntimeException(e);
            }
        }
        return ((MenuItem.OnMenuItemClickListener) this.listener).onMenuItemClick(((MenuItemWrapper) this.target).wrap(menuItem));
    }
}
