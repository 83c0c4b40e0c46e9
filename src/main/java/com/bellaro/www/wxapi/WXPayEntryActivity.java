/*
 * Subclasses EntryActivity without adding members, so it inherits all behaviour unchanged.
 */
package com.bellaro.www.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}
