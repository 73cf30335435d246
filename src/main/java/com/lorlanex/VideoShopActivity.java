/*
 * Declares an empty class with no members or behavior.
 */
package com.lorlanex;

public class VideoShopActivity {}
