/*
 * Empty FlutterActivity subclass in this package, so everything it does comes from
 * FlutterActivity.
 */
package com.xxx.putonghua_test

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
