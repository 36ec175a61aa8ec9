package com.talvatia.lite.base;

/**
 * Whether a key reported through ACameraListener.onKey is held or released.
 */
public enum KEY_STATE {
	KEY_STATE_DOWN, KEY_STATE_UP
}
