package com.mivorio.dev381207.app648057;

/**
 * Resource ids that views read under a name of their own: the attribute set of the ScrimInsets
 * layouts.
 */
public final class ResourceIds {

  private ResourceIds() {
  }

  public static final class styleable {
    /** The scrim drawable at index 0, see attrs_scrim_insets.xml. */
    public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

    private styleable() {
    }
  }
}
