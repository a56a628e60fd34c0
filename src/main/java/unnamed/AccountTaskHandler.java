package unnamed;

import android.content.Context;

import java.util.UUID;

/**
 * Performs registration and lifecycle actions for stored registration records.
 */
public interface AccountTaskHandler {

  void performLifecycleAction(Context context, RegistrationRecord record, RegistrationEvent event, boolean updateRemotely);

  void performRegistration(Context context, UUID userId, UserType type, RegistrationRecord user);

  void reset();
}
