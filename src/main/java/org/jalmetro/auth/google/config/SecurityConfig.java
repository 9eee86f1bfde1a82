package org.jalmetro.auth.google.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalmetro.auth.google.properties.AutumnAuthProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.oauth2.client.CommonOAuth2Provider;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;
import org.springframework.security.oauth2.server.resource.introspection.OAuth2IntrospectionAuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.OAuth2IntrospectionException;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.ForwardedHeaderFilter;

/*
 * 1. configure oauth2 client to use Google AccountS
 * 2. configure authorized resources to limit access. By default, all protected endpoints are secured,
 * 3. configure and validate oauth2 access token to check if it's valid or logged out
 * 
 */
@Configuration
@EnableWebSecurity 
@EnableConfigurationProperties(AutumnAuthProperties.class)
public class SecurityConfig{
	private final static Logger log = LoggerFactory.getLogger(SecurityConfig.class);
	
	@Autowired
	private AutumnAuthProperties properties;
	private ClientRegistrationRepository clientRegistrationRepository;
	
	/**
	 * Creates a new introspector with its own RestTemplate each time it is called;
	 * securityFilterChain calls it once.
	 */
	private OpaqueTokenIntrospector googleIntrospector() {
		return new GoogleIntrospector(
				this.properties.getTokenInfoUri(),
				this.properties.getUserInfoUri(),
				this.properties.getClientid(),
				this.properties.getClientsecret());
	}

	/**
	 * Takes the endpoints and default scopes from CommonOAuth2Provider.GOOGLE; only the client id
	 * and secret come from properties.
	 */
	private ClientRegistration getRegistration() {
	    return CommonOAuth2Provider.GOOGLE.getBuilder("google")
	    		.clientId(this.properties.getClientid())
	    		.clientSecret(this.properties.getClientsecret())
	    		.build();
	}

	private OidcUserService googleUserService() {
		Set<String> googleScopes = new HashSet<>();
		googleScopes.add("https://www.googleapis.com/auth/userinfo.email");
		googleScopes.add("https://www.googleapis.com/auth/userinfo.profile");
	    OidcUserService googleUserService = new OidcUserService();
	    // The userinfo endpoint is called only when the granted scopes include one of these two.
	    googleUserService.setAccessibleScopes(googleScopes);
	    return googleUserService;
	}

	/**
	 * Holds only the single Google registration.
	 */
	@Bean
	public ClientRegistrationRepository clientRegistrationRepository() {
        this.clientRegistrationRepository = new InMemoryClientRegistrationRepository(this.getRegistration());
        return this.clientRegistrationRepository;
    }

	/* Response body of the token introspection request */
	@SuppressWarnings("unused")
	private record GoogleIntrospectionResponse (
		String azp,
		String aud,
		String sub,
		String scope,
		String exp,
		String expires_in,
		String email,
		String email_verified,
		String access_type){}
	
	@SuppressWarnings("unused")
	private record GoogleUserInfoResponse(
			String sub,
			String name,
			String given_name,
			String family_name,
			String picture,
			String email,
			String email_verified,
			String locale,
			String hd){}
	
	/** Implement OpaqueTokenIntrospector to validate google tokens.
	 * Google token validation is carried out in three steps:
	 *  1. validate the current token
	 *  2. Get User information from Google
	 *  3. Map Scope to authorities in the OAuth2 Provider
	 */
	private class GoogleIntrospector implements OpaqueTokenIntrospector {
		private Converter<String, RequestEntity<?>> introspectionRequestEntityConverter;
		private final RestOperations restOperations;
		private Converter<String, RequestEntity<?>> userInfoRequestEntityConverter;
		private final String clientId;
		
		/* delegate to basic restTemplate to exchange data */
		public GoogleIntrospector(String introspectionUri,
				String userInfoUri,
				String clientId,
				String clientSecret) {
	        this.introspectionRequestEntityConverter = introspectionRequestEntityConverter(URI.create(introspectionUri));
	        this.userInfoRequestEntityConverter = userInfoRequestEntityConverter(URI.create(userInfoUri));			
	        this.clientId = clientId;
			// Every request from this template carries the client id and secret as basic
			// credentials, which the introspection POST depends on.
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getInterceptors().add(new BasicAuthenticationInterceptor(clientId, clientSecret));
			this.restOperations = restTemplate;
		}

		/**
		 * {@inheritDoc} 
		 * 1. issue POST request to introspect the current access token 
		 * 2. issue a GET request to get user info 
		 * 3. Parse scopes and add to authorities mapping to Role_User
		 */
		@Override
		public OAuth2AuthenticatedPrincipal introspect(String token) {
			
			/* issue POST request to introspect the access token, via basic authentication */
			RequestEntity<?> requestEntity = this.introspectionRequestEntityConverter.convert(token);
			if (requestEntity == null) {
				throw new OAuth2IntrospectionException("requestEntityConverter returned a null entity");
			}
			ResponseEntity<GoogleIntrospectionResponse> responseEntity = this.makeRequest(requestEntity);
			GoogleIntrospectionResponse googleIntrospectionResponse = responseEntity.getBody();
			if (googleIntrospectionResponse == null) {
				throw new OAuth2IntrospectionException("Token introspection returned an empty response");
			}
			// Rejects tokens issued to other clients. A missing configured client id rejects every
			// token.
			if (this.clientId == null || !this.clientId.equals(googleIntrospectionResponse.aud)) {
				throw new BadOpaqueTokenException("Token was not issued for this client");
			}
			
			Map<String, Object> attributes = this.getAttributes(googleIntrospectionResponse);  // returned the aud, sub, email, email_verified
			
			// The authorities receive this same map before the userinfo attributes are added.
			List<GrantedAuthority> authorities = this.parseScopeAuthorities(googleIntrospectionResponse.scope, attributes);
			authorities.add(new OAuth2UserAuthority("ROLE_USER", attributes));
			
			/* issue GET request to get user info */
			requestEntity = this.userInfoRequestEntityConverter.convert(token);
			ResponseEntity<GoogleUserInfoResponse> userInfoResponseEntity = this.makeUserInfoRequest(requestEntity);
			GoogleUserInfoResponse googleUserInfoResponse = userInfoResponseEntity.getBody();
			
			// Userinfo values replace introspection values on shared keys such as "sub".
			attributes.putAll(this.getAttributes(googleUserInfoResponse));
			return new OAuth2IntrospectionAuthenticatedPrincipal(attributes, authorities);
		}

		private Converter<String, RequestEntity<?>> introspectionRequestEntityConverter(URI introspectionUri) {
			return (token) -> {
				HttpHeaders headers = this.requestHeaders();
				MultiValueMap<String, String> body = this.requestBody(token);
				return new RequestEntity<>(body, headers, HttpMethod.POST, introspectionUri);
			};
		}
		
		private HttpHeaders requestHeaders() {
			HttpHeaders headers = new HttpHeaders();
			headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
			return headers;
		}
		private MultiValueMap<String, String> requestBody(String token) {
			MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
			// The token is sent as a form field in the POST body rather than in the URL.
			body.add("access_token", token);
			return body;
		}
		private ResponseEntity<GoogleIntrospectionResponse> makeRequest(RequestEntity<?> requestEntity) {
			// Wraps every failure, including HTTP error statuses for invalid or expired tokens, in
			// BadOpaqueTokenException, the one type the resource server answers with 401.
			try {
				return this.restOperations.exchange(requestEntity, GoogleIntrospectionResponse.class);
			}catch(Exception ex){
				throw new BadOpaqueTokenException(ex.getMessage(), ex);
			}
		}

		private Converter<String, RequestEntity<?>> userInfoRequestEntityConverter(URI userInfoUri) {
			return (token) -> {
				HttpHeaders headers = this.requestUserInfoHeaders(token);
				// The GET carries no body; the access token travels only as a bearer header.
				return new RequestEntity<>(null, headers, HttpMethod.GET, userInfoUri);
			};
		}
		
		private HttpHeaders requestUserInfoHeaders(String token) {
			HttpHeaders headers = new HttpHeaders();
			headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
			headers.setBearerAuth(token);
			return headers;
		}
		private ResponseEntity<GoogleUserInfoResponse> makeUserInfoRequest(RequestEntity<?> requestEntity) {
			// Failures from the userinfo call are wrapped the same way as the introspection call.
			try {
				return this.restOperations.exchange(requestEntity, GoogleUserInfoResponse.class);
			}catch(Exception ex) {
				throw new BadOpaqueTokenException(ex.getMessage(), ex);
			}
		}
		/**
		 * Uses a HashMap because email and email_verified are absent for a token without the
		 * email scope, and HashMap accepts null values where Map.of does not; introspect also merges
		 * the userinfo attributes into it.
		 */
		private Map<String, Object> getAttributes(GoogleIntrospectionResponse googleIntrospectionResponse) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("aud", googleIntrospectionResponse.aud);
			map.put("sub", googleIntrospectionResponse.sub);
			map.put("email", googleIntrospectionResponse.email);
			map.put("email_verified", googleIntrospectionResponse.email_verified);
			return map;
		}
		private Map<String, Object> getAttributes(GoogleUserInfoResponse googleUserInfoResponse) {
			// Uses a HashMap because userinfo fields such as hd may be absent, and HashMap accepts
			// null values where Map.of does not.
			return new HashMap<String, Object>() {
				private static final long serialVersionUID = -2271300289073166974L;
				{
				put("sub", googleUserInfoResponse.sub);
				put("name", googleUserInfoResponse.name);
				put("given_name", googleUserInfoResponse.given_name);
				put("family_name", googleUserInfoResponse.family_name);
				put("picture", googleUserInfoResponse.picture);
				put("locale", googleUserInfoResponse.locale);
				put("hd", googleUserInfoResponse.hd);
			}};
		}
		/* Map all scopes to OAuth2UserAuthority */
		private List<GrantedAuthority> parseScopeAuthorities(String oauth2Scopes, Map<String,Object> attributes) {
			String[] scopes = oauth2Scopes.split(" ");
			List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			for(String scope: scopes) {
				authorities.add(new OAuth2UserAuthority("SCOPE_" + scope, attributes));
			}
			return authorities;
		}
	}
	    
	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {

    	log.info("Securing all requests for {}, except {}", this.properties.getAuthorizerequestmatchers(), this.properties.getIgnoringrequestmatchers());
		http
			.authorizeHttpRequests(
					(authorize) -> {
				authorize
					.requestMatchers(this.properties.getAuthorizerequestmatchers())
					.authenticated();
				// An empty list maps nothing, which Spring Security refuses as an incomplete mapping.
				if (this.properties.getIgnoringrequestmatchers().length > 0) {
					authorize.requestMatchers(this.properties.getIgnoringrequestmatchers()).permitAll();
				}
			})
			.csrf((csrf)-> csrf
					.ignoringRequestMatchers(this.properties.getLogouturl())
					)
				/* setup OAuth2Client to enable back channel token exchange */
			.oauth2Client(Customizer.withDefaults())
			.oauth2Login((oauthLogin)-> oauthLogin
				.userInfoEndpoint((userInfo) -> userInfo.oidcUserService(this.googleUserService()))
				.loginPage("/oauth2/authorization/google")
					)
			.oauth2ResourceServer((res)-> res
					.opaqueToken((token)->token
					.introspector(googleIntrospector()))  /* configure Google Introspector for opaque tokens */
				)
			.logout((logout)-> logout
				.logoutUrl(this.properties.getLogouturl())
				.logoutSuccessUrl(this.properties.getLogoutsuccessurl())
					);
		return http.build();
	}

	/**
	 * The highest precedence puts this filter ahead of the security filters, so redirect and callback
	 * URLs are built from the X-Forwarded scheme and host rather than the proxy-facing ones.
	 */
	@Bean
	FilterRegistrationBean<ForwardedHeaderFilter> forwardedHeaderFilter() {
		FilterRegistrationBean<ForwardedHeaderFilter> filterRegistrationBean = new FilterRegistrationBean<>();
		filterRegistrationBean.setFilter(new ForwardedHeaderFilter());
		filterRegistrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return filterRegistrationBean;
	}	
	
}
