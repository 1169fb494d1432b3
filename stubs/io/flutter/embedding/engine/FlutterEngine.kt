/*
 * Stand-in for Flutter's engine (not served): it runs no Dart and only holds the messenger.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
