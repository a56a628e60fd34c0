package unnamed;

import java.io.IOException;

/**
 * Writes typed values with the help of a context object.
 *
 * @param <TValue>   the type of value that this can write
 * @param <TContext> the type of context object that can be provided to help in the writing process
 */
public interface ContextualWriter<TValue, TContext extends Object> {

  /**
   * 写入给定的值
   *
   * @param valueToWrite 要写的实例
   * @param context  写入阶段的上下文参数
   */
  void write(TValue valueToWrite, TContext context)
      throws IOException, SmartLinkException;
}
