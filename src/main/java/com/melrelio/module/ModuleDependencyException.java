package com.melrelio.module;

/**
 * Thrown by {@link Module#enable} when an enabled module needs another module
 * that is not running. The {@link ModuleManager} logs this as a warning (not a
 * stack trace) and leaves the module off — the server still starts.
 */
public final class ModuleDependencyException extends Exception {

    /**
     * Exceptions are Serializable, and a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public ModuleDependencyException(String message) {
        super(message);
    }
}
