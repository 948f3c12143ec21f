package app.bridge;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Every click calls the action's invoke(), whatever view was clicked.
 */
public final class ClickDelegate implements View.OnClickListener {
    public final Function0 action;

    public ClickDelegate(Function0 callback) {
        this.action = callback;
    }

    @Override
    public final void onClick(View view) {
        this.action.invoke();
    }
}
