// Stand-in for the quickscroll library (com.andraskindler.quickscroll), which no registry serves:
// only the interface an adapter implements to feed a QuickScroll indicator.
package com.andraskindler.quickscroll;

public interface Scrollable {

    String getIndicatorForPosition(final int childposition, final int groupposition);

    int getScrollPosition(final int childposition, final int groupposition);
}
