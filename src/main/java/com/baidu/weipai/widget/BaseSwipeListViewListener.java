/*
 * SwipeListView holds an instance of this until setSwipeListViewListener replaces it. Its calls to
 * onStartOpen, onMove, onOpened, onClosed and onChangeSwipeMode therefore always reach a listener.
 */
package com.baidu.weipai.widget;

/**
 * A SwipeListViewListener that ignores every event; override the ones needed.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {
    public void onOpened(int position, boolean toRight) {
    }

    public void onClosed(int position, boolean fromRight) {
    }

    public void onListChanged() {
    }

    public void onMove(int position, float x) {
    }

    public void onStartOpen(int position, int action, boolean right) {
    }

    public void onStartClose(int position, boolean right) {
    }

    public void onClickFrontView(int position) {
    }

    public void onClickBackView(int position) {
    }

    public void onDismiss(int[] reverseSortedPositions) {
    }

    public void onChoiceStarted() {
    }

    public void onChoiceEnded() {
    }

    public void onFirstListItem() {
    }

    public void onLastListItem() {
    }

    public void onChoiceChanged(int position, boolean selected) {
    }

    /**
     * -1 keeps the list's own swipe mode for the row.
     */
    public int onChangeSwipeMode(int position) {
        // SwipeListView.modeOf treats any negative value this way. A value of 0 or more replaces
        // the list's mode for that row, e.g. 0 stops the row from sliding.
        return -1;
    }
}
