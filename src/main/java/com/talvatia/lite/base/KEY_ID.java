/*
 * Hardware keys sent through ACamera.onKey; setKeyEnable can mute only KEY_ID_MENU_CAMERA.
 */
package com.talvatia.lite.base;

public enum KEY_ID {
	KEY_ID_MENU_CAMERA, KEY_ID_MENU_UP, KEY_ID_MENU_DOWN,KEY_ID_MENU_MODE
}
