/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zenledor.android.core.ui.nav;

public abstract class NavItemBase {

}
