/*
 * Meta-annotation that, placed on a configuration class, imports HostIntegrationConfig and so
 * brings the host integration beans into the context.
 */
package dc.icdc.lib.hi.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(HostIntegrationConfig.class)
public @interface EnableHostIntegrationLib {
}
