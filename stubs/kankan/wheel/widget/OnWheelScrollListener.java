/*
 * Stand-in for the kankan android-wheel library, which no package registry serves: a small
 * replacement of our own, written from this app's callers (the wheel popups in package UI).
 */
package kankan.wheel.widget;

/**
 * Told when the user starts and stops dragging a WheelView; callers read getCurrentItem() on finish.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
