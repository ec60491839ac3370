/*
 * Subclasses the AndroidX FileProvider without overriding or adding anything.
 */
package com.db.rastreioshare.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
