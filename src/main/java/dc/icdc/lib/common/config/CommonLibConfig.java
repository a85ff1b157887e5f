/*
 * Registers every Spring component found under the library's base package.
 */
package dc.icdc.lib.common.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("dc.icdc.lib.common")
public class CommonLibConfig {
}
