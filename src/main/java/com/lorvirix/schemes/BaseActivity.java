/*
 * Shared base activity extending PermisoActivity; it reports drawer navigation as used unless
 * overridden.
 */
package com.lorvirix.schemes;

public abstract class BaseActivity extends com.greysonparrelli.permiso.PermisoActivity {

    public boolean usesDrawerNavigation() {
        return true;
    }
}
