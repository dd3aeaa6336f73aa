package com.bratatix.editprint.common.dslabel;

/**
 * Page-wide data of a DSPageView (print settings, variables), extended per label language.
 */
public class DSPageData {
}
