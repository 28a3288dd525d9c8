/*
 * Records each SDK callback as one text line in a public list, so tests can assert on both order
 * and content. It also wipes the SDK's static state between tests by reflection. Tests read calls
 * directly. resetSdk must run before the SDK is initialized again, because its singletons and
 * flags live in statics that outlast a test.
 */
package com.mivetro;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a listener that records each callback as a line, keeping every motivated reward,
 * and the reset of the SDK's static state that Robolectric keeps between tests.
 */
public class RecordingListener implements IMiveTroListener {
    /**
     * Lines take the form "callback placement". An error appears as the text its toString gives,
     * so a no-ads failure reads as "videoDidFailToLoad p ErrorNoAds".
     */
    public final List<String> calls = new ArrayList<>();

    public void videoDidCache(String p) { calls.add("videoDidCache " + p); }
    public void videoDidFailToLoad(String p, AdError e) { calls.add("videoDidFailToLoad " + p + " " + e); }
    public void videoWindowWillDisplay(String p) { calls.add("videoWindowWillDisplay " + p); }
    public void videoWindowDidDisplay(String p) { calls.add("videoWindowDidDisplay " + p); }
    public void videoDidDismiss(String p) { calls.add("videoDidDismiss " + p); }
    public void videoWindowWillClose(String p) { calls.add("videoWindowWillClose " + p); }
    public void videoWindowDidClose(String p) { calls.add("videoWindowDidClose " + p); }
    public void videoPostViewDidClick(String p) { calls.add("videoPostViewDidClick " + p); }
    public void videoReceiveReward(String p) { calls.add("videoReceiveReward " + p); }

    /**
     * Adds one line per reward in array order, so an empty array adds nothing.
     */
    public boolean receiveMotivatedRewards(MotivatedRewardInfo[] rewards) {
        for (MotivatedRewardInfo reward : rewards) calls.add("reward " + reward.getRewardId() + " " + reward.getReward());
        return true;
    }

    public void failedRequestMotivatedRewards(AdError e) { calls.add("failedRequestMotivatedRewards " + e); }

    /** Clears the statics of MiveTro, its helpers and these classes, as in a fresh process. */
    public static void resetSdk(String... moreClasses) throws Exception {
        // These six classes are always cleared. moreClasses adds others, such as the resource
        // singletons that VideoTest passes.
        List<String> names = new ArrayList<>(List.of("com.mivetro.MiveTro", "com.mivetro.utilities.Configuration",
                "com.mivetro.utilities.analytics.EventSender", "com.mivetro.utilities.analytics.tracking.TrackEventsManager",
                "play.war.backoffice.utilities.ActivityFactory", "com.mivetro.profiling.Profiling"));
        names.addAll(List.of(moreClasses));
        for (String name : names) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Only static, non-final reference fields whose type lies outside java.* are
                // nulled. Primitives cannot hold null, final fields cannot be set this way, and
                // java.* values such as strings and lists are left as they are.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && !field.getType().getName().startsWith("java.")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // These boolean flags are primitives, which the loop above skips, so each is set back to
        // false by name. getDeclaredField throws if MiveTro lacks one of them.
        for (String flag : new String[]{"initializeInvoked", "failInit", "waitRequestRewards"}) {
            Field field = MiveTro.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
    }
}
