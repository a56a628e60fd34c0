/*
 * Immutable snapshot of an installation's id, tokens, expiry and registration status. Every
 * transition method copies the current values through toBuilder, changes only the fields tied to
 * that transition and builds a new instance, leaving the original untouched. The status predicates
 * let callers pick the next step from the stored state.
 */
package unnamed;

import com.google.firebase.installations.local.PersistedInstallation.RegistrationStatus;

public abstract class PersistedInstallation {
   static {
      builder().build();
   }

   public abstract long getCreationTime();

   public abstract String getFirebaseInstallationId();

   public abstract String getAuthToken();

   public abstract long getExpiresInSecs();

   public abstract String getFisErrorMessage();

   public abstract String getRefreshToken();

   public abstract RegistrationStatus getRegistrationStatus();

   /**
    * A fresh builder starts with creation time 0, expiry 0 and status ATTEMPT_MIGRATION, so an
    * unset record counts as migrating. The id and tokens stay unset until a transition supplies
    * them.
    */
   public static PersistedInstallation.Builder builder() {
      AutoValuePersistedInstallation.Builder builder = new AutoValuePersistedInstallation.Builder();
      builder.setCreationTime(0L);
      builder.setRegistrationStatus(RegistrationStatus.ATTEMPT_MIGRATION);
      builder.setExpiresInSecs(0L);
      return builder;
   }

   public abstract PersistedInstallation.Builder toBuilder();

   /**
    * Replaces the id, both tokens, the expiry and the creation time together, and marks the record
    * REGISTERED. The error message is carried over unchanged.
    */
   public PersistedInstallation withRegistered(String fid, String refreshToken, long creationTime, String authToken, long expiresInSecs) {
      PersistedInstallation.Builder builder = this.toBuilder();
      builder.setFid(fid);
      builder.setRegistrationStatus(RegistrationStatus.REGISTERED);
      builder.setAuthToken(authToken);
      builder.setRefreshToken(refreshToken);
      builder.setExpiresInSecs(expiresInSecs);
      builder.setCreationTime(creationTime);
      return builder.build();
   }

   /**
    * Only the id and status change here; any tokens and expiry already stored are kept.
    */
   public PersistedInstallation withUnregistered(String fid) {
      PersistedInstallation.Builder builder = this.toBuilder();
      builder.setFid(fid);
      builder.setRegistrationStatus(RegistrationStatus.UNREGISTERED);
      return builder.build();
   }

   public boolean isRegisterError() {
      return this.getRegistrationStatus() == RegistrationStatus.REGISTER_ERROR;
   }

   /**
    * True for both NOT_GENERATED and ATTEMPT_MIGRATION, the two states in which no id has been
    * registered yet.
    */
   public boolean isNotGeneratedOrMigrating() {
      return this.getRegistrationStatus() == RegistrationStatus.NOT_GENERATED || this.getRegistrationStatus() == RegistrationStatus.ATTEMPT_MIGRATION;
   }

   public boolean isRegistered() {
      return this.getRegistrationStatus() == RegistrationStatus.REGISTERED;
   }

   public boolean isUnregistered() {
      return this.getRegistrationStatus() == RegistrationStatus.UNREGISTERED;
   }

   public boolean isMigrating() {
      return this.getRegistrationStatus() == RegistrationStatus.ATTEMPT_MIGRATION;
   }

   /**
    * Clears only the auth token. The expiry and creation time stay as they were, so callers must
    * not read them as valid without a token.
    */
   public PersistedInstallation withoutAuthToken() {
      PersistedInstallation.Builder builder = this.toBuilder();
      builder.setAuthToken((String)null);
      return builder.build();
   }

   public PersistedInstallation withNotGenerated() {
      PersistedInstallation.Builder builder = this.toBuilder();
      builder.setRegistrationStatus(RegistrationStatus.NOT_GENERATED);
      return builder.build();
   }

   /**
    * Records the error message alongside REGISTER_ERROR; the id and tokens are kept.
    */
   public PersistedInstallation withRegisterError(String errorMessage) {
      PersistedInstallation.Builder builder = this.toBuilder();
      builder.setFisErrorMessage(errorMessage);
      builder.setRegistrationStatus(RegistrationStatus.REGISTER_ERROR);
      return builder.build();
   }

   /**
    * The creation time is replaced together with the token, so expiry is measured from that
    * moment. For example, creation 1000 and expiry 3600 describe a token that lasts 3600 seconds
    * from time 1000.
    */
   public PersistedInstallation withAuthToken(String authToken, long expiresInSecs, long creationTime) {
      PersistedInstallation.Builder builder = this.toBuilder();
      builder.setAuthToken(authToken);
      builder.setExpiresInSecs(expiresInSecs);
      builder.setCreationTime(creationTime);
      return builder.build();
   }

   /**
    * Each setter returns the builder so calls can be chained, and build produces the immutable
    * snapshot.
    */
   public abstract static class Builder {
      public abstract PersistedInstallation build();

      public abstract PersistedInstallation.Builder setAuthToken(String authToken);

      public abstract PersistedInstallation.Builder setCreationTime(long creationTime);

      public abstract PersistedInstallation.Builder setExpiresInSecs(long expiresInSecs);

      public abstract PersistedInstallation.Builder setFid(String fid);

      public abstract PersistedInstallation.Builder setFisErrorMessage(String errorMessage);

      public abstract PersistedInstallation.Builder setRefreshToken(String refreshToken);

      public abstract PersistedInstallation.Builder setRegistrationStatus(RegistrationStatus status);
   }
}
