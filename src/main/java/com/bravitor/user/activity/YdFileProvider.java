/*
 * Reuses the support library FileProvider unchanged under this package's own class name.
 */
package com.bravitor.user.activity;

import android.support.v4.content.FileProvider;

public class YdFileProvider extends FileProvider {
}
