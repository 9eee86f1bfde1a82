package org.jalmetro.demo;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import org.jalmetro.auth.google.AutumnAuthConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/* Another app, outside org.jalmetro.auth.google, secured by importing AutumnAuthConfig. */
@SpringBootTest(properties = { "org.jalmetro.auth.google.clientid=id", "org.jalmetro.auth.google.clientsecret=secret" })
@AutoConfigureMockMvc
class LibraryTest {
	@SpringBootApplication
	@Import(AutumnAuthConfig.class)
	static class DemoApplication {
	}

	@Autowired
	private MockMvc mvc;

	@Test
	void importedConfigSecuresTheApp() throws Exception {
		this.mvc.perform(get("/").accept(MediaType.TEXT_HTML))
				.andExpect(redirectedUrl("http://localhost/oauth2/authorization/google"));
	}
}
