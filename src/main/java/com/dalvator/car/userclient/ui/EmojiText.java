/*
 * Declares an empty class with no fields or methods.
 */
package com.dalvator.car.userclient.ui;

public class EmojiText {
}
