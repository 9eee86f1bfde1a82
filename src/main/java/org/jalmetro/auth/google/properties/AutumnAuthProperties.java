/*
 * Binds Spring Boot settings under the org.jalmetro.auth.google prefix into a validated bean whose
 * Lombok-generated accessors supply client credentials, request matcher patterns, logout paths and
 * the Google OAuth endpoint URIs.
 */
package org.jalmetro.auth.google.properties;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Data
@ConfigurationProperties(prefix = "org.jalmetro.auth.google")
@Validated
public class AutumnAuthProperties {
    /**
     * Validation rejects a missing value during binding, so the application fails at startup
     * instead of running without credentials.
     */
    @NotNull(message = "Please supply a client id when importing SecurityConfig")
    private String clientid;

    @NotNull(message = "Please supply a client secret when importing SecurityConfig")
    private String clientsecret;
    /**
     * The default pattern matches every path, while the empty ignore list below excludes none.
     */
    private String[] authorizerequestmatchers = new String[] { "/**" };
    private String[] ignoringrequestmatchers = new String[] { };
    private String logoutsuccessurl = "/";
    private String logouturl = "/logout";
    /**
     * Both endpoint defaults can be replaced through properties.
     */
    private String tokenInfoUri = "https://www.googleapis.com/oauth2/v3/tokeninfo";
    private String userInfoUri = "https://www.googleapis.com/oauth2/v3/userinfo";
}
