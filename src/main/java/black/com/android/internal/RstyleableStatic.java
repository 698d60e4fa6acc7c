package black.com.android.internal;

import top.drararen.blackreflection.BClassName;

// Reflects com.android.internal.R.styleable through BlackReflection.
@BClassName("com.android.internal.R$styleable")
public interface RstyleableStatic {
}
