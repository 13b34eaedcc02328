/*
 * Declares shadows with no overridden methods for TabActivity, TabHost and TabHost.TabSpec, so
 * nothing is intercepted and the framework's own code runs.
 */
package com.google.android.apps.finance;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that replace Robolectric's fakes of the tab classes, so the framework's own
 * TabActivity and TabHost run and HomeActivity's tabs and custom title are really built.
 */
public class RealTabShadows {
  /**
   * Extends ShadowActivityGroup because TabActivity is itself an ActivityGroup.
   */
  @Implements(TabActivity.class)
  public static class RealTabActivity extends ShadowActivityGroup {
  }

  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {
  }

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {
  }
}
