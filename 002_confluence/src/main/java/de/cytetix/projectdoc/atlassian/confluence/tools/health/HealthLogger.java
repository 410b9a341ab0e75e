/*
 * Marker annotation for types and methods; with SOURCE retention it is gone after compilation and
 * cannot be read by reflection.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.health;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface HealthLogger
{
}
