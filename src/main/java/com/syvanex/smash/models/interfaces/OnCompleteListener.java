/*
 * A single no-argument callback signalling that an operation has finished.
 */
package com.syvanex.smash.models.interfaces;

public interface OnCompleteListener {
   void onComplete();
}
