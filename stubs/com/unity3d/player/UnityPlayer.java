package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine, the host that loads these SDKs. It only holds the game's
 * Activity and keeps the messages sent to the game's objects, so a caller can read them.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    /** Each message as {object, method, message}, in the order it was sent. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Unity would call the method on that GameObject.
     */
    public static void UnitySendMessage(String object, String method, String message)
    {
        synchronized (messages)
        {
            messages.add(new String[] {object, method, message});
        }
    }
}
