/*
 * Names a ContextualWriter whose output type is fixed to Result.
 */
package unnamed;

public interface ResultAction<T> extends ContextualWriter<T, Result> {

}
