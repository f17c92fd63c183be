package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps associations between classes that implement PushCallbacks, and provides
 * an easy way to persist them.
 * This is restricted to classes inheriting from PushCallback because we need a
 * way to provide local data to the class during creation. Consequently, only
 * classes that can be loaded with a no-arg constructor are allowed.
 */
class PushRoute {

  Class callbackClass;
  JSONObject localData;

  PushRoute(JSONObject data) throws ClassNotFoundException {
    Parse.logD("com.parse.ParsePushRouter", "Creating factory for class " + data.optString("name"));
    // Class.forName never returns null, so a missing or empty "name" surfaces as
    // ClassNotFoundException from this call rather than from the check below.
    callbackClass = Class.forName(data.optString("name"));
    if (callbackClass == null) {
      throw new ClassNotFoundException("Missing class definition in " + data);
    }
    localData = data.optJSONObject("data");
  }

  PushRoute(Class callbackClass, JSONObject localData) {
    this.callbackClass = callbackClass;
    this.localData = localData;
  }

  /**
   * Each call builds a fresh instance through the no-arg constructor and hands it the stored local
   * data, which may be null when the route had no "data" entry.
   */
  PushCallback createCallback() throws IllegalAccessException, InstantiationException {
    PushCallback callback = (PushCallback)callbackClass.newInstance();
    callback.setLocalData(localData);
    return callback;
  }

  /**
   * Returns null if encoding fails; putOpt leaves out "data" when there is no local data.
   */
  JSONObject toJson() {
    JSONObject json = null;
    try {
      json = new JSONObject();
      json.put("name", callbackClass.getCanonicalName());
      json.putOpt("data", localData);
    } catch (JSONException e) {
      Parse.logE("com.parse.ParsePushRouter", "Failed to encode route: " + e.getMessage());
      json = null;
    }
    return json;
  }

  /**
   * Leaves both fields null; used only by subclasses that override createCallback.
   */
  protected PushRoute() { }

  boolean isClassRoute() {
    return true;
  }
}
