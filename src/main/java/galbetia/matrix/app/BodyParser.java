/*
 * Generic one-method converter from a body of type S to a result of type T.
 */
package galbetia.matrix.app;

interface BodyParser<S, T> {
    T parse(S body);
}
