package unnamed;

import com.google.android.gms.tasks.Task;

/** Asynchronous source of tokens. */
public interface TokenProvider {

  Task<ChannelKey> getTokenResult(boolean forceRefresh);

  /**
   * Both calls are asynchronous; the value arrives through the returned Task.
   */
  Task<String> getToken();
}
