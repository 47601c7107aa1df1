package com.belritix.smartmansions;

import com.belritix.smartmansions.app.SmartMansionApplication;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base of the screens that carry the sliding menu.
 */
public class BaseActivity extends SlidingFragmentActivity {

    /**
     * The sliding-menu set-up every screen shares: the menu opens from its margin until a screen
     * asks for more.
     */
    protected void initializeBaseView() {
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }

    protected void sendInAppPurchaseEventTracking(String action, String label) {
        ((SmartMansionApplication) getApplication()).getInstrumentation()
                .sendEvent("In-App Purchase", action, label);
    }
}
