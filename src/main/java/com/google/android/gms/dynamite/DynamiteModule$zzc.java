/*
 * Checked exception that carries a message and can optionally wrap an underlying cause.
 */
package com.google.android.gms.dynamite;

public final class DynamiteModule$zzc extends Exception {
  DynamiteModule$zzc(String message) {
    super(message);
  }

  DynamiteModule$zzc(String message, Throwable cause) {
    super(message, cause);
  }
}
