/*
 * FAQ screen built from fragment_faq. The ListView is filled through FAQListAdapter with a fixed
 * list, and tapping any row opens ArticleFragment on top in fl_container. The fragment is its own
 * click listener: the close-search view hides itself, and the contact view opens
 * CreateTicketFragment. start adds the fragment without a back stack entry, so Back does not
 * remove it as it does the article and ticket screens. Its tag is the one ContainerActivity looks
 * up before scheduling it.
 */
package com.zenvetix.backoffice.presentation.faq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sybefen.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.adapter.FAQListAdapter;
import com.zenvetix.backoffice.presentation.article.ArticleFragment;
import com.zenvetix.backoffice.presentation.base.BaseFragment;
import com.zenvetix.backoffice.presentation.createticket.CreateTicketFragment;
import com.zenvetix.backoffice.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FAQFragment extends BaseFragment implements View.OnClickListener {

    private static String TAG = FAQFragment.class.getName();

    /**
     * Not added to the back stack. TAG is the class name that ContainerActivity.onStart searches
     * for.
     */
    public static void start(Context context, int container) {
        FAQFragment fragment = new FAQFragment();
        ((Activity)context).getFragmentManager()
                .beginTransaction()
                .add(container,fragment,TAG)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        setFAQList(view);
        setListeners(view);

        return view;
    }

    private void setFAQList(View view) {
        ListView lvFAQList = view.findViewById(R.id.lvFAQ);
        // getActivity is the adapter's context; the fragment is attached by the time onCreateView
        // runs.
        FAQListAdapter faqListAdapter = new FAQListAdapter(getActivity());
        lvFAQList.setAdapter(faqListAdapter);

        // Twelve entries: three labels repeated four times, at positions 0 to 11.
        List<String> testFAQList = new ArrayList<>();
        testFAQList.add("Турниры");
        testFAQList.add("Мой аккаунт");
        testFAQList.add("Устранение неполадок");
        testFAQList.add("Турниры");
        testFAQList.add("Мой аккаунт");
        testFAQList.add("Устранение неполадок");
        testFAQList.add("Турниры");
        testFAQList.add("Мой аккаунт");
        testFAQList.add("Устранение неполадок");
        testFAQList.add("Турниры");
        testFAQList.add("Мой аккаунт");
        testFAQList.add("Устранение неполадок");
        faqListAdapter.setFAQList(testFAQList);

        lvFAQList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is only logged; every row opens the same article screen.
                Logger.i("TEST CLICK = " + position);
                ArticleFragment.start(getActivity(), R.id.fl_container);
            }
        });
    }

    private void setListeners(View view) {
        View rlCloseSearch = view.findViewById(R.id.rlCloseSearch);
        // Both views share this fragment's onClick, which tells them apart by id.
        rlCloseSearch.setOnClickListener(this);

        View llContactUsBtn = view.findViewById(R.id.llConnectUs);
        llContactUsBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlCloseSearch) {
            // Hides only the tapped view itself; nothing else on the screen changes.
            v.setVisibility(View.GONE);

        }
        else if (v.getId() == R.id.llConnectUs) {
            // start casts this context to Activity, so it has to be the hosting Activity.
            CreateTicketFragment.start(v.getContext(), R.id.fl_container);
        }
    }
}
