package com.lorvirix.schemes;

public abstract class BaseActivity extends com.b.a.b {

    public boolean usesDrawerNavigation() {
        return true;
    }
}
