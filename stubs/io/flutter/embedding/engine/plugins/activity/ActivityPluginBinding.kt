// Stand-in for the Flutter embedding's ActivityPluginBinding: carries the host's Activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
