// Stand-in for the Juyou channel SDK's Application base class (nothing of its own here).
package com.el.sdk.application;

import android.app.Application;

public class Eapplicition extends Application {
}
