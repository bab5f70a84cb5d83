/*
 * A plain FileProvider subclass that adds no behavior of its own.
 */
package com.priderex.doctor.provider

import androidx.core.content.FileProvider

class InstallFileProvider: FileProvider() {
}
