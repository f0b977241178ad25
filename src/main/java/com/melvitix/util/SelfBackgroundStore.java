/*
 * Persists a background image string and a has-image flag string in the private "selfbg"
 * SharedPreferences: save writes both, load reads them into a ValueHolder, and clear resets the
 * image to empty and the flag to "false".
 */
package com.melvitix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvitix.state.ValueHolder;

public final class SelfBackgroundStore {
  private Context context;

  /**
   * Leaves context null, so load, save and clear need the Context constructor.
   */
  public SelfBackgroundStore() {
  }

  public SelfBackgroundStore(Context context) {
    this.context = context;
  }

  public final ValueHolder load() {
    ValueHolder valueHolder = new ValueHolder();
    // Both keys default to an empty string when never saved, unlike the "false" that clear writes.
    SharedPreferences preferences = this.context.getSharedPreferences("selfbg", Context.MODE_PRIVATE);
    String image = preferences.getString("selfbackgroundimage", "");
    String hasImage = preferences.getString("hasselfbackgroundimage", "");
    valueHolder.setFlag(hasImage);
    valueHolder.setValue(image);
    return valueHolder;
  }

  public final void save(String image, String hasImage) {
    SharedPreferences.Editor editor = this.context.getSharedPreferences("selfbg", Context.MODE_PRIVATE).edit();
    editor.putString("selfbackgroundimage", image);
    editor.putString("hasselfbackgroundimage", hasImage);
    editor.commit();
  }

  public final void clear() {
    SharedPreferences.Editor editor = this.context.getSharedPreferences("selfbg", Context.MODE_PRIVATE).edit();
    editor.putString("selfbackgroundimage", "");
    editor.putString("hasselfbackgroundimage", "false");
    editor.commit();
  }
}
