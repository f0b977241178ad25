/*
 * Callback contract notified when a view's zoom state or visibility changes.
 */
package app.view.events;

public interface ViewStateListener {

  void onZoom(boolean zoomed);

  void onVisibilityChanged(boolean visible);
}
