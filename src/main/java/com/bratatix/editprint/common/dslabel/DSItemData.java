package com.bratatix.editprint.common.dslabel;

/**
 * Raw data of an item, from which the page data computes the text that is drawn.
 */
public abstract class DSItemData {
    /**
     * Returns a new object, so a copy can be changed without touching the original item.
     */
    public abstract DSItemData duplicate();
}
