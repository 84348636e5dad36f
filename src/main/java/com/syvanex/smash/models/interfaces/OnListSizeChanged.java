/*
 * Generic callback that receives each item added to an observed list.
 */
package com.syvanex.smash.models.interfaces;

public interface OnListSizeChanged<T> {
    void onItemAdded(T item);
}
