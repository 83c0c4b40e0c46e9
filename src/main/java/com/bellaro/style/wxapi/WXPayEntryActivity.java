/*
 * An empty EntryActivity subclass like its sibling, differing only in class name.
 */
package com.bellaro.style.wxapi;

import com.bellaro.www.wxapi.EntryActivity;

public class WXPayEntryActivity extends EntryActivity {
}
