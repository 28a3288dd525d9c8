/*
 * Fragment that only inflates fragment_create_ticket. start adds a new instance to the given
 * container of the calling Activity under the class-name tag and puts it on the back stack, so
 * Back returns to the screen beneath.
 */
package com.zenvetix.backoffice.presentation.createticket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybefen.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.base.BaseFragment;

public class CreateTicketFragment extends BaseFragment {

    private static String TAG = CreateTicketFragment.class.getName();

    /**
     * context is cast to Activity, so any other Context throws. add stacks this screen over the
     * current one instead of replacing it.
     */
    public static void start(Context context, int container) {
        CreateTicketFragment fragment = new CreateTicketFragment();
        ((Activity)context).getFragmentManager()
                .beginTransaction()
                .add(container,fragment,TAG)
                .addToBackStack(TAG)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_create_ticket, container, false);

        return view;
    }
}
