/*
 * Callback through which a login fragment asks its host to exit with a finish flag, or to start
 * another fragment.
 */
package com.bravitor.user.listener;

import android.support.v4.app.Fragment;

public interface OnLoginFragmentListener {
	public void exit(boolean finish);
	public void startFragment(final Fragment fragment);
}
