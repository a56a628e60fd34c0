package unnamed;

import com.google.firebase.installations.local.PersistedInstallation.RegistrationStatus;

/**
 * The immutable record behind PersistedInstallation, and the builder that makes it.
 */
public final class AutoValuePersistedInstallation extends PersistedInstallation {
    private final String firebaseInstallationId;
    private final RegistrationStatus registrationStatus;
    private final String authToken;
    private final String refreshToken;
    private final long expiresInSecs;
    private final long creationTime;
    private final String fisErrorMessage;

    AutoValuePersistedInstallation(Builder builder) {
        this.firebaseInstallationId = builder.fid;
        this.registrationStatus = builder.registrationStatus;
        this.authToken = builder.authToken;
        this.refreshToken = builder.refreshToken;
        this.expiresInSecs = builder.expiresInSecs;
        this.creationTime = builder.creationTime;
        this.fisErrorMessage = builder.fisErrorMessage;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String getFirebaseInstallationId() {
        return firebaseInstallationId;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public long getExpiresInSecs() {
        return expiresInSecs;
    }

    @Override
    public String getFisErrorMessage() {
        return fisErrorMessage;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    @Override
    public PersistedInstallation.Builder toBuilder() {
        Builder builder = new Builder();
        builder.fid = firebaseInstallationId;
        builder.registrationStatus = registrationStatus;
        builder.authToken = authToken;
        builder.refreshToken = refreshToken;
        builder.expiresInSecs = expiresInSecs;
        builder.creationTime = creationTime;
        builder.fisErrorMessage = fisErrorMessage;
        return builder;
    }

    public static final class Builder extends PersistedInstallation.Builder {
        private String fid;
        private RegistrationStatus registrationStatus;
        private String authToken;
        private String refreshToken;
        private long expiresInSecs;
        private long creationTime;
        private String fisErrorMessage;

        @Override
        public PersistedInstallation build() {
            return new AutoValuePersistedInstallation(this);
        }

        @Override
        public PersistedInstallation.Builder setAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        @Override
        public PersistedInstallation.Builder setCreationTime(long creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        @Override
        public PersistedInstallation.Builder setExpiresInSecs(long expiresInSecs) {
            this.expiresInSecs = expiresInSecs;
            return this;
        }

        @Override
        public PersistedInstallation.Builder setFid(String fid) {
            this.fid = fid;
            return this;
        }

        @Override
        public PersistedInstallation.Builder setFisErrorMessage(String errorMessage) {
            this.fisErrorMessage = errorMessage;
            return this;
        }

        @Override
        public PersistedInstallation.Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        @Override
        public PersistedInstallation.Builder setRegistrationStatus(RegistrationStatus status) {
            this.registrationStatus = status;
            return this;
        }
    }
}
