/*
 * Class loader over the additional postprocessor jar. It asks its parent first, so the step base
 * class is shared with the core, and finds the jar's TextPostprocessStep services and classes.
 */
package de.weldatro.bd4biz.plugins.core.spi;

import java.net.URL;
import java.net.URLClassLoader;

public class PostprocessorClassLoader extends URLClassLoader {

    public PostprocessorClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
