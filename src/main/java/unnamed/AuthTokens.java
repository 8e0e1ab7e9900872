package unnamed;

public final class AuthTokens {
    public final String accessToken;
    public final String refreshToken;
    public final long expiresIn;

    public AuthTokens(String accessToken, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }
}
