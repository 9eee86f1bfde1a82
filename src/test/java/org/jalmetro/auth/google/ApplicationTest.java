package org.jalmetro.auth.google;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.http.MediaType;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import com.sun.net.httpserver.HttpServer;

/* The jobs of the program as Application starts it, with Google's tokeninfo and userinfo faked locally. */
@SpringBootTest(properties = {
		"org.jalmetro.auth.google.clientid=test-client",
		"org.jalmetro.auth.google.clientsecret=test-secret",
		"org.jalmetro.auth.google.authorizerequestmatchers=/api/**",
		"org.jalmetro.auth.google.ignoringrequestmatchers=/public/**",
		"org.jalmetro.auth.google.logouturl=/signout",
		"org.jalmetro.auth.google.logoutsuccessurl=/bye" })
@AutoConfigureMockMvc
class ApplicationTest {
	/* what the fake Google was asked: method, path, Authorization header and body */
	private static final List<String> googleRequests = new CopyOnWriteArrayList<>();
	private static final HttpServer google = fakeGoogle();

	@Autowired
	private MockMvc mvc;

	@DynamicPropertySource
	static void googleEndpoints(DynamicPropertyRegistry registry) {
		String base = "http://localhost:" + google.getAddress().getPort();
		registry.add("org.jalmetro.auth.google.token-info-uri", () -> base + "/tokeninfo");
		registry.add("org.jalmetro.auth.google.user-info-uri", () -> base + "/userinfo");
	}

	/* tokeninfo knows the tokens "good" and "profile" (no email scope) for this client and "other" for another one */
	private static HttpServer fakeGoogle() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", (exchange) -> {
				String path = exchange.getRequestURI().getPath();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				googleRequests.add(exchange.getRequestMethod() + " " + path + " "
						+ exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
				String aud = body.matches("access_token=(good|profile)") ? "test-client" : body.equals("access_token=other") ? "other-client" : null;
				String granted = body.equals("access_token=profile") ? "openid profile\""
						: "openid email\",\"email\":\"ann@example.org\",\"email_verified\":\"true\"";
				boolean refused = path.equals("/tokeninfo") && aud == null;
				String answer = path.equals("/userinfo") ? "{\"sub\":\"42\",\"name\":\"Ann\"}"
						: refused ? "{\"error_description\":\"Invalid Value\"}"
						: "{\"aud\":\"" + aud + "\",\"sub\":\"42\",\"scope\":\"" + granted + "}";
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(refused ? 400 : 200, 0);
				exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
				exchange.close();
			});
			server.start();
			return server;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Test
	void startNeedsClientIdAndSecretAndRunsWithDefaults() {
		assertThatThrownBy(() -> new SpringApplicationBuilder(Application.class).run("--server.port=0"))
				.satisfies((ex) -> assertThat(NestedExceptionUtils.getMostSpecificCause(ex).getMessage())
						.contains("Please supply a client id", "Please supply a client secret"));
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).run("--server.port=0",
				"--org.jalmetro.auth.google.clientid=id", "--org.jalmetro.auth.google.clientsecret=secret")) {
			assertThat(context.isRunning()).isTrue();
		}
	}

	@Test
	void browserIsSentToGoogleSignIn() throws Exception {
		this.mvc.perform(get("/api/data").accept(MediaType.TEXT_HTML))
				.andExpect(redirectedUrl("http://localhost/oauth2/authorization/google"));
		String google = this.mvc.perform(get("/oauth2/authorization/google"))
				.andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();
		assertThat(google).startsWith("https://accounts.google.com/o/oauth2/v2/auth?")
				.contains("client_id=test-client", "scope=openid%20profile%20email", "state=", "nonce=",
						"redirect_uri=http://localhost/login/oauth2/code/google");
	}

	@Test
	void redirectUriFollowsForwardedHeaders() throws Exception {
		String google = this.mvc.perform(get("/oauth2/authorization/google")
				.header("X-Forwarded-Proto", "https").header("X-Forwarded-Host", "app.example.org"))
				.andReturn().getResponse().getRedirectedUrl();
		assertThat(google).contains("redirect_uri=https://app.example.org/login/oauth2/code/google");
	}

	@Test
	void bearerTokenIsCheckedWithGoogle() throws Exception {
		this.mvc.perform(get("/api/data").header("Authorization", "Bearer good"))
				.andExpect(status().isNotFound())
				.andExpect(authenticated().withAuthenticationName("42").withAuthentication((auth) -> assertThat(
						AuthorityUtils.authorityListToSet(auth.getAuthorities())).containsOnly("SCOPE_openid", "SCOPE_email", "ROLE_USER")));
		assertThat(googleRequests).contains(
				"POST /tokeninfo Basic dGVzdC1jbGllbnQ6dGVzdC1zZWNyZXQ= access_token=good",
				"GET /userinfo Bearer good ");
		// a token without the email scope, whose tokeninfo answer has no email
		this.mvc.perform(get("/api/data").header("Authorization", "Bearer profile"))
				.andExpect(status().isNotFound()).andExpect(authenticated().withAuthenticationName("42"));
		// a token of another client, and one that tokeninfo refuses
		this.mvc.perform(get("/api/data").header("Authorization", "Bearer other")).andExpect(status().isUnauthorized());
		this.mvc.perform(get("/api/data").header("Authorization", "Bearer expired")).andExpect(status().isUnauthorized());
	}

	@Test
	void onlyProtectedPathsNeedSignIn() throws Exception {
		this.mvc.perform(get("/public/page")).andExpect(status().isNotFound());
		this.mvc.perform(get("/api/data")).andExpect(status().isUnauthorized())
				.andExpect(header().string("WWW-Authenticate", "Bearer"));
	}

	@Test
	void signOutNeedsNoCsrfTokenButOtherPostsDo() throws Exception {
		this.mvc.perform(post("/signout")).andExpect(redirectedUrl("/bye"));
		this.mvc.perform(post("/public/form")).andExpect(status().isForbidden());
	}
}
