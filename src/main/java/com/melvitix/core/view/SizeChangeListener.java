package com.melvitix.core.view;

public abstract interface SizeChangeListener
{
  public abstract void onSizeChanged(int height, int oldHeight);
}
