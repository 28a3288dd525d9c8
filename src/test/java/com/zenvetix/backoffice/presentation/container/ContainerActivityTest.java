/*
 * Checks the support screen container. showSupport starts ContainerActivity with a splash
 * fragment, a delayed switch then puts the FAQ in its place, and from the FAQ the article, ticket,
 * search-close and close controls must behave. Further tests close or leave during the splash and
 * recreate the activity. Meanwhile the default uncaught-exception handler records errors, so a
 * failure on the timer thread fails the test instead of going unseen.
 */
package com.zenvetix.backoffice.presentation.container;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sybefen.backoffice.unity.BackOfficeUnity;
import com.sybefen.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.article.ArticleFragment;
import com.zenvetix.backoffice.presentation.createticket.CreateTicketFragment;
import com.zenvetix.backoffice.presentation.faq.FAQFragment;
import com.zenvetix.backoffice.presentation.splash.SplashFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest
{
    private Activity activity;

    /**
     * Idles the main looper first, so fragment changes posted from the timer are applied before
     * the container's current fragment is read.
     */
    private Fragment top()
    {
        shadowOf(getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fl_container);
    }

    private void waitForFAQ() throws InterruptedException
    {
        // Polls for up to 5 s, then asserts, so a timeout fails as a plain assertion.
        long end = System.currentTimeMillis() + 5000;
        while (!(top() instanceof FAQFragment) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(top() instanceof FAQFragment);
    }

    /** What reaches the default handler: an error on the Timer thread would end the app. */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * Restored after each test, so later tests keep the original handler.
     */
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void recordUncaught()
    {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records the error instead of letting it end the process, so tests can assert the list is
        // empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
    }

    @After
    public void restoreUncaught()
    {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void showSupport_splashThenFAQ_articleTicketBackCloseSearchAndClose() throws Exception
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        BackOfficeUnity.showSupport(game);
        // showSupport only records a start intent on the game activity. Building ContainerActivity
        // from that intent starts the screen as the system would.
        activity = Robolectric.buildActivity(ContainerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertTrue(top() instanceof SplashFragment);

        // The FAQ comes from a Timer thread one second later.
        waitForFAQ();
        ListView list = activity.findViewById(R.id.lvFAQ);
        // Builds the view for position 1 straight from the adapter to read its title, which must
        // match the second FAQ entry.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Мой аккаунт", ((TextView) row.findViewById(R.id.tvTitleItem)).getText().toString());

        // The article goes on the back stack above the FAQ, so popping it returns to the FAQ.
        list.performItemClick(row, 1, 1);
        assertTrue(top() instanceof ArticleFragment);
        // What Activity.onBackPressed does first (Robolectric's shadow of it only finishes).
        activity.getFragmentManager().popBackStackImmediate();
        assertTrue(top() instanceof FAQFragment);

        activity.findViewById(R.id.llConnectUs).performClick();
        assertTrue(top() instanceof CreateTicketFragment);
        activity.getFragmentManager().popBackStackImmediate();
        assertTrue(top() instanceof FAQFragment);

        View closeSearch = activity.findViewById(R.id.rlCloseSearch);
        closeSearch.performClick();
        // Clicking the close-search control hides the control itself.
        assertEquals(View.GONE, closeSearch.getVisibility());

        // The close control (android:onClick="onCloseBtn") is the container's sibling.
        ((ViewGroup) activity.findViewById(R.id.fl_container).getParent()).getChildAt(1).performClick();
        // The close control finishes the container activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeDuringSplash_noFAQAndNoErrorFollow() throws Exception
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        BackOfficeUnity.showSupport(game);
        ActivityController<ContainerActivity> controller =
                Robolectric.buildActivity(ContainerActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        activity = controller.get();
        ((ViewGroup) activity.findViewById(R.id.fl_container).getParent()).getChildAt(1).performClick();
        controller.pause().stop().destroy();

        // 1.5 s passes the switch delay. The destroyed activity must not show the FAQ, and no
        // error may reach the handler.
        Thread.sleep(1500);
        assertFalse(top() instanceof FAQFragment);
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }

    @Test
    public void leaveDuringSplash_noErrorAndFAQOnReturn() throws Exception
    {
        // Built without the intent that showSupport records.
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        activity = controller.get();
        // Once state is saved, committing a fragment transaction throws IllegalStateException, so
        // the switch must not happen while the activity is away.
        controller.pause().stop().saveInstanceState(new Bundle());

        Thread.sleep(1500);
        assertTrue(top() instanceof SplashFragment);
        assertTrue(uncaught.toString(), uncaught.isEmpty());

        // After restart and resume, the held-back switch to the FAQ takes place.
        controller.restart().resume();
        waitForFAQ();
    }

    @Test
    public void recreate_screensAreNotStackedTwice() throws Exception
    {
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        // Once during the splash, once over the FAQ.
        for (int i = 0; i < 2; i++)
        {
            // recreate destroys the activity and rebuilds it from its saved state.
            activity = controller.recreate().get();
            waitForFAQ();
            // Waits past any switch scheduled by the old instance, to show it stacks no second
            // FAQ.
            Thread.sleep(1500);
            assertTrue(top() instanceof FAQFragment);
            // The container keeps two child views across each recreation, so no screen was added
            // twice.
            assertEquals(2, ((ViewGroup) activity.findViewById(R.id.fl_container)).getChildCount());
        }
    }
}
