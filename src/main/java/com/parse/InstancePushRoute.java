/*
 * Route that hands back one already-built PushCallback instead of creating a new callback from a
 * class.
 */
package com.parse;

import org.json.JSONObject;

class InstancePushRoute extends PushRoute {

  PushCallback callback;

  InstancePushRoute(PushCallback callback) {
    this.callback = callback;
  }

  @Override
  JSONObject toJson() {
    // Has no JSON form, since the held instance cannot be rebuilt from JSON.
    return null;
  }

  @Override
  PushCallback createCallback() {
    return callback;
  }

  @Override
  boolean isClassRoute() {
    return false;
  }
}
