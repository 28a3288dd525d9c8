/*
 * Forwards SDK events to the app's listener and logs each one to profiling. Every callback records
 * its event name first, even when no listener is set, then posts the real call to the main thread,
 * so the app receives it on the UI thread whatever thread raised it. An Exception thrown by the
 * app's listener is printed rather than propagated. For motivated rewards, rewards the app reports
 * as handled are removed from the SDK's queue.
 */
package com.mivetro.utilities;

import android.os.Handler;
import android.os.Looper;

import com.mivetro.AdError;
import com.mivetro.MiveTro;
import com.mivetro.IMiveTroListener;
import com.mivetro.MotivatedRewardInfo;
import com.mivetro.profiling.Profiling;

public class InvokeListenerMethods implements IMiveTroListener {
    /**
     * The app's callback target; while it is null, events are only logged to profiling.
     */
    private IMiveTroListener listener;

    /**
     * Bound to the main looper, so posted runnables run later on the UI thread in the order they
     * were posted.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the app's listener, not this wrapper; it may be null.
     */
    public IMiveTroListener getListener() {
        return listener;
    }

    /**
     * Runnables already posted read this field when they run, so they call whichever listener is
     * set at that moment.
     */
    public void setListener(IMiveTroListener listener) {
        this.listener = listener;
    }

    @Override
    public void videoDidCache(final String placementName) {
        Profiling.sendInvokeDelegate("videoDidCache");
        if (listener != null) {
            // The parameters are final so the anonymous Runnable can capture them for the deferred
            // call.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoDidCache(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The error object is passed unchanged to the app's listener.
     */
    @Override
    public void videoDidFailToLoad(final String placementName, final AdError error) {
        Profiling.sendInvokeDelegate("videoDidFailToLoad");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoDidFailToLoad(placementName, error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void videoWindowWillDisplay(final String placementName) {
        Profiling.sendInvokeDelegate("videoWindowWillDisplay");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoWindowWillDisplay(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void videoWindowDidDisplay(final String placementName) {
        Profiling.sendInvokeDelegate("videoWindowDidDisplay");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoWindowDidDisplay(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void videoDidDismiss(final String placementName) {
        Profiling.sendInvokeDelegate("videoDidDismiss");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoDidDismiss(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void videoWindowWillClose(final String placementName) {
        Profiling.sendInvokeDelegate("videoWindowWillClose");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoWindowWillClose(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void videoWindowDidClose(final String placementName) {
        Profiling.sendInvokeDelegate("videoWindowDidClose");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoWindowDidClose(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void videoPostViewDidClick(final String placementName) {
        Profiling.sendInvokeDelegate("videoPostViewDidClick");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoPostViewDidClick(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void videoReceiveReward(final String placementName) {
        Profiling.sendInvokeDelegate("videoReceiveReward");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.videoReceiveReward(placementName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The rewards array is read on the main thread after this method returns, so the caller should
     * not change it afterward.
     */
    @Override
    public boolean receiveMotivatedRewards(final MotivatedRewardInfo[] rewards) {
        Profiling.sendInvokeDelegate("receiveMotivatedRewards");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A true answer means the app has taken the rewards, so their ids are
                        // collected and removed; a false answer leaves them where they are.
                        if(listener.receiveMotivatedRewards(rewards)){
                            // app have processed rewards, remove it from queue.
                            String[] rewardIds = new String[rewards.length];
                            // Builds one id per reward in the same order; for example, three
                            // rewards give a three-element array removed in a single call.
                            for(int i=0; i<rewardIds.length; i++){
                                rewardIds[i] = rewards[i].getRewardId();
                            }
                            // Removal runs on the main thread right after the app's callback
                            // returns, inside the same runnable.
                            MiveTro.removeMotivatedRewards(rewardIds);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Always false, because the app's answer is only known later on the main thread, where the
        // removal happens instead.
        return false;
    }

    /**
     * Reports a failed reward request; nothing is removed from the queue here.
     */
    @Override
    public void failedRequestMotivatedRewards(final AdError error) {
        Profiling.sendInvokeDelegate("failedRequestMotivatedRewards");
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.failedRequestMotivatedRewards(error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
