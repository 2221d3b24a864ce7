/*
 * Stand-in for Icepick's @State annotation, written for this project; not the library itself.
 * Kept at run time and aimed at fields only, so that Kotlin puts it on the backing field of
 * "@State @JvmField var x" and Icepick (the stand-in) can find it by reflection.
 */
package icepick;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
}
