// Stand-in for the code-shrinker marker annotation the call engine uses (not served): it keeps a
// class from being renamed and means nothing at run time.
package marker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Keep {
}
