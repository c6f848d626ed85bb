/*
 * Fills MainActivity's five view fields from the source layout and clears them again on unbind.
 * Each lookup fails with its quoted description when the id is missing or the view has another
 * type. unbind may be called only once; a second call throws IllegalStateException.
 */
package com.lorvirix.schemes;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.rvMainList = Utils.findRequiredViewAsType(source, R.id.rvMainList, "field 'rvMainList'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    target.fabCompose = Utils.findRequiredViewAsType(source, R.id.fab_main, "field 'fabCompose'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target is cleared first so a repeated unbind is detected; no listeners were set here, so
    // only the fields need resetting.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMainList = null;
    target.mToolbar = null;
    target.mDrawerLayout = null;
    target.navigationView = null;
    target.fabCompose = null;
  }
}
