/*
 * Keeps one VideoViewController per placement name, creating it on the first showVideo or
 * cacheVideo call for that name and registering this manager as its listener. Controllers report
 * back through hide and error, which detach the listener and drop the map entry, so the next
 * request for that placement builds a fresh controller. The query methods only read the map and
 * never create controllers. Each method catches its exceptions and prints them; showVideo,
 * cacheVideo and hide also send them to Profiling.
 */
package com.mivetro;

import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.InvokeListenerMethods;
import com.mivetro.utilities.Log;
import com.mivetro.video.VideoViewController;
import com.mivetro.video.VideoViewControllerListener;

import java.util.concurrent.ConcurrentHashMap;

public class VideoManager implements VideoViewControllerListener {
    /**
     * Keyed by placement name; as a ConcurrentHashMap it lets the isRequestShow loops keep
     * iterating while hide or error remove entries, without ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, VideoViewController> controllers = new ConcurrentHashMap<String, VideoViewController>();
    private InvokeListenerMethods invoker;

    public VideoManager(InvokeListenerMethods invoker) {
        this.invoker = invoker;
    }

    public void showVideo(String placementName) {
        try {
            if (placementName == null || placementName.length() == 0) {
                Log.log("[MiveTro][showVideo] Error! PlacementName is nil or empty.");
                return;
            }

            // Reuses an existing controller, so repeated show or cache calls for one placement act
            // on the same instance and its state.
            VideoViewController controller = controllers.get(placementName);
            if (controller == null) {
                controller = new VideoViewController();
                controller.setInvoker(invoker);
                controller.setPlacementName(placementName);
                controller.setListener(this);
                controllers.put(placementName, controller);
            }
            controller.show();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoManager", "showVideo", e.getMessage());
            e.printStackTrace();
        }
    }

    public void cacheVideo(String placementName) {
        try {
            if (placementName == null || placementName.length() == 0) {
                Log.log("[MiveTro][cacheVideo] Error! PlacementName is nil or empty.");
                return;
            }

            VideoViewController controller = controllers.get(placementName);
            if (controller == null) {
                controller = new VideoViewController();
                controller.setInvoker(invoker);
                controller.setPlacementName(placementName);
                controller.setListener(this);
                controllers.put(placementName, controller);
            }
            controller.cache();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoManager", "cacheVideo", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns false both for an unknown placement and when the lookup throws; a null name makes
     * ConcurrentHashMap.get throw NullPointerException, which lands in the catch.
     */
    public boolean isReady(String placementName) {
        try {
            VideoViewController controller = controllers.get(placementName);
            if (controller == null) {
                return false;
            }
            return controller.isReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isRequestShow() {
        try {
            for (VideoViewController controller : controllers.values()) {
                if (controller.isRequestShow()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only if some other placement has a pending show request; for example, with A requesting
     * and B idle, isRequestShowWithout("A") gives false and isRequestShowWithout("B") gives true.
     */
    public boolean isRequestShowWithout(String placementName) {
        try {
            for (VideoViewController controller : controllers.values()) {
                if (controller.isRequestShow() && !controller.getPlacementName().equals(placementName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void hide(VideoViewController viewController) {
        try {
            String placementName = viewController.getPlacementName();
            if (placementName == null) {
                return;
            }
            // Clears the listener before dropping the entry, so the removed controller keeps no
            // reference to this manager; isReady then reports false for this placement until a new
            // controller is created.
            viewController.setListener(null);
            controllers.remove(placementName);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoManager", "hide", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void error(VideoViewController viewController, AdError error) {
        try {
            String placementName = viewController.getPlacementName();
            if (placementName == null) {
                return;
            }
            viewController.setListener(null);
            controllers.remove(placementName);
            // The failure is forwarded only after the entry is removed, so a cacheVideo retry made
            // from this callback builds a new controller.
            if (invoker != null) {
                invoker.videoDidFailToLoad(placementName, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
