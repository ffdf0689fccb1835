/*
 * Declares a FileProvider subclass that adds nothing to the androidx FileProvider behaviour.
 */
package com.bravivik.presto.insta;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
