/*
 * Holds static certificate-pinning settings: an on/off flag and a list of public-key pin strings
 * in the "sha256/<base64>" form.
 */
package unnamed;

public final class CertificatePins {

    /**
     * Set to FALSE here; PINNING_ENABLED copies this value when the class is initialized.
     */
    public static final Boolean PINNING_ENABLED_FLAG = Boolean.FALSE;

    public static final Boolean PINNING_ENABLED = PINNING_ENABLED_FLAG;
    public static final String[] PIN_HASHES = {
            "sha256/xEHrpIC7MpJc/bIF8Ij136uUlbf/QtKItqAPZCuOxEk=",
            "sha256/56higu/MFWb/c2b0avLE5oN2ECS2C43RvzSUgx/2xIE=",
            "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=",
            "sha256/mj/BE5o+9HahybG0Y+ePgZL4DYxZfWz9EEL+UiAIirY=",
            "sha256/RQeZkB42znUfsDIIFWIRiYEcKl7nHwNFwWCrnMMJbVc=",
            "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
            "sha256/j+gH8Th82BGDzxxEG2eHPwBi1KoUjWW5zklLjr5cSU0=",
            "sha256/W9jfIzT0NOU7NFj3JiGxm7+ir3JPsqGsuNhSaT88G5k=",
            "sha256/5kJvNEMw0KjrCAu7eXY5HZdvyCS13BbA0VJG1RSP91w="
    };
}
