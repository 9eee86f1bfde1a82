/*
 * Starts the Spring Boot application, which scans components from this package and its
 * subpackages.
 */
package org.jalmetro.auth.google;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {
	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}
}
