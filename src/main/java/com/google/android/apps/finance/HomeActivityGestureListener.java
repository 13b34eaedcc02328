/*
 * Turns horizontal flings on a view into tab changes in a TabHost, wrapping from the last tab to
 * the first and back. The static factory builds a listener and returns an inner touch listener
 * that passes every touch event to a GestureDetector, which calls onFling.
 */
package com.google.android.apps.finance;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

/**
 * Handles the finger swiping events.
 */
public class HomeActivityGestureListener extends GestureDetector.SimpleOnGestureListener {
  private static final int SWIPE_MIN_DISTANCE_X = 100;
  private static final int SWIPE_MIN_VELOCITY_X = 500;

  private TabHost tabHost;
  private int numTabs;
  private int swipeMinDistanceX;
  private int swipeMinVelocityX;


  private HomeActivityGestureListener(TabHost tabHost, float density) {
    super();
    this.tabHost = tabHost;
    // The tab count is read once, so tabs added after construction are never reached by swiping.
    this.numTabs = tabHost.getTabWidget().getChildCount();
    // Thresholds scale with screen density; at density 1.5 they become 150 pixels and 750 pixels
    // per second.
    this.swipeMinDistanceX = (int) (SWIPE_MIN_DISTANCE_X * density);
    this.swipeMinVelocityX = (int) (SWIPE_MIN_VELOCITY_X * density);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
    if (e1 == null || e2 == null) {
      return false;
    }

    float dx = e1.getX() - e2.getX();
    float dy = e1.getY() - e2.getY();

    // The move must also be more than twice as wide as it is tall, so mostly vertical flings are
    // ignored.
    if (Math.abs(dx) > swipeMinDistanceX && Math.abs(velocityX) > swipeMinVelocityX
        && Math.abs(dx) > Math.abs(dy) * 2) {
      // Adding numTabs - 1 works as a step back that stays non-negative. With 3 tabs, a rightward
      // fling on tab 0 gives (0 + 2) % 3 = 2, and a leftward fling on tab 2 gives (2 + 1) % 3 = 0.
      int delta = (dx < 0) ? (numTabs - 1) : 1;
      tabHost.setCurrentTab((tabHost.getCurrentTab() + delta) % numTabs);
      return true;
    }
    return false;
  }
  
  public static View.OnTouchListener getOnTouchListener(
      TabHost tabHost, float density) {
    return (new HomeActivityGestureListener(tabHost, density)).new HomeActivityOnTouchListener();
  }

  private class HomeActivityOnTouchListener implements View.OnTouchListener {
    private GestureDetector gestureDetector;

    public HomeActivityOnTouchListener() {
      gestureDetector = new GestureDetector(HomeActivityGestureListener.this);
    }

    public boolean onTouch(View view, MotionEvent me) {
      return gestureDetector.onTouchEvent(me);
    }
  }
}
