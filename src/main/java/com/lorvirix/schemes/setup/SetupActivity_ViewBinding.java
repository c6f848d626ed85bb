/*
 * Wires SetupActivity's views and click handlers and is the binding class that
 * ButterKnife.bind(this) in SetupActivity uses. The constructor fills the three annotated fields
 * and routes clicks on the two buttons to navigateBackward and navigateForward. unbind reverses
 * all of this and may run only once.
 */
package com.lorvirix.schemes.setup;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorvirix.schemes.R;

public class SetupActivity_ViewBinding implements Unbinder {
    private SetupActivity target;

    private View prevButtonView;
    private View nextButtonView;

    public SetupActivity_ViewBinding(SetupActivity target, View source) {
        this.target = target;

        target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
        View view;
        // The description string is used only in the error raised when the layout lacks the view.
        view = Utils.findRequiredView(source, R.id.prev_button, "field 'prevButton' and method 'navigateBackward'");
        target.prevButton = Utils.castView(view, R.id.prev_button, "field 'prevButton'", Button.class);
        prevButtonView = view;
        // DebouncingOnClickListener filters out rapid repeat clicks before calling the activity
        // method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.navigateBackward(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'navigateForward'");
        target.nextButton = Utils.castView(view, R.id.next_button, "field 'nextButton'", Button.class);
        nextButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.navigateForward(v);
            }
        });
    }

    @Override
    public void unbind() {
        // A null target marks the bindings as already cleared, so a second unbind throws instead
        // of touching views that were set to null.
        SetupActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPager = null;
        target.prevButton = null;
        target.nextButton = null;

        // Removing the listeners drops their captured reference to the activity.
        prevButtonView.setOnClickListener(null);
        prevButtonView = null;
        nextButtonView.setOnClickListener(null);
        nextButtonView = null;
    }
}
