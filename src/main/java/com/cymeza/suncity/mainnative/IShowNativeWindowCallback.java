/*
 * Receives the click from whichever of the two buttons of the native dialog is pressed.
 */
package com.cymeza.suncity.mainnative;

public interface IShowNativeWindowCallback
{
    void onFirstButtonClick();
    void onSecondButtonClick();
}
