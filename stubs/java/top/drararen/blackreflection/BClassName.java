// Stand-in for the BlackReflection library (top.drararen.blackreflection), which no registry serves:
// names the hidden class that a reflector interface reaches.
package top.drararen.blackreflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BClassName {
    String value();
}
