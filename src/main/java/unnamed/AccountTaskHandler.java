/*
 * Declares a handler's three user operations: a lifecycle event on a stored user, registration,
 * and reset.
 */
package unnamed;

import android.content.Context;

import java.util.UUID;

public interface AccountTaskHandler {

  void performLifecycleAction(Context context, User record, RegistrationEvent event, boolean updateRemotely);

  void performRegistration(Context context, UUID userId, RegistrationState type, User user);

  void reset();
}
