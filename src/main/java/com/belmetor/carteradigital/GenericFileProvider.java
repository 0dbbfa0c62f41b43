/*
 * Subclasses FileProvider with no changes, giving the app its own provider class.
 */
package com.belmetor.carteradigital;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
