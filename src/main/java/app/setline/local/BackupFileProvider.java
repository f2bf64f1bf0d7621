/*
 * Subclasses FileProvider without adding members, so all content-URI handling is inherited.
 */
package app.setline.local;

import androidx.core.content.FileProvider;

public final class BackupFileProvider extends FileProvider {}
