/*
 * Putting this on an application configuration class imports CommonLibConfig, which scans in the
 * library's components such as the controller advice.
 */
package dc.icdc.lib.common.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({CommonLibConfig.class})
public @interface EnableCommonLib {
}
