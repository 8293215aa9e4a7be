/*
 * Scans the given packages with ClassGraph, non-public classes included, and returns the info of
 * every class that is not an inner class. The scan result is closed when the method returns.
 */
package io.lornelix.util;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.util.Set;
import java.util.stream.Collectors;

public class ClassPathUtil {

    private ClassPathUtil() {
    }

    public static Set<ClassInfo> subclasses(String... packageNames) {
        try (ScanResult scanResult = new ClassGraph().ignoreClassVisibility().enableClassInfo().acceptPackages(packageNames).scan()) {
            return scanResult.getAllClasses().stream().filter(cl -> !cl.isInnerClass()).collect(Collectors.toSet());
        }
    }
}
