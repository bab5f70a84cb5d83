// Stand-in for the Flutter engine's PluginRegistry (io.flutter is not served).
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's interface has more listener types.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        /** True when the result was this listener's own. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
