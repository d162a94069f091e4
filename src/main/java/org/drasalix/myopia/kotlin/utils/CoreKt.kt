/*
 * Runs the given callback immediately when its role check passes and returns an empty lambda then,
 * otherwise null without running it.
 */
package org.drasalix.myopia.kotlin.utils

fun execFather(method: () -> Unit): (() -> Unit)? {
  return if (imFather()) {
    method();
    { }
  } else
    null
}

fun execChild(method: () -> Unit): (() -> Unit)? {
  return if (imChild()) {
    method();
    { }
  } else
    null
}

fun imFather(): Boolean {
  return "father".contains("father")
}

fun imChild(): Boolean {
  return "father".contains("child")
}
