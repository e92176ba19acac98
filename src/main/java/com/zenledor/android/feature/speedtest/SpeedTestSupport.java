/*
 * Declares an abstract class with no fields, methods or state.
 */
package com.zenledor.android.feature.speedtest;

public abstract class SpeedTestSupport {}
