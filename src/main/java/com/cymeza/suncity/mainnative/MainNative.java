/*
 * Shows a dialog over the current Unity activity with an HTML message and one or two buttons, each
 * reporting its click to an IShowNativeWindowCallback. showDialog builds the dialog with a theme
 * picked by getTheme and the text parsed by fromHtml. Once the dialog is showing, it adjusts the
 * layout of its buttons.
 */
package com.cymeza.suncity.mainnative;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class MainNative
{
    public void showDialog(String title, String message, String firstBtnText, String secondBtnText, IShowNativeWindowCallback windowCallback)
    {
        // Wrapping the Unity activity in a ContextThemeWrapper applies the dialog theme without
        // changing the activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, getTheme()));
        builder.setTitle(title);
        builder.setPositiveButton(firstBtnText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                windowCallback.onFirstButtonClick();
            }
        });
        // The second button is added only for a non-null, non-empty label, so null or "" gives a
        // single-button dialog.
        if(secondBtnText != null && !secondBtnText.isEmpty())
        {
            builder.setNegativeButton(secondBtnText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    windowCallback.onSecondButtonClick();
                }
            });
        }
        // Back presses and taps outside do not close the dialog, so the user can dismiss it only
        // with a button.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        TextView infoView = new TextView(alertDialog.getContext());
        infoView.setText(fromHtml(message));
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
        infoView.setPadding(30, 20, 30, 20);
        alertDialog.setView(infoView);
        alertDialog.show();

        // getButton runs after show() because the buttons do not exist before then.
        Button button = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)button.getLayoutParams();
        layoutParams.weight = 10;
        button.setLayoutParams(layoutParams);
        if(secondBtnText != null && !secondBtnText.isEmpty())
        {
            button = alertDialog.getButton(alertDialog.BUTTON_NEGATIVE);
            // Reusing the positive button's params object gives the negative button the same
            // weight of 10, so the two share the width equally.
            button.setLayoutParams(layoutParams);
        }
    }

    private int getTheme()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.R.style.Theme_Material_Light_Dialog
                : android.R.style.Theme_Holo_Dialog;
    }

    private Spanned fromHtml(String html)
    {
        // API 24 and later use the two-argument fromHtml in legacy mode, and older versions fall
        // back to the one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }
}
