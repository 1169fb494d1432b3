/*
 * Stand-in for Flutter's DartExecutor (not served): holds the messenger that stands in for Dart.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
