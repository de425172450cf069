package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 0x7f0401d0;
    public static int fastScrollHorizontalThumbDrawable = 0x7f0401d1;
    public static int fastScrollHorizontalTrackDrawable = 0x7f0401d2;
    public static int fastScrollVerticalThumbDrawable = 0x7f0401d3;
    public static int fastScrollVerticalTrackDrawable = 0x7f0401d4;
    public static int layoutManager = 0x7f04026b;
    public static int recyclerViewStyle = 0x7f04038d;
    public static int reverseLayout = 0x7f040393;
    public static int spanCount = 0x7f0403d1;
    public static int stackFromEnd = 0x7f0403db;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 0x7f070090;
    public static int fastscroll_margin = 0x7f070091;
    public static int fastscroll_minimum_range = 0x7f070092;
    public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f07009a;
    public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07009b;
    public static int item_touch_helper_swipe_escape_velocity = 0x7f07009c;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 0x7f0900d2;

    private id() {}
  }

  public static final class styleable {
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    public static int[] RecyclerView =
        new int[] {
          16842948,
          16842987,
          16842993,
          0x7f0401d0,
          0x7f0401d1,
          0x7f0401d2,
          0x7f0401d3,
          0x7f0401d4,
          0x7f04026b,
          0x7f040393,
          0x7f0403d1,
          0x7f0403db
        };

    private styleable() {}
  }
}
