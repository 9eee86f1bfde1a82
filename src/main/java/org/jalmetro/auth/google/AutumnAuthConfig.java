/*
 * Spring configuration that scans this package and its subpackages for components and binds
 * AutumnAuthProperties from external configuration so it can be injected.
 */
package org.jalmetro.auth.google;

import org.jalmetro.auth.google.properties.AutumnAuthProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@EnableConfigurationProperties(value = AutumnAuthProperties.class)
public class AutumnAuthConfig {
	
}
