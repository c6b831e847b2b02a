package org.cyvino.plugins.techtimecore.api.response;

/**
 * Counterparts of the java.util.function types whose methods may throw a checked exception E, so
 * lambdas passed to ResponseProcessor.handleExceptionalStatus can throw E and the caller gets it
 * directly.
 */
public interface Exceptional
{
    /**
     * Basic functional interface with no returnable type and are allowed to throw any checked or unchecked exception
     */
    interface Runnable<E extends Exception> {

        void run() throws E;
    }

    /**
     * Basic function interface with an int argument and a return type of type {@code R} and are allowed to throw any checked or unchecked exception
     */
    interface IntFunction<R, E extends Exception> {
        R apply(int value) throws E;
    }

    /**
     * Basic functional interface with returnable type and are allowed to throw any checked or unchecked exception
     */
    interface Supplier<T, E extends Exception> {
        T get() throws E;
    }


    /**
     * Basic function interface with an argument of type {@code T} and a return type of type {@code R} and are allowed to throw any checked or unchecked exception
     */
    interface Function<T, R, E extends Exception> {
     R apply(T t) throws E;
    }
}
