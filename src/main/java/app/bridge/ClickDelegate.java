package app.bridge;

import android.view.View;

import com.peltezo.android.PaymentActivity;

/**
 * Every click calls the action's d(), whatever view was clicked.
 */
public final class ClickDelegate implements View.OnClickListener {
    public final u2.a_2 action;

    public ClickDelegate(u2.a_2 callback) {
        this.action = callback;
    }

    @Override
    public final void onClick(View view) {
        int i = PaymentActivity.DEFAULT_CODE;
        this.action.d();
    }
}
