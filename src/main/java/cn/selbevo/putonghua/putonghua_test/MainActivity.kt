/*
 * Empty FlutterActivity subclass that hosts the Flutter UI using only inherited default behavior.
 */
package cn.selbevo.putonghua.putonghua_test

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
