/*
 * Robolectric tests of MainNative.showDialog. Each test opens the dialog, fetches it as the latest
 * shown dialog, and checks its buttons, its HTML message and which callback a button click fires.
 * The shared callback records "first" or "second" into calls. The tests can therefore assert both
 * which callback ran and that it ran only once per click.
 */
package com.cymeza.suncity.mainnative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNativeTest
{
    /**
     * JUnit builds a new test instance per test method, so this list starts empty in every test.
     */
    private final List<String> calls = new ArrayList<>();
    private final IShowNativeWindowCallback callback = new IShowNativeWindowCallback()
    {
        @Override
        public void onFirstButtonClick() { calls.add("first"); }

        @Override
        public void onSecondButtonClick() { calls.add("second"); }
    };

    @Before
    public void setUp()
    {
        // Each test starts with a freshly built, created and resumed Activity placed in
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AlertDialog show(String secondBtnText)
    {
        new MainNative().showDialog("Title", "Visit <a href=\"http://127.0.0.1/page\">our page</a>", "OK", secondBtnText, callback);
        // getLatestDialog returns the most recently shown dialog, so a second show in one test is
        // checked on the new dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the click posted, so the dismissal and the callback
        // are done before the asserts.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneButtonWhenSecondLabelIsNullOrEmpty_firstCallsItsCallbackOnce()
    {
        // The dialog shown with null stays open and is never clicked, so only the later click of
        // the "" dialog adds to calls.
        assertEquals(View.GONE, show(null).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        AlertDialog dialog = show("");
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("first"), calls);
    }

    @Test
    public void twoButtons_eachCallsItsOwnCallbackOnce_andTheHtmlLinkIsClickable()
    {
        AlertDialog dialog = show("Later");
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The message is looked up as the first child of the dialog's custom panel, where the test
        // expects a TextView holding it.
        TextView message = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), URLSpan.class);
        assertEquals("http://127.0.0.1/page", links[0].getURL());
        // Spans alone are not tappable; the TextView needs a LinkMovementMethod for a tap on the
        // link to open it.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("second"), calls);
        // A fresh dialog is used for the positive button, and the growing list shows that each
        // click added exactly one entry, in click order.
        click(show("Later"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("second", "first"), calls);
    }
}
