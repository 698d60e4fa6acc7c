// Stand-in for the BlackReflection library (top.drararen.blackreflection), which no registry serves:
// marks a call of the hidden class's method of the same name.
package top.drararen.blackreflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BMethod {
}
