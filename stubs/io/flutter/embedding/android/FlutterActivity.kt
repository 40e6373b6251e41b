// Stand-in for the Flutter embedding's FlutterActivity (the host engine is not here): a plain Activity.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
