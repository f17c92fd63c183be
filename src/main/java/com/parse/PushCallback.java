package com.parse;

import org.json.JSONObject;

/**
 * Base of the callbacks that a PushRoute creates; subclasses need a public no-arg constructor.
 */
public abstract class PushCallback {

  JSONObject localData;

  public PushCallback() { }

  void setLocalData(JSONObject localData) {
    this.localData = localData;
  }
}
