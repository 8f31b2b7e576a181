/*
 * Declares the callbacks for a swipeable list, keyed by item position: opening and closing by
 * side, moves, front and back view clicks, dismissals, choice mode changes, reaching either end,
 * and a per-position swipe mode query that returns an int.
 */
package com.baidu.weipai.widget;

public interface SwipeListViewListener {
    void onOpened(int position, boolean toRight);
    void onClosed(int position, boolean fromRight);
    void onListChanged();
    void onMove(int position, float x);
    void onStartOpen(int position, int action, boolean right);
    void onStartClose(int position, boolean right);
    void onClickFrontView(int position);
    void onClickBackView(int position);
    void onDismiss(int[] reverseSortedPositions);
    void onChoiceStarted();
    void onChoiceEnded();
    void onFirstListItem();
    void onLastListItem();
    void onChoiceChanged(int position, boolean selected);
    int onChangeSwipeMode(int position);
}
