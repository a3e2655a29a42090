/*
 * FileProvider subclass with no added behaviour; it acts exactly as its parent.
 */
package ch.alredex.android.helper;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
