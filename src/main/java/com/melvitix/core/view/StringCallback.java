package com.melvitix.core.view;

public abstract interface StringCallback
{
  public abstract void onMessage(String message);
}
