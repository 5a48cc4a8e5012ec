/* Stand-in for Tencent's face SDK configuration (com.tencent.authsdk), which no registry serves. */
package com.tencent.authsdk;

public class AuthConfig {
    private final String bizToken;

    private AuthConfig(String bizToken) {
        this.bizToken = bizToken;
    }

    public String getBizToken() {
        return bizToken;
    }

    public static class Builder {
        private final String bizToken;

        public Builder(String bizToken, String packageName) {
            this.bizToken = bizToken;
        }

        public AuthConfig build() {
            return new AuthConfig(bizToken);
        }
    }
}
