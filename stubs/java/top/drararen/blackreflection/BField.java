// Stand-in for the BlackReflection library (top.drararen.blackreflection), which no registry serves:
// marks an accessor of the hidden class's field of the same name (x(), _set_x(v), _check_x()).
package top.drararen.blackreflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BField {
}
