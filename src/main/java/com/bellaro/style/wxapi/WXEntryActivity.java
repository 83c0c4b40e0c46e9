package com.bellaro.style.wxapi;

/**
 * Adds no behaviour of its own; everything comes from EntryActivity.
 */
public class WXEntryActivity extends EntryActivity {
}
