/*
 * Fragment that only inflates fragment_article. start adds a new instance to the given container
 * of the calling Activity under the class-name tag and puts it on the back stack, so Back removes
 * it again.
 */
package com.zenvetix.backoffice.presentation.article;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybefen.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.base.BaseFragment;

public class ArticleFragment extends BaseFragment {

    private static String TAG = ArticleFragment.class.getName();

    /**
     * context must be an Activity, or the cast throws. add, unlike replace, keeps the screen
     * underneath in place.
     */
    public static void start(Context context, int container) {
        ArticleFragment fragment = new ArticleFragment();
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
        View view = inflater.inflate(R.layout.fragment_article, container, false);


        return view;
    }
}
